/*
 * Drives the ticket screen under Robolectric the way a user would: open() signs in, can store a
 * saved ticket attribute, builds OpenTicketActivity and waits for its group list. The helpers then
 * fill fields, choose from the screen's list dialogs and add files through the attachment grid.
 * Created tickets are read back from the data array that AppHarness.serve returns for the
 * createTicket path, newest last. A picked file goes from PickedFiles and the shadow resolver into
 * the screen and is queued in Prefs under "pref_upload_data". It is only uploaded when
 * sendAndUpload runs MyForeGroundService by hand. The last two tests call getMimeType and
 * Compressor directly, without signing in.
 */
package com.sydedex.activity

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evtavo.flutter.AppHarness
import com.sydedex.HippoTicketAttribute
import com.sydedex.R
import com.sydedex.database.CommonData
import com.sydedex.model.Attachment
import com.sydedex.utils.fileUpload.Prefs
import com.sydedex.utils.filepicker.Compressor
import com.sydedex.utils.filepicker.MyForeGroundService
import com.sydedex.utils.filepicker.filter.entity.ImageFile
import faye.ConnectionManager
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

/** Stands for a picker's provider: a name and a type for each Uri (its bytes are registered with the resolver). */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.path))
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** The support ticket screen, opened by an intent once the SDK has its app key, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OpenTicketActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by open(); any helper that reads it before open() has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var screen: OpenTicketActivity

    /**
     * Closes the connection ConnectionManager holds after each test, so the next test's sign-in
     * starts from a closed socket.
     */
    @After
    fun close() = ConnectionManager.onClose()

    private fun open(saved: HippoTicketAttribute? = null) {
        AppHarness.signIn("ticket-key")
        // Stored before the activity is built, because the screen is expected to show it as soon
        // as setup() returns (etName reads "Saved" in the first test).
        saved?.let(CommonData::saveTicketAttribute)
        screen = Robolectric.buildActivity(OpenTicketActivity::class.java, Intent(app, OpenTicketActivity::class.java)).setup().get()
        // arrGroup filling up is taken as the sign that the groups have loaded; if it stays empty
        // for the whole wait, the test fails here.
        assertTrue(AppHarness.waitUntil { screen.arrGroup.isNotEmpty() })
    }

    private fun tickets() = AppHarness.serve("/api/tickets/createTicket").getJSONArray("data")
    /**
     * The newest ticket is the last entry; with no tickets the index is -1 and getJSONObject
     * throws.
     */
    private fun lastTicket() = tickets().let { it.getJSONObject(it.length() - 1) }
    /**
     * Counts the add tile too: two saved attachments give 3, an empty grid gives 1.
     */
    private fun tiles() = screen.binding.rvAttachments.adapter!!.itemCount
    /**
     * Position 0 is the add tile; the holder must already be laid out, or the !! throws.
     */
    private fun tile(i: Int) = screen.binding.rvAttachments.findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * Falls back to "[]" so an absent queue reads as empty rather than failing to parse.
     */
    private fun queue() = JSONArray(Prefs.with(app).getString("pref_upload_data", "[]"))

    /** Taps the field and picks [value] from the list it shows; that list. */
    private fun pick(field: View, value: String): List<Any> {
        field.performClick()
        AppHarness.settle(100)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Items are read before the click, so the returned list is what the dialog offered, in its
        // order.
        val items = (0 until list.count).map { list.adapter.getItem(it) }
        list.performItemClick(null, items.indexOf(value), 0)
        return items
    }

    /**
     * Completes every field the validation test shows create asks for, then waits for the success
     * toast; if none appears in time the assertion fails.
     */
    private fun fillAndCreate() = with(screen.binding) {
        etName.setText("Ana"); etEmail.setText("ana@example.com"); etSubject.setText("Late order"); etDescription.setText("Where is it?")
        pick(tvGroup, "Payments"); pick(tvPriority, "High")
        btCreateTicket.performClick()
        assertTrue(AppHarness.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Ticket #") == true })
    }

    /** A file as a picker hands it over: a content Uri whose type and name come from its provider. */
    private fun picked(name: String, width: Int = 0): Uri {
        val file = File(app.cacheDir, "picked-$name")
        // A positive width writes a JPEG of width by width / 2, so 3000 gives 3000 × 1500; zero
        // writes an empty file, which the failed-upload test relies on.
        if (width > 0) ImageIO.write(BufferedImage(width, width / 2, BufferedImage.TYPE_INT_RGB), "jpg", file) else file.writeBytes(ByteArray(0))
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        // Each openInputStream on the Uri gets a fresh stream of the file, so the screen can read
        // it more than once.
        return Uri.parse("content://picked/$name").also { shadowOf(screen.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }
    }

    /** Taps the add tile, then [row] on the sheet; the picker it started answers with [uri]. */
    private fun attach(row: Int, uri: Uri) {
        tile(0).performClick()
        AppHarness.settle(100)
        // The row is a view id on the sheet, such as R.id.llGallery or R.id.llFiles.
        ShadowDialog.getLatestDialog().findViewById<View>(row).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        AppHarness.settle(100)
    }

    /** Double-taps the preview's send, then runs the upload service the screen started; the queue it found. */
    private fun sendAndUpload(): JSONArray {
        val send = ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivSend)
        // The second tap lets the gallery test check that one file is queued only once.
        send.performClick(); send.performClick()
        // Read before the service runs, since the upload empties the queue.
        val queued = queue()
        // Starts the service with the very intent the screen asked for, then delivers one start
        // command synchronously.
        Robolectric.buildService(MyForeGroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        return queued
    }

    @Test
    fun createsTicketFromThePrefilledForm() {
        val saved = listOf("a.pdf", "b.png").map { Attachment().apply { name = it; path = "${AppHarness.server}/uploads/$it"; type = "image/png" } }
        open(HippoTicketAttribute.Builder().setName("Saved").setTags(listOf("vip")).setAttachments(saved).build())
        assertEquals("Saved", screen.binding.etName.text.toString())
        assertEquals(listOf("Orders", "Payments", "Delivery"), pick(screen.binding.tvGroup, "Orders"))
        assertEquals("Orders", screen.binding.tvGroup.text.toString())
        assertEquals(3, tiles())
        // Removes a.pdf, the first saved tile, so only b.png reaches the ticket.
        tile(1).findViewById<View>(R.id.ivDelete).performClick()
        fillAndCreate()
        val ticket = lastTicket()
        assertEquals("Ticket #${ticket.getInt("uid")} created successfully", ShadowToast.getTextOfLatestToast())
        // Tags never appear on the form; "vip" reaches the ticket only from the saved attribute.
        assertEquals("Ana|ana@example.com|Late order|Where is it?|Payments|High|[\"vip\"]|b.png", listOf("customer_name",
            "customer_email", "subject", "description", "group", "priority", "tags").joinToString("|") { ticket.getString(it) } +
            "|" + ticket.getJSONArray("attachments").getJSONObject(0).getString("name"))
        assertEquals(1, ticket.getJSONArray("attachments").length())
        // After success every field is cleared, so the joined text is empty.
        with(screen.binding) { assertEquals("", listOf(etName, etEmail, etSubject, etDescription, tvGroup, tvPriority).joinToString("") { it.text }) }
        assertEquals(1, tiles())
        // The saved attribute is also dropped from CommonData.
        assertNull(CommonData.getTicketAttributes().name)
    }

    @Test
    fun galleryImageIsUploadedIntoTheGridAndSentWithTheTicket() {
        open()
        attach(R.id.llGallery, picked("photo.jpg", 3000))
        val queued = sendAndUpload()
        assertEquals(1, queued.length())
        // The uploaded file shows up as a second tile next to the add tile.
        assertTrue(AppHarness.waitUntil { tiles() == 2 })
        assertEquals(0, queue().length())
        fillAndCreate()
        val sent = lastTicket().getJSONArray("attachments").getJSONObject(0)
        // The server stores the file under the queue entry's muid plus ".jpg", so the name comes
        // from the queued entry rather than "photo.jpg".
        assertEquals(queued.getJSONObject(0).getString("muid") + ".jpg|image/jpeg", sent.getString("name") + "|" + sent.getString("type"))
        val bytes = URL(sent.getString("path")).readBytes()
        // A JPEG begins with the bytes FF D8.
        assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        assertEquals(320, bounds.outWidth) // the screen's width caps it
    }

    @Test
    fun formShowsTheFirstMissingFieldAndSendsNothing() {
        open()
        val before = tickets().length()
        val b = screen.binding
        // Each pair is an action and the message expected after tapping create. Every action
        // completes one more field, so the toast names the next one still missing: name, email,
        // subject, description, group, priority. A blank "  " counts as missing, and "bo@" fails
        // the email check. The pick step ends in Unit because pick returns its list.
        val steps = listOf<Pair<() -> Unit, Int>>({} to R.string.enter_name, { b.etName.setText("  ") } to R.string.enter_name,
            { b.etName.setText("Bo") } to R.string.enter_email, { b.etEmail.setText("bo@") } to R.string.hippo_enter_valid_email,
            { b.etEmail.setText("bo@example.com"); b.etSubject.setText(" ") } to R.string.enter_subject,
            { b.etSubject.setText("Refund") } to R.string.enter_description,
            { b.etDescription.setText("Charged twice") } to R.string.please_select_group,
            { pick(b.tvGroup, "Orders"); Unit } to R.string.please_select_priority)
        for ((step, message) in steps) {
            step()
            b.btCreateTicket.performClick()
            AppHarness.settle(100)
            assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // No step reached the server: the ticket count is unchanged.
        assertEquals(before, tickets().length())
    }

    @Test
    fun failedUploadShowsTheRetryMessage() {
        open()
        // The empty file written by picked() cannot be uploaded.
        attach(R.id.llFiles, picked("empty.pdf"))
        sendAndUpload()
        val retry = "Unable to upload, Please try again"
        assertTrue(AppHarness.waitUntil { ShadowToast.getTextOfLatestToast() == retry })
        // The failed entry is still taken off the queue, and no tile is added.
        assertEquals(0, queue().length())
        assertEquals(1, tiles())
        ShadowToast.reset()
        // A bare HIPPO_FILE_UPLOAD broadcast, with no extras, is enough to bring up the retry
        // message.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(Intent("HIPPO_FILE_UPLOAD"))
        AppHarness.settle(100)
        assertEquals(retry, ShadowToast.getTextOfLatestToast())
        // A document that can't be read: its message, and the loading box is gone
        attach(R.id.llFiles, Uri.fromFile(File(app.cacheDir, "gone.pdf")))
        assertEquals(listOf(screen.getString(R.string.hippo_file_not_read)), ShadowDialog.getShownDialogs()
            .filter { it.isShowing }.map { it.findViewById<TextView>(android.R.id.message)?.text.toString() })
    }

    @Test
    fun mimeTypeFallsBackToFixedTypesThenTheExtension() {
        // Built without setup(), so getMimeType needs no created activity.
        val screen = Robolectric.buildActivity(OpenTicketActivity::class.java).get()
        // The fixed names come first (pdf, dhtml, jsp, aspx, php); an unknown extension comes back
        // as itself, "qqq", and a path with no extension gives "".
        assertEquals(listOf("application/pdf", "text/html", "application/json", "application/xml", "text/php", "qqq", ""),
            listOf("/d/a.pdf", "x.dhtml", "x.jsp", "x.aspx", "x.php", "r.qqq", "/d/noext").map(screen::getMimeType))
    }

    @Test
    fun compressorScalesDownToTheCapOnly() {
        fun compress(width: Int, height: Int): List<Int> {
            val source = File(app.cacheDir, "in.jpg")
            ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", source)
            val result = mutableListOf<Int>()
            // The listener's last argument is the reported size; the decoded output size is
            // appended, so each call returns four numbers. The listener must run before
            // compressToFile returns, or the list comes back empty.
            Compressor().setMaxWidth(1200f).setMaxHeight(1200f).setListener { file, _, _, dims ->
                result += dims + BitmapFactory.decodeFile(file.path).let { listOf(it.width, it.height) }
            }.compressToFile(null, source, ImageFile().apply { destinationPath = File(app.cacheDir, "out.jpg").path })
            return result
        }
        // 3000 × 1500 scales by 0.4 to fit 1200 wide: 1200 × 600.
        assertEquals(listOf(1200, 600, 1200, 600), compress(3000, 1500))
        // Here the height binds: 1000 × 3000 times 0.4 gives 400 × 1200.
        assertEquals(listOf(400, 1200, 400, 1200), compress(1000, 3000))
        // Under the cap, the size stays as it was.
        assertEquals(listOf(800, 400, 800, 400), compress(800, 400))
    }
}
