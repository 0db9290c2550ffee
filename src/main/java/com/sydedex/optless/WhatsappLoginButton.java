/*
 * A ConstraintLayout that draws a rounded WhatsApp login button, styled from XML attributes. On
 * tap it asks the server for a session and hands the returned link to HippoWAManager to start the
 * WhatsApp login. A setResultCallback variant has to run before the first tap: it stores the
 * callback, picks where the secret key comes from and sets the server URL through setServer. The
 * not-installed and failure paths call that callback directly. onClick, openMessage and its async
 * handlers share the isApiInProgress flag and the button label. Results return through
 * onNotpResult, which stores the user detail and shows a masked number.
 */
package com.sydedex.optless;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleObserver;

import com.sydedex.HippoConfig;
import com.sydedex.R;
import com.sydedex.database.CommonData;
import com.sydedex.model.OTPBaseResponse;
import com.sydedex.retrofit.APIError;
import com.sydedex.retrofit.CommonParams;
import com.sydedex.retrofit.ResponseResolver;
import com.sydedex.retrofit.RestClient;
import com.sydedex.utils.UniqueIMEIID;
import com.sydedex.utils.filepicker.ToastUtil;

import retrofit2.Call;

/**
 * As an OnClickListener the button handles its own taps, since init registers it on itself.
 */
public class WhatsappLoginButton extends ConstraintLayout implements View.OnClickListener, LifecycleObserver {
    private static final String WHATSAPP_PACKAGE = "com.whatsapp";
    private static final String WHATSAPP_BUSINESS_PACKAGE = "com.whatsapp.w4b";
    /**
     * Null until a session response carries a URL; each success handler overwrites it.
     * onFinishInflate reads it to derive a base URL.
     */
    private String notpLink = null;
    /**
     * Last result given to onNotpResult. When it has a user number and a callback is set, a tap
     * hands it to the callback instead of starting a new request.
     */
    private NotpResponse userDetail;
    private TextView mTextView;

    /**
     * Size in sp; it is replaced when the notpTextSize attribute parses.
     */
    private int mTextSize = 16;
    /**
     * Radius in dp; it is replaced when the notpCornerRadius attribute parses.
     */
    private int mCornerRadiusInDp = 12;
    private NotpUserDetailCallback mUserCallback;
    /**
     * Set before openMessage and cleared by every one of its exit paths, so taps made while a
     * request runs are dropped.
     */
    private boolean isApiInProgress = false;

    /**
     * Stays as its last value, empty at first, when Utility.getSchemeHost returns null, and is
     * still sent as redirect_uri.
     */
    private String redirectUri = "";
    /**
     * Environment key read by setServer; a null value would make its String switch throw
     * NullPointerException.
     */
    private String server;
    private String refid;
    private String resellerId;

    public WhatsappLoginButton(@NonNull Context context) {
        super(context);
        init(null);
    }

    public WhatsappLoginButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public WhatsappLoginButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }


    /**
     * Attributes are read before addInternalViews because the TextView takes mTextSize when it is
     * built.
     */
    private void init(AttributeSet attrs) {
        
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HippoWhatsappLoginButton);
            String textSizeAsString = a.getString(R.styleable.HippoWhatsappLoginButton_notpTextSize);
            try {
                // A missing value throws IllegalArgumentException. A non-numeric one throws
                // NumberFormatException, which is a subclass of it, so both keep the default of
                // 16.
                mTextSize = getIntFromAttr(textSizeAsString);
            } catch (IllegalArgumentException e) {
            }

            String cornerRadiusAsString = a.getString(R.styleable.HippoWhatsappLoginButton_notpCornerRadius);
            try {
                // This catch takes any Exception, so an unparsable radius keeps the default of 12.
                mCornerRadiusInDp = getIntFromAttr(cornerRadiusAsString);
            } catch (Exception e) {
            }
            // The TypedArray is recycled only after both values have been read out of it.
            a.recycle();
        }
        addInternalViews(attrs);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(getContext(), R.color.hippo_notp_primary));
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Converts dp to px. For example, 12 dp at a density of 2.0 gives 24 px.
        float cornerRadiusInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mCornerRadiusInDp, displayMetrics);
        drawable.setCornerRadius(cornerRadiusInPx);
        setBackground(drawable);
        int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.hippo_button_padding_horizontal);
        int verticalPadding = getResources().getDimensionPixelSize(R.dimen.hippo_button_padding_vertical);
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // The whole layout, not just the text, takes the click.
        setOnClickListener(this);
    }

    /**
     * Strips every "sp" and "dp", parses a float and truncates it. For example, "14.5sp" gives
     * 14.5 and then 14, while "12px" throws NumberFormatException.
     */
    private int getIntFromAttr(String textSizeAsString) throws IllegalArgumentException {
        if (textSizeAsString == null) {
            throw new IllegalArgumentException("no value supplied");
        }
        textSizeAsString = textSizeAsString.replace("sp", "");
        textSizeAsString = textSizeAsString.replace("dp", "");
        return (int) Float.parseFloat(textSizeAsString);
    }

    /**
     * The label is centred in the parent and the icon is chained to the label's left edge. Both
     * children get generated IDs because the constraints refer to views by ID. Both also receive
     * the button's own XML attributes.
     */
    private void addInternalViews(AttributeSet attrs) {
        
        mTextView = new TextView(getContext(), attrs);
        Resources res = getResources();
        mTextView.setId(View.generateViewId());
        mTextView.setText(res.getString(R.string.hippo_wa_login));
        mTextView.setTextColor(Color.WHITE);
        Typeface font = mTextView.getTypeface();
        mTextView.setTypeface(font, Typeface.BOLD);
        // Uses mTextSize as init has already resolved it.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        mTextView.setAllCaps(false);
        ConstraintLayout.LayoutParams tvlp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int vInterMargin = res.getDimensionPixelSize(R.dimen.hippo_notp_btn_top_margin);
        tvlp.topMargin = vInterMargin;
        tvlp.bottomMargin = vInterMargin;
        tvlp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        tvlp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        tvlp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        tvlp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        mTextView.setLayoutParams(tvlp);
        mTextView.setGravity(Gravity.CENTER);

        addView(mTextView);
        int imageSide = res.getDimensionPixelSize(R.dimen.hippo_notp_whatsapp_dim);
        ConstraintLayout.LayoutParams ivlp = new ConstraintLayout.LayoutParams(imageSide, imageSide);
        ImageView iv = new ImageView(getContext(), attrs);
        iv.setId(View.generateViewId());
        // The top and bottom constraints centre the icon vertically on the label, and rightToLeft
        // places it just left of the label, spaced by the same margin.
        ivlp.topToTop = mTextView.getId();
        ivlp.bottomToBottom = mTextView.getId();
        ivlp.rightToLeft = mTextView.getId();
        ivlp.rightMargin = vInterMargin;
        iv.setLayoutParams(ivlp);
        Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.hippo_notp_whatsapp_icons);
        iv.setBackground(d);
        addView(iv);
    }

    public void setText(String data) {
        mTextView.setText(data);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if ((ApiManager.getInstance().baseUrl == null || ApiManager.getInstance().baseUrl.length() == 0) && notpLink != null) {
            Uri linkUri = Uri.parse(notpLink);
            String baseUrl = linkUri.getScheme() + "://" + linkUri.getHost();
            ApiManager.getInstance().baseUrl = baseUrl;
            HippoWAManager.getInstance().redirectUrl = notpLink;
        }
    }

    /**
     * The callback is told first, then the result is stored. A null result is stored too, which
     * clears any earlier detail, so the next tap makes a new request.
     */
    private void onNotpResult(NotpResponse notpResponse) {
        if (mUserCallback != null) {
            
            mUserCallback.onNotpUserDetail(notpResponse);
        }
        userDetail = notpResponse;
        if (notpResponse != null && notpResponse.getUserNumber() != null) {
            // The label shows the masked number in place of the login text.
            setText(convertMiddleCharsToAsterisks(notpResponse.getUserNumber()));
        }
    }

    @Override
    public void onClick(View v) {

         // When the context is a ContextWrapper but not an Activity, it is unwrapped one level.
         // That context is then used to launch the flow and show toasts.
         Context currentContext = getContext();
        if (!(currentContext instanceof Activity)) {
            if (currentContext instanceof ContextWrapper) {
                currentContext = ((ContextWrapper)getContext()).getBaseContext();
            }
        }
        // A stored result with a number short-circuits the tap: no install check and no network
        // call.
        if (null != userDetail && userDetail.getUserNumber() != null && mUserCallback != null) {
            mUserCallback.onNotpUserDetail(userDetail);
        } else {
            // Either regular WhatsApp or WhatsApp Business counts as installed.
            boolean isWhatsAppInstalled = Utility.isAppInstalled(getContext().getPackageManager(), WHATSAPP_PACKAGE) ||
                    Utility.isAppInstalled(getContext().getPackageManager(), WHATSAPP_BUSINESS_PACKAGE);
            if (!isWhatsAppInstalled ) {
                mUserCallback.onNotpFailure(getContext().getString(R.string.hippo_whatsapp_not_installed));
                return;
            }

             // The flag makes taps do nothing while a request is running. The request's success
             // and failure handlers, or a missing key, clear it.
             if (!isApiInProgress) {
                setText(getResources().getString(R.string.hippo_wa_inprogress));
                isApiInProgress = true;
                openMessage(currentContext, mUserCallback);
            }
        }
    }

    private boolean useCachedSecretKey;
    private String explicitAppSecretKey;
    /**
     * Uses the caller's key. The server string selects the URL, and any unmatched value falls to
     * the default.
     */
    public final void setResultCallback(String appSecretKey, String server, NotpUserDetailCallback notpUserDetailCallback) {
        this.explicitAppSecretKey = appSecretKey;
        this.useCachedSecretKey = false;
        
        this.mUserCallback = notpUserDetailCallback;
        this.server = server;
        setServer();

    }

    /**
     * Reads the key from HippoConfig on every request and always targets the default server. refid
     * and resellerId left by an earlier call are not cleared, so they are still sent.
     */
    public final void setResultCallback(NotpUserDetailCallback notpUserDetailCallback) {
        this.useCachedSecretKey = true;
        
        this.mUserCallback = notpUserDetailCallback;
        this.server = "live";
        setServer();

    }

    /**
     * Like the cached-key variant, but it also stores the tokens that openMessage sends as
     * reference_id and reseller_token.
     */
    public final void setResultCallbackWithReferenceToken(String referenceToken, String resellerToken, NotpUserDetailCallback notpUserDetailCallback) {

        this.useCachedSecretKey = true;
        

        this.refid = referenceToken;
        this.resellerId = resellerToken;
        this.mUserCallback = notpUserDetailCallback;
        this.server = "live";
        setServer();
    }

    // Picks the API base URL for the selected environment
    private void setServer() {

         // "test" and "dev3003" resolve to the same URL. "live" and any unlisted value use the
         // default case.
         switch (server) {
            case "dev":
                CommonData.setServerUrl("https://dev-api.example:3002");
                break;
            case "test"     :
                CommonData.setServerUrl("https://dev-api.example:3003");
                break;
            case "dev3003":
                CommonData.setServerUrl("https://dev-api.example:3003");
                break;
            case "dev3004":
                CommonData.setServerUrl("https://dev-api.example:3004");
                break;
            case "beta-live":
                CommonData.setServerUrl("https://beta-api.example:3003");
                break;
            default:
                CommonData.setServerUrl("https://api.example");
                break;
        }
    }


    /**
     * The key is resolved again on each call, so later changes to HippoConfig's key take effect.
     * When the key is empty, the label and the flag are reset here, because no response handler
     * will run.
     */
    private void openMessage(final Context context, final NotpUserDetailCallback notpUserDetailCallback) {

        String secret_key;
        if (useCachedSecretKey) {
            secret_key = HippoConfig.getInstance().getAppKey();
        } else {
            secret_key = explicitAppSecretKey;
        }
        if (TextUtils.isEmpty(secret_key)) {
            ToastUtil.getInstance(context).showToast(R.string.hippo_wa_empty_key);
            setText(getResources().getString(R.string.hippo_wa_login));
            isApiInProgress = false;

            return;
        }

        SchemeHostMetaInfo schemeHostMetaInfo = Utility.getSchemeHost(getContext());
        if (null != schemeHostMetaInfo)
            redirectUri = schemeHostMetaInfo.getScheme() + "://" + schemeHostMetaInfo.getHost();

        // device_type is sent as the number 1, and device_id comes from UniqueIMEIID for this
        // device.
        CommonParams.Builder builder = new CommonParams.Builder()
                .add("get_session", true)
                .add("redirect_uri", redirectUri)
                .add("device_type", 1)
                .add("device_id", UniqueIMEIID.getUniqueIMEIId(getContext()));

        if (!TextUtils.isEmpty(secret_key))
            builder.add("app_secret_key", secret_key);
        // The optional tokens are added only when they are non-empty, so the cached-key variant
        // without tokens omits them.
        if (!TextUtils.isEmpty(refid))
            builder.add("reference_id", refid);
        if (!TextUtils.isEmpty(resellerId))
            builder.add("reseller_token", resellerId);


        CommonParams commonParams = builder.build();
        Call<OTPBaseResponse> responseCall = RestClient.getApiInterface().getSessionId(commonParams.getMap());
        // enqueue returns at once. The label and flag change only in success or failure below.
        responseCall.enqueue(new ResponseResolver<OTPBaseResponse>() {
            @Override
            public void success(OTPBaseResponse otpResponse) {

                
                // Each response sets the link, so an earlier request's link is not reused.
                notpLink = otpResponse.getData() != null ? otpResponse.getData().getUrl() : null;
                try {
                    if (notpLink != null) {
                        // The session ID is saved before the link is launched.
                        CommonData.saveSessionId(otpResponse.getData().getSessionId());
                        // Wraps the callback so that success goes through onNotpResult, which
                        // stores and masks the result, while failures go straight to the caller's
                        // callback.
                        HippoWAManager.getInstance().launch(context, notpLink, new NotpUserDetailCallback() {
                            @Override
                            public void onNotpUserDetail(NotpResponse notpResponse) {
                                onNotpResult(notpResponse);
                            }

                            @Override
                            public void onNotpFailure(String message) {
                                notpUserDetailCallback.onNotpFailure(message);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The flag and label are reset 500 ms later on the main looper, so taps in
                    // that window are still ignored. If posting throws, the catch resets them at
                    // once.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    
                    mainHandler.postDelayed(() -> {
                        isApiInProgress = false;
                        setText(getResources().getString(R.string.hippo_wa_login));
                    }, 500);
                } catch (Exception e) {
                    setText(getResources().getString(R.string.hippo_wa_login));
                    isApiInProgress = false;
                }
            }

            @Override
            public void failure(APIError error) {
                // On failure the reset happens at once, then the error message is passed to
                // mUserCallback.
                setText(getResources().getString(R.string.hippo_wa_login));
                isApiInProgress = false;
                
                mUserCallback.onNotpFailure(error.getMessage());
            }
        });
    }


    /**
     * Appends device and app details as "&key=value" pairs, so the input is expected to already
     * hold a query string. appVersionCode and sdkVersion get the same value: getLongVersionCode on
     * API 28 and above, versionCode below that. A null input is returned as is, and a
     * NameNotFoundException returns the input unchanged.
     */
    private String appendRedirectUri(Context currentContext, String s) {
        if (s == null) return s;
        try {
            @SuppressLint("HardwareIds") String android_id = Settings.Secure.getString(currentContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            StringBuffer sb = new StringBuffer(s).append("&deviceId=" + android_id)
                    .append("&package=" + currentContext.getPackageName())
                    .append("&platform=android")
                    .append("&osVersion=" + String.valueOf(Build.VERSION.SDK_INT))
                    .append("&manufacturer=" + Build.MANUFACTURER)
                    .append("&appVersionName=" + currentContext.getPackageManager().getPackageInfo(currentContext.getPackageName(), 0).versionName);

            PackageInfo packageInfo = currentContext.getPackageManager().getPackageInfo(currentContext.getPackageName(), 0);
            String version;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                version = String.valueOf(packageInfo.getLongVersionCode());
            } else {
                version = String.valueOf(packageInfo.versionCode);
            }
            sb.append("&appVersionCode=" + version)
                    .append("&sdkVersion=" + version);
            return sb.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return s;
    }


    /**
     * Keeps the first three and the last two characters and masks the rest, keeping the length.
     * For example, "9876543210" has length 10, so indices 3 to 8 become 5 asterisks, giving
     * "987*****10". The caller ensures the input is non-null.
     */
    private String convertMiddleCharsToAsterisks(String inputString) {
        int length = inputString.length();
        if (length <= 5) {
            return inputString; // Five characters or fewer, nothing to convert
        }

        int start = 3;
        int end = length - 2;

        StringBuilder asterisks = new StringBuilder();
        // The count, length minus 5, equals end minus start, so replace swaps those characters one
        // for one.
        for (int i = 0; i < length - 5; i++) {
            asterisks.append("*");
        }

        StringBuilder result = new StringBuilder(inputString);
        result.replace(start, end, asterisks.toString());

        return result.toString();
    }
}
