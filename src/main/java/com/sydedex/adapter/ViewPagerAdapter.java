/*
 * Supplies promotion pages to a ViewPager, building each one on demand. It inflates the page
 * layout, loads the image with Glide, fills in the title and text, and adds one Button per item
 * button. The page view itself is the key object, so isViewFromObject compares by identity and
 * destroyItem removes that view. A button tap goes to onClick, which passes the button's data to
 * the optional callback, starts AdvanceSpecService with the channel and any link, and then
 * dismisses the dialog that holds the pager.
 */
package com.sydedex.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sydedex.R;
import com.sydedex.callback.OnPromotionalDialogButtonClick;
import com.sydedex.model.promotionalPopupData.PromotionData;
import com.sydedex.service.AdvanceSpecService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * One page per promotion: image, title, text and its buttons.
 */
public class ViewPagerAdapter extends PagerAdapter {
    private final Activity activity;
    private final List<PromotionData.Item> items;
    private final OnPromotionalDialogButtonClick onButtonClick;
    /**
     * The dialog that holds the pager; any button tap closes it.
     */
    private final Dialog dialog;

    public ViewPagerAdapter(Activity activity, List<PromotionData.Item> items, OnPromotionalDialogButtonClick onButtonClick, Dialog dialog) {
        this.activity = activity;
        this.items = items;
        this.onButtonClick = onButtonClick;
        this.dialog = dialog;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself, so identity is the right match.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PromotionData.Item item = items.get(position);
        // The page is inflated without attaching it and is added to the container explicitly
        // below.
        View page = LayoutInflater.from(activity).inflate(R.layout.hippo_promotional_page, container, false);
        Glide.with(activity).load(item.getImageUrl()).into((ImageView) page.findViewById(R.id.ivPromoImage));
        ((TextView) page.findViewById(R.id.tvPromoTitle)).setText(item.getTitle());
        ((TextView) page.findViewById(R.id.tvPromoDescription)).setText(item.getDescription());
        LinearLayout buttons = page.findViewById(R.id.llPromoButtons);
        // Buttons are created in code, one per entry, in list order; an item with no buttons gets
        // an empty row.
        for (PromotionData.ItemButton data : item.getButtons()) {
            Button button = new Button(activity);
            button.setText(data.getTitle());
            // The lambda captures this page's item and button, so each button reports its own
            // data.
            button.setOnClickListener(v -> onClick(item, data));
            buttons.addView(button);
        }
        container.addView(page);
        return page;
    }

    /** Hands the button to the callback, reports the click and closes the dialog. */
    private void onClick(PromotionData.Item item, PromotionData.ItemButton data) {
        try {
            // The button is turned into JSON through Gson and then parsed into an org.json object
            // for the callback.
            if (onButtonClick != null) onButtonClick.OnButtonClick(new JSONObject(new Gson().toJson(data)));
            JSONObject message = new JSONObject().put("channel_id", item.getChannelId());
            // "open_links" is added only for a non-empty URL, giving {"channel_id": ...,
            // "open_links": [url]}; otherwise only channel_id is sent.
            if (!TextUtils.isEmpty(data.getUrl())) message.put("open_links", new JSONArray().put(data.getUrl()));
            activity.startService(new Intent(activity, AdvanceSpecService.class)
                    .putExtra("isPromotionDialog", true).putExtra("messageJson", message.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so the dialog closes even when the callback or the service start
        // throws.
        dialog.dismiss();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view that instantiateItem added and returned for this position.
        container.removeView((View) object);
    }
}
