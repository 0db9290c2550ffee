// Stand-in for the chat SDK's server, the growth SDK's server, the Faye server and the WhatsApp
// sign-in service, used by the tests and the run command. State is kept in memory; what a server
// would hold (growth app keys and NPS config, ticket lists, announcements, the WhatsApp test user)
// comes from data.json. Listens on 127.0.0.1, port from env PORT (default 3030).
'use strict';
const http = require('node:http');
const crypto = require('node:crypto');
const faye = require('faye');
const data = require('./data.json');

const PORT = Number(process.env.PORT) || 3030;
const now = () => new Date().toISOString(); // yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
const token = () => crypto.randomBytes(12).toString('hex');
const arr = (v) => (Array.isArray(v) ? v : v == null || v === '' ? [] : [v]);

// In-memory state
const users = new Map(); // "<app key>|u:<user_unique_key>" or "|d:<device_id>" (guests) -> user
const usersByEn = new Map(); // en_user_id -> user
const convs = new Map(); // attribute key -> conversation
const convsById = new Map(); // channel_id -> conversation
const messages = new Map(); // channel_id -> [message]
const tickets = [];
const uploads = new Map(); // file name -> {type, bytes}
const sessions = new Map(); // notp session_id -> session
const reports = []; // analytics (advanceSpec) reports
const growth = { tokens: new Map(), contacts: new Map(), activities: [] };
const ids = { user: 1, channel: 1, ticket: 1, upload: 1, contact: 1, activity: 1 };

class HttpError extends Error {
  constructor(code, message) { super(message); this.code = code; }
}
const fail = (code, message) => { throw new HttpError(code, message); };

function send(res, code, body, headers) {
  const s = JSON.stringify(body);
  res.writeHead(code, Object.assign({ 'Content-Type': 'application/json; charset=utf-8',
    'Content-Length': Buffer.byteLength(s) }, headers));
  res.end(s);
}

const base = (req) => 'http://' + (req.headers.host || '127.0.0.1:' + PORT);

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

function json(buf) {
  if (!buf.length) return {};
  let o;
  try { o = JSON.parse(buf.toString('utf8')); } catch (e) { fail(400, 'Invalid JSON body'); }
  if (!o || typeof o !== 'object' || Array.isArray(o)) fail(400, 'JSON body must be an object');
  return o;
}

// multipart/form-data: text parts become fields, parts with a filename become files
function multipart(buf, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(contentType || '');
  if (!/^multipart\/form-data/i.test(contentType || '') || !m) fail(400, 'Expected multipart/form-data');
  const delim = Buffer.from('--' + (m[1] || m[2]));
  const fields = {}, files = {};
  let pos = buf.indexOf(delim);
  while (pos >= 0) {
    const start = pos + delim.length;
    if (buf.subarray(start, start + 2).toString() === '--') break; // closing delimiter
    const next = buf.indexOf(delim, start);
    if (next < 0) fail(400, 'Unterminated multipart body');
    const part = buf.subarray(start + 2, next - 2); // drop the CRLFs around the part
    const sep = part.indexOf('\r\n\r\n');
    if (sep < 0) fail(400, 'Malformed multipart part');
    const head = part.subarray(0, sep).toString('utf8'), body = part.subarray(sep + 4);
    const name = /(?:^|;)\s*name="([^"]*)"/im.exec(head);
    const filename = /filename="([^"]*)"/i.exec(head);
    const type = /^content-type:\s*(.+)$/im.exec(head);
    if (name && filename) {
      files[name[1]] = { filename: filename[1], type: type ? type[1].trim() : 'application/octet-stream',
        bytes: Buffer.from(body) };
    } else if (name) fields[name[1]] = body.toString('utf8');
    pos = next;
  }
  return { fields, files };
}

function appKey(b) {
  if (typeof b.app_secret_key !== 'string' || !b.app_secret_key) fail(401, 'Invalid app secret key');
  return b.app_secret_key;
}

function userOf(b) {
  const app = appKey(b);
  if (!b.en_user_id) fail(400, 'en_user_id is required');
  const u = usersByEn.get(String(b.en_user_id));
  if (!u || u.app !== app) fail(404, 'User not found');
  return u;
}

// Stores a chat message of channel id, with the language its sender's socket gave
function store(id, d, lang) {
  if (!messages.has(id)) messages.set(id, []);
  const msg = { message: String(d.message), user_id: d.user_id == null ? null : d.user_id,
    full_name: d.full_name == null ? '' : String(d.full_name), date_time: d.date_time || now() };
  if (lang) msg.lang = String(lang);
  messages.get(id).push(msg);
  return msg;
}

const userView = (u) => ({ user_id: u.user_id, en_user_id: u.en_user_id, user_channel: u.user_channel,
  full_name: u.full_name, jitsi_url: data.jitsi_url });

// Chat endpoints (POST): each returns the reply's data
const routes = {
  '/api/users/putUserDetails'(b) {
    const app = appKey(b);
    const uk = b.user_unique_key ? String(b.user_unique_key) : '';
    const id = app + '|' + (uk ? 'u:' + uk : b.device_id ? 'd:' + b.device_id : 'g:' + token());
    let u = users.get(id);
    if (!u) {
      u = { app, user_id: ids.user++, en_user_id: token(), user_channel: 'u' + token(),
        user_unique_key: uk, full_name: uk ? uk : 'Guest' };
      users.set(id, u);
      usersByEn.set(u.en_user_id, u);
    }
    for (const k of ['app_type', 'device_token', 'device_id', 'lang', 'app_name', 'marketplace_user_id']) {
      if (b[k] != null) u[k] = b[k];
    }
    if (b.full_name) u.full_name = String(b.full_name);
    return userView(u);
  },

  '/api/conversation/createConversation'(b) {
    const u = userOf(b);
    const tx = b.transaction_id == null ? '' : String(b.transaction_id);
    const vendor = b.user_unique_key ? String(b.user_unique_key) : '';
    // One channel per transaction id when asked, else per (user, transaction id, vendor)
    const key = u.app + '|' + (b.single_channel_transaction_id && tx ? 't:' + tx : [u.en_user_id, tx, vendor].join('|'));
    let c = convs.get(key);
    if (!c) {
      c = { app: u.app, channel_id: ids.channel++, channel_name: b.channel_name ? String(b.channel_name) : 'Support',
        transaction_id: tx, user_unique_key: vendor, grouping_tags: arr(b.grouping_tags), tags: arr(b.tags),
        other_user_unique_key: arr(b.other_user_unique_key).map(String), members: new Set(), created_at: now() };
      convs.set(key, c);
      convsById.set(c.channel_id, c);
      if (b.insert_bot_id && !b.skip_bot) store(c.channel_id, Object.assign({ date_time: now() }, data.bot));
    }
    c.members.add(u.en_user_id);
    return { channel_id: c.channel_id, channel_name: c.channel_name, transaction_id: c.transaction_id,
      grouping_tags: c.grouping_tags, tags: c.tags, other_user_unique_key: c.other_user_unique_key };
  },

  '/api/conversation/getConversations'(b) {
    const u = userOf(b);
    return [...convsById.values()]
      .filter((c) => c.app === u.app && (c.members.has(u.en_user_id)
        || (u.user_unique_key && [c.user_unique_key, ...c.other_user_unique_key].includes(u.user_unique_key))))
      .map((c) => {
        const last = (messages.get(c.channel_id) || []).slice(-1)[0];
        return { channel_id: c.channel_id, channel_name: c.channel_name,
          last_message: last ? last.message : '', date_time: last ? last.date_time : c.created_at };
      });
  },

  '/api/conversation/getMessages'(b) {
    userOf(b);
    const id = Number(b.channel_id);
    const c = convsById.get(id);
    if (!c && !messages.has(id)) fail(404, 'Channel not found');
    return { channel_id: id, channel_name: c ? c.channel_name : '', messages: messages.get(id) || [] };
  },

  '/api/broadcast/getAnnouncements'(b) {
    userOf(b);
    return data.announcements;
  },

  // Lists groups and priorities (fetch_list_items) or creates a ticket (is_create_ticket=1)
  '/api/tickets/createTicket'(b) {
    appKey(b);
    if (Number(b.is_create_ticket) === 1) {
      const need = ['customer_name', 'customer_email', 'subject', 'description', 'group', 'priority'];
      for (const f of need) if (b[f] == null || !String(b[f]).trim()) fail(400, f + ' is required');
      if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(String(b.customer_email).trim())) fail(400, 'Invalid customer_email');
      if (!data.ticket_groups.includes(b.group)) fail(400, 'Unknown group');
      if (!data.ticket_priorities.includes(b.priority)) fail(400, 'Unknown priority');
      const t = { uid: ids.ticket++, attachments: arr(b.attachments), tags: arr(b.tags), created_at: now() };
      for (const f of need) t[f] = String(b[f]);
      tickets.push(t);
      return { uid: t.uid };
    }
    const items = arr(b.fetch_list_items);
    if (!items.length) fail(400, 'fetch_list_items or is_create_ticket is required');
    const d = {};
    if (items.includes('GROUPS')) d.groups = data.ticket_groups;
    if (items.includes('PRIORITIES')) d.priorities = data.ticket_priorities;
    return d;
  },

  '/api/conversation/uploadFile'(mp, req) {
    appKey(mp.fields);
    const f = mp.files.file;
    if (!f || !f.bytes.length) fail(400, 'file is required');
    const name = ids.upload++ + '-' + (f.filename.replace(/[^\w.-]/g, '_') || 'file');
    uploads.set(name, { type: f.type, bytes: f.bytes, file_type: mp.fields.file_type || '' });
    const url = base(req) + '/uploads/' + name;
    return { image_url: url, thumbnail_url: url };
  },

  '/api/apps/advanceSpec'(b) {
    appKey(b);
    reports.push(Object.assign({ received_at: now() }, b));
    return {};
  },

  '/api/notp/getSessionId'(b, req) {
    appKey(b);
    if (!b.get_session) fail(400, 'get_session is required');
    const id = token();
    sessions.set(id, { redirect_uri: b.redirect_uri == null ? '' : String(b.redirect_uri), device_type: b.device_type,
      device_id: b.device_id, reference_id: b.reference_id, reseller_token: b.reseller_token, confirmed: false });
    return { session_id: id, url: base(req) + '/notp/session/' + id };
  },

  '/api/notp/updateOtpStatus'(b) {
    if (!b.session_id) fail(400, 'session_id is required');
    const id = String(b.session_id), s = sessions.get(id), w = data.whatsapp_user;
    if (!s || !s.confirmed) return {};
    return { user_data: { status: 'success', waId: id, userNumber: w.userNumber, contact_number: w.contact_number,
      name: w.name, session_id: id } };
  },
};

// Growth SDK: POST /web/v2_0/check/<appKey>, /web/v1_0/survey/<appKey>, /web/v1_0/submit/<appKey>
function growthRoute(req, res, path, b) {
  const m = /^\/web\/(v2_0\/check|v1_0\/survey|v1_0\/submit)\/([^/]+)$/.exec(path);
  if (!m) fail(404, 'Not found');
  const key = decodeURIComponent(m[2]), app = data.growth_apps[key];
  const refuse = (code, message) => send(res, code, { success: false, statuscode: code, message });
  if (!app) return refuse(404, 'Unknown app key');
  if (m[1] === 'v2_0/check') {
    const who = [key, String(b.emailid || '').toLowerCase(), b.phonenumber || '', b.storeid || ''].join('|');
    let c = growth.contacts.get(who);
    const existing = !!c;
    if (!c) growth.contacts.set(who, c = { contactid: ids.contact++, referralcode: token().slice(0, 8).toUpperCase() });
    Object.assign(c, { firstname: b.firstname || '', lastname: b.lastname || '', languagecode: b.languagecode || 'en' });
    const t = token();
    growth.tokens.set(t, { key, contactid: c.contactid });
    const nps = Object.assign({}, app.nps, { displayquestion: encodeURIComponent(app.nps.displayquestion) });
    return send(res, 200, { success: true, statuscode: 200, message: 'Success', accountid: app.accountid,
      brandname: app.brandname, contactid: c.contactid, referralcode: c.referralcode,
      referrallink: app.referral_base + c.referralcode, firstname: c.firstname, lastname: c.lastname,
      campaignid: app.campaignid, iseligible: true, isexistinguser: existing, hasreferrer: false, nps,
      referral: {} }, { 'x-gsauthtoken': t });
  }
  const auth = growth.tokens.get(req.headers['x-gsauthtoken']);
  if (!auth || auth.key !== key) return refuse(401, 'Invalid auth token');
  if (Number(b.campaignid) !== app.campaignid) return refuse(400, 'Unknown campaign');
  const newActivity = () => {
    const a = { activityid: ids.activity++, key, contactid: auth.contactid, campaignid: app.campaignid,
      uniqueid: b.uniqueid, storeid: b.storeid, emailid: b.emailid, score: null, feedback: null, started_at: now() };
    growth.activities.push(a);
    return a;
  };
  if (m[1] === 'v1_0/survey') {
    // A contact who has answered this campaign gets no new survey: 204, no body
    if (growth.activities.some((x) => x.key === key && x.contactid === auth.contactid && x.score != null)) {
      res.writeHead(204);
      return res.end();
    }
    const a = newActivity();
    return send(res, 200, { success: true, statuscode: 200, message: 'Survey started', activityid: a.activityid });
  }
  if (!/^\d+$/.test(String(b.score)) || Number(b.score) > 10) return refuse(400, 'score must be 0 to 10');
  // The score and then the feedback go to the survey the contact last started for this unique id
  const a = growth.activities.filter((x) => x.key === key && x.contactid === auth.contactid && x.uniqueid === b.uniqueid)
    .pop() || newActivity();
  a.score = Number(b.score);
  if (b.feedback != null) a.feedback = String(b.feedback);
  a.submitted_at = now();
  return send(res, 200, { success: true, statuscode: 200, message: 'Thank you for your feedback',
    activityid: String(a.activityid) });
}

function handleGet(req, res, path) {
  let m;
  if (path === '/') return send(res, 200, { statusCode: 200, message: 'Stand-in server' });
  if (path === '/api/apps/advanceSpec') return send(res, 200, { statusCode: 200, message: 'Success', data: reports });
  if (path === '/api/tickets/createTicket') return send(res, 200, { statusCode: 200, message: 'Success', data: tickets });
  if (path === '/web/activities') return send(res, 200, { statusCode: 200, message: 'Success', data: growth.activities });
  if ((m = /^\/uploads\/([^/]+)$/.exec(path))) {
    const f = uploads.get(decodeURIComponent(m[1]));
    if (!f) fail(404, 'File not found');
    res.writeHead(200, { 'Content-Type': f.type, 'Content-Length': f.bytes.length });
    return res.end(f.bytes);
  }
  if ((m = /^\/notp\/session\/([^/]+)$/.exec(path))) {
    // Opening the session link signs in as the fixed test user
    const id = decodeURIComponent(m[1]), s = sessions.get(id);
    if (!s) fail(404, 'Session not found');
    s.confirmed = true;
    const sep = s.redirect_uri.includes('?') ? '&' : '?';
    res.writeHead(302, { Location: s.redirect_uri + sep + 'waId=' + encodeURIComponent(id) + '&status=success' });
    return res.end();
  }
  fail(404, 'Not found');
}

const server = http.createServer(async (req, res) => {
  try {
    const path = new URL(req.url, 'http://x').pathname;
    if (req.method === 'GET' || req.method === 'HEAD') return handleGet(req, res, path);
    if (req.method !== 'POST') fail(405, 'Method not allowed');
    const buf = await readBody(req);
    if (path.startsWith('/web/')) return growthRoute(req, res, path, json(buf));
    const handler = routes[path];
    if (!handler) fail(404, 'Not found');
    const body = path === '/api/conversation/uploadFile' ? multipart(buf, req.headers['content-type']) : json(buf);
    send(res, 200, { statusCode: 200, message: 'Success', data: handler(body, req) });
  } catch (e) {
    const code = e instanceof HttpError ? e.code : 500;
    if (code === 500) console.error(e);
    send(res, code, { statusCode: code, message: e.message });
  }
});

// Faye (Bayeux) at /faye; chat messages published on /<channel_id> are stored
const bayeux = new faye.NodeAdapter({ mount: '/faye', timeout: 45 });
bayeux.addExtension({
  incoming(msg, callback) {
    const m = /^\/(\d+)$/.exec(msg.channel || '');
    const d = msg.data;
    if (m && d && typeof d === 'object' && typeof d.message === 'string' && d.message) store(Number(m[1]), d, msg.ext && msg.ext.lang);
    callback(msg);
  },
});
bayeux.attach(server);

server.listen(PORT, '127.0.0.1', () => console.log('Stand-in server on http://127.0.0.1:' + PORT));
