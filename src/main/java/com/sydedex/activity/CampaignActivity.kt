/*
 * Shows the server's announcements in a two-line list. The title and empty text come from the
 * campaign builder kept in HippoConfig, or from string resources when it is absent.
 * getAnnouncements is called once per onCreate, and its items are appended to the adapter's
 * backing list. The empty text is shown when the list stays empty or the call fails.
 */
package com.sydedex.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sydedex.HippoConfig
import com.sydedex.R
import com.sydedex.database.CommonData
import com.sydedex.model.Announcement
import com.sydedex.model.AnnouncementResponse
import com.sydedex.retrofit.APIError
import com.sydedex.retrofit.ResponseResolver
import com.sydedex.retrofit.RestClient

// Announcements from the server, titled by the campaign builder set before the start.
class CampaignActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_campaign)
        // This is null unless setCampaignBuilder was called earlier.
        val builder = HippoConfig.getInstance().campaignBuilder
        findViewById<TextView>(R.id.tvCampaignTitle).text =
            builder?.notificationTitle?.takeIf { it.isNotEmpty() } ?: getString(R.string.hippo_announcements)
        val tvEmpty = findViewById<TextView>(R.id.tvCampaignEmpty)
        tvEmpty.text = builder?.emptyNotificationText?.takeIf { it.isNotEmpty() } ?: getString(R.string.hippo_no_announcements)

        val items = ArrayList<Announcement>()
        // Both lines are set by hand, because ArrayAdapter by itself would only put toString()
        // into text1.
        val adapter = object : ArrayAdapter<Announcement>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).apply {
                    findViewById<TextView>(android.R.id.text1).text = items[position].title
                    findViewById<TextView>(android.R.id.text2).text = items[position].description
                }
        }
        findViewById<ListView>(R.id.lvCampaign).adapter = adapter

        // Without saved user details, en_user_id is sent as "".
        val params = hashMapOf<String, Any>(
            "app_secret_key" to HippoConfig.getInstance().appKey,
            "en_user_id" to (CommonData.getUserDetails()?.data?.en_user_id ?: "")
        )
        RestClient.getApiInterface().getAnnouncements(params)
            .enqueue(object : ResponseResolver<AnnouncementResponse>(this, true, true) {
                override fun success(res: AnnouncementResponse) {
                    // A null data field adds nothing, which leaves the list empty.
                    items.addAll(res.data ?: emptyList())
                    adapter.notifyDataSetChanged()
                    tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                }

                override fun failure(error: APIError) {
                    // The list keeps whatever it held, which after a failed first load is nothing.
                    tvEmpty.visibility = View.VISIBLE
                }
            })
    }
}
