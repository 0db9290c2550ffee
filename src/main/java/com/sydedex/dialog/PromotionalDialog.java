/*
 * Builds a full-screen dialog that pages through promotion items in a ViewPager, with a circle
 * indicator and a close icon. The static with overloads check that the activity is usable, then
 * the private constructor inflates the layout, looks up the views and wires up the adapter. The
 * caller then calls show(). The page-change callbacks are registered, but their bodies are empty.
 */
package com.sydedex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.sydedex.HippoColorConfig;
import com.sydedex.R;
import com.sydedex.adapter.ViewPagerAdapter;
import com.sydedex.callback.OnPromotionalDialogButtonClick;
import com.sydedex.customLayout.HippoCircleIndicatorPager;
import com.sydedex.database.CommonData;
import com.sydedex.model.promotionalPopupData.PromotionData;

/**
 * @noinspection ALL
 */
public class PromotionalDialog implements ViewPager.OnPageChangeListener {
    private final int resource;
    private Dialog dialog;

    private ViewPagerAdapter mAdapter;
    private ImageView[] dots;
    private int dotsCount;

    private ViewPager intro_images;
    private HippoCircleIndicatorPager pager_indicator;
    private HippoColorConfig hippoColorConfig;
    private Activity context;
    private PromotionData promotionData;
    private ImageView closeIV;
    private CardView card_view_inner;
    private OnPromotionalDialogButtonClick onPromotionalDialogButtonClick;

    /**
     * Everything is set up here, so every view and the adapter exist before show() is called. The
     * promotion data must be non-null, because its list is read for the adapter and the page
     * count.
     */
    private PromotionalDialog(Activity activity, int resource, PromotionData promotionData, OnPromotionalDialogButtonClick onPromotionalDialogButtonClick) {
        if (dialog != null) dialog.dismiss();
        this.resource = resource;
        hippoColorConfig = CommonData.getColorConfig();
        this.promotionData = promotionData;
        this.onPromotionalDialogButtonClick = onPromotionalDialogButtonClick;
        dialog = new Dialog(activity);
        this.context = activity;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes the window background transparent, so only the inflated layout is drawn, over the
        // activity underneath.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.hippo_promotional_diaog);
        // With both flags off, neither the back key nor an outside touch closes the dialog, so
        // closeIV is the close control wired here.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The current window attributes are copied, but only width and height are taken from them,
        // and both are forced to MATCH_PARENT so the dialog fills the screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setLayout(layoutParams.width, layoutParams.height);

        intro_images = dialog.findViewById(R.id.pager_introduction);
        pager_indicator = dialog.findViewById(R.id.viewPagerIndicator);
        closeIV = dialog.findViewById(R.id.closeIV);
        closeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The colour id given to with is handed to the indicator as the resource value, together
        // with a white colour resource.
        pager_indicator.configureIndicator(15, 15, 15, resource, R.color.fugu_white);

        // The adapter gets the dialog and the click callback, so page content can react to
        // presses; the callback is null when a shorter with overload was used.
        mAdapter = new ViewPagerAdapter(activity, this.promotionData.getData(), onPromotionalDialogButtonClick, dialog);
        intro_images.setAdapter(mAdapter);
        intro_images.setCurrentItem(0);
        intro_images.setOnPageChangeListener(this);

        // The indicator is bound only when there is more than one page. With a single item it is
        // never attached to the pager.
        if (this.promotionData.getData().size() > 1)
            pager_indicator.setViewPager(intro_images);


    }

    /**
     * Defaults the colour to hippo_white and passes no button callback.
     */
    public static PromotionalDialog with(Activity activity, PromotionData promotionData) {
        return with(activity, R.color.hippo_white, promotionData, null);
    }

    public static PromotionalDialog with(Activity activity, int colorId, PromotionData promotionData) {
        return with(activity, colorId, promotionData, null);
    }

    /**
     * Returns null when the activity is null, finishing or destroyed, so callers must check the
     * result before chaining show().
     */
    public static PromotionalDialog with(Activity activity, int colorId, PromotionData promotionData, OnPromotionalDialogButtonClick onPromotionalDialogButtonClick) {
        if (activity == null)
            return null;
        if (activity.isFinishing())
            return null;

        if (activity.isDestroyed())
            return null;

        return new PromotionalDialog(activity, colorId, promotionData,onPromotionalDialogButtonClick);
    }

    /**
     * Null is ignored and the current data kept. The instance is returned so calls can be chained.
     */
    public PromotionalDialog setPromotionData(PromotionData promotionData) {
        if (promotionData != null)
            this.promotionData = promotionData;
        return this;
    }

    /**
     * Shows the dialog and returns it, or returns null without showing when the activity is
     * finishing.
     */
    public Dialog show() {
        if (dialog != null && !context.isFinishing()) {
            dialog.show();
        } else {
            return null;
        }
        return dialog;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
