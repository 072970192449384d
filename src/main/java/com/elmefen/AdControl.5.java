package com.elmefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.iab.omid.library.davinci11.adsession.AdSession;
import com.iab.omid.library.davinci11.adsession.AdSessionConfiguration;
import com.iab.omid.library.davinci11.adsession.AdSessionContext;
import com.iab.omid.library.davinci11.adsession.Owner;
import com.iab.omid.library.davinci11.adsession.Partner;
import com.elmefen.rewardedvideo.vast.VASTPlayer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.Executor;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class AdControl extends RelativeLayout implements SurfaceHolder.Callback
{
    private Context context;
    private String SID = "";
    private Handler handler = new Handler();
    private int adWidth = 0;
    private int adHeight = 0;
    // Width in pixels. 0 means the default width is used.
    public int CustomWidth = 0;
    // Height-to-width ratio of the banner. It is replaced on each standard banner load.
    private float bannerRatio = 0.15f;
    private WebView webview;
    private boolean adControl1SecondViewed = false;
    private boolean adControl5SecondsViewed = false;
    private boolean adControl15SecondsViewed = false;
    private boolean adControl30SecondsViewed = false;
    private int bannerID = 0;
    String adRequestNanoTime;
    private String adjxmlFile = "";
    private Commons.Language language;
    private Display display;
    private Executor singleTp;
    private Timer autoDismissScheduler;
    Timer mraidBannerVisibilityDetector;
    Timer pixelsBannerViewabilityDetector;
    private AdMobDFPClickListener adMobDFPClickListener;
    private OnDialogCreateListener onDialogCreateListener;
    private OnPMAdListener onPMAdListener;
    private OnPMRewardedVideoListener onPMRewardedVideoListener;
    public static boolean enableOMSDK = false;
    public static String OMID_JS_SERVICE_CONTENT = "";
    public static String OMID_JS_VERIFICATIONSCRIPT = "";
    // These OMID fields are static and shared by every AdControl. Each finished page overwrites
    // the context and configuration.
    public static AdSessionConfiguration adSessionConfiguration;
    public static AdSessionContext adsessionContext;
    public static Partner partner;
    // Holds one OMID session per ad request, keyed by adRequestNanoTime. A second put with the
    // same key replaces the earlier session. It is static and is not created here, so it must
    // exist before enableOMSDK is set and a page finishes.
    public static HashMap<String, com.iab.omid.library.davinci11.adsession.AdSession> nanoTimeadSessionMap;

    public interface OnPreCacheCompletedListener
    {
        void OnPreCacheCompleted();
    }

    public interface OnPreCacheFailedListener
    {
        void OnPreCacheFailed(Exception error);
    }

    private OnPreCacheCompletedListener onPreCacheCompletedListener;
    private OnPreCacheFailedListener onPreCacheFailedListener;

    private CommonXMLHandler.AdRoot adRootAdItem;
    private boolean appPausedState = false;
    private boolean mraidInterstitialShown = false;
    private boolean adCallWasBlocked = false;
    View clickLayer;

    // While this is false, the sizing block below only computes bannerRatio.
    private static boolean BANNERSIZE_OBEY_ADJXML = false;

    // Builds the banner WebView for one ad item, adds the click overlay when needed, loads the
    // content, and starts an OMID session when the page finishes.
    private void standardBannerAction(final CommonXMLHandler.AdRoot adItem, final View.OnClickListener onClickListener)
    {
        initWebView();

        // The overlay is added only when the ad does not take its own touch input.
        // user_interaction must not be null.
        if (!adItem.banner.user_interaction.equals("YES"))
        {
            clickLayer = new FrameLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // All four ALIGN rules pin the overlay to the WebView's bounds, so taps reach
            // onClickListener instead of the page. They depend on the id given to the WebView by
            // initWebView.
            params.addRule(ALIGN_LEFT, webview.getId());
            params.addRule(ALIGN_RIGHT, webview.getId());
            params.addRule(ALIGN_TOP, webview.getId());
            params.addRule(ALIGN_BOTTOM, webview.getId());
            clickLayer.setClickable(true);
            clickLayer.setOnClickListener(onClickListener);

            addView(clickLayer, params);
        }


        // This takes the shorter screen side so the value is the same in portrait and landscape,
        // for example 1080 on a 1080×1920 screen.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        int screen_width;
        if (metrics.widthPixels < metrics.heightPixels)
            screen_width = metrics.widthPixels;
        else
            screen_width = metrics.heightPixels;

        try
        {
            float height = (float) adHeight;
            float width = (float) adWidth;
            // bannerRatio is height over width, for example 50 / 320 = 0.15625.
            bannerRatio = height / width;
            if (BANNERSIZE_OBEY_ADJXML)
            {
                if (adHeight == 0 && adWidth == 0)
                {
                    Config.LogDebug("AdControl", "case 4 width: " + adWidth
                            + ". Height: + " + adHeight);
                    measure(MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
                }
                else
                {
                    Config.LogDebug("AdControl", "case 3 width: " + adWidth
                            + ". Height: " + adHeight);
                    Resources r = getResources();
                    // Sizes from the feed are in dp. 320 dp at density 2.0 becomes 640 px, and the
                    // int cast truncates any fraction.
                    int width_pixel = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, adWidth,
                            r.getDisplayMetrics());
                    int height_pixel = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, adHeight,
                            r.getDisplayMetrics());
                    measure(MeasureSpec.makeMeasureSpec(width_pixel, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height_pixel, MeasureSpec.EXACTLY));
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        int webViewWidth=0;
        // CustomWidth is already in pixels (see setCustomWidth). A value of 0 means no custom
        // width was set.
        if (CustomWidth > 0)
        {
            webViewWidth = CustomWidth;
        }

        short layoutWidth = adItem.banner.banner_width;

        // Content types are "image" and "html". Any other value is treated as a URL whose source
        // is fetched and then shown.
        if (adItem.banner.banner_content_type.equals("image"))
        {
            Config.LogDebug("AdControl", "Banner Resource is Image");

            // When AdMob mediation is set up, the image is wrapped in fixed-size markup using
            // adWidth and adHeight.
            if (adMobDFPClickListener != null)
            {
                String htmlForAdMobMediation =
                        "<head><style>*{ -webkit-tap-highlight-color: rgba(0,0,0,0.0);} "
                                + "body { background-color:transparent; margin:0px; padding:0px;}</style>"
                                + "<meta name=\"viewport\" "
                                + "content=\"width=device-width,user-scalable=no,initial-scale=1,maximum-scale=1\">"
                        + "</head><body><div align=\"center\">"
                            + "<img style= width=\"" + adWidth
                            + "\" height=\"" + adHeight
                            + "\" src=\"" + adItem.banner.banner_content_url + "\"/> "
                        + "</body>";

                // widens a fixed 320px viewport to the device width
                String jsForAdMobMediationClickLayer = "<script>"
                                + "var element = document.querySelector(\"meta[name=viewport]\");"
                                + "if (!element) {"
                                + "element = document.createElement(\"meta\");"
                                + "element.setAttribute('name', 'viewport');"
                                + "element.setAttribute('content', 'width=device-width, "
                                + "user-scalable=no,initial-scale=1');"
                                + "document.getElementsByTagName('head')[0].appendChild(element);"
                                + "}"
                                + "else {"
                                + "var width_check = element.content.match('width=320');"
                                + "if (width_check) {"
                                + "    var str = element.content.replace('width=320', 'width=device-width');"
                                + "    element.setAttribute('content', str);"
                                + "    var view_string_test = element.content;"
                                + "}"
                                + "}"
                                + "</script>"
                                + "</div>";

                // The OMID service and verification scripts come before the body, so they run
                // before the ad markup.
                webview.loadDataWithBaseURL(null,
                        "<head><style>*{ -webkit-tap-highlight-color: rgba(0,0,0,0.0);} "
                                + "body { background-color:transparent; margin:0px; padding:0px;}</style>"
                                + "<meta name=\"viewport\" "
                                + "content=\"width=device-width,user-scalable=no,initial-scale=1,maximum-scale=1\">"
                                + "</head><script>" + OMID_JS_SERVICE_CONTENT + "</script><script>" + OMID_JS_VERIFICATIONSCRIPT + "</script>"
                                + "<body><div align=\"center\">" + htmlForAdMobMediation + jsForAdMobMediationClickLayer
                                + jsForAdMobMediationClickLayer,
                        "text/html", "UTF-8", null);

            }
            else
            {
                String htmlImage = "<img style=\"width:100%\" src=\"" + adItem.banner.banner_content_url
                        + "\"/>";
                String html = "<!DOCTYPE><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                        + "<head><meta name='viewport' content='width=device-width' />"
                        + "<script>"
                        + "var _scale = %f/window.devicePixelRatio;"
                        + "_scale = Math.ceil(_scale*100)/100;"
                        + "document.querySelector('meta[name=\"viewport\"]').content = \"width=device-width, initial-scale=\"+_scale+\", maximum-scale=\"+_scale;"
                        + "</script>"
                        + "</head>"
                        + "<body style='text-align: center;margin: 0px;padding: 0px'>"
                        + "%s"
                        + "</body></html>";
                double width = 0d;

                webview.loadDataWithBaseURL(null,
                        "<script>" + OMID_JS_SERVICE_CONTENT + "</script><script>" + OMID_JS_VERIFICATIONSCRIPT + "</script>" + String.format(html,  width, htmlImage), "text/html", "utf8", null);
            }
        }
        else if (adItem.banner.banner_content_type.equals("html"))
        {
            Config.LogDebug("AdControl", "Banner Resource is Html");

            String htmlBoilerPlates = "<script>" + OMID_JS_SERVICE_CONTENT + "</script><script>" + OMID_JS_VERIFICATIONSCRIPT + "</script>"
                    + "<head><style>*{  -webkit-tap-highlight-color: rgba(0,0,0,0.0);} "
                    + "body {  background-color:transparent;  margin:0px;  padding:0px;}</style>"
                    + "<meta name=\"viewport\" "
                    + "content=\"width=device-width,user-scalable=no,initial-scale=1,maximum-scale=1\">"
                    + "</head><body><div align=\"center\">"
                    + adItem.banner.banner_content_url

                    // widens a fixed 320px viewport to the device width
                    + "<script>"
                    + "var element = document.querySelector(\"meta[name=viewport]\");"
                    + "if (!element) {"
                    + "element = document.createElement(\"meta\");"
                    + "element.setAttribute('name', 'viewport');"
                    + "element.setAttribute('content', 'width=device-width, "
                    + "user-scalable=no,initial-scale=1');"
                    + "document.getElementsByTagName('head')[0].appendChild(element);"
                    + "}"
                    + "else {"
                    + "var width_check = element.content.match('width=320');"
                    + "if (width_check) {"
                    + "    var str = element.content.replace('width=320', 'width=device-width');"
                    + "    element.setAttribute('content', str);"
                    + "    var view_string_test = element.content;"
                    + "}"
                    + "}"
                    + "</script>"
                    + "</div>";

            webview.loadDataWithBaseURL(null, htmlBoilerPlates, "text/html", "utf8", null);
        }
        else
        {
            Config.LogDebug("AdControl", "Banner Resource is Link");
            new FetchURLSourceBanner().execute(adItem.banner.banner_content_url);
        }

        webview.setWebViewClient(new CustomWebViewClient(context, language,
                                                            adItem, onDialogCreateListener, adRequestNanoTime)
        {

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // The banner is shown only once its page has finished loading.
                setVisibility(VISIBLE);

                Config.LogDebug("AdControl", "onPageFinished");
                if (enableOMSDK) {
					try {
						// If creation throws, the static adsessionContext keeps its previous
						// value, and createAdSession below uses that value. The same applies to
						// adSessionConfiguration.
						adsessionContext = AdSessionContext.createHtmlAdSessionContext(partner, webview, "");
					}
					catch (IllegalArgumentException iargex)
					{
						Log.d("omsdk", "error adsession context: " + iargex);
					}
					
					// The native layer owns impressions, there is no video events owner, and
					// verification scripts are not isolated.
					Owner ADTYPE = Owner.NATIVE;
					try {
						adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(ADTYPE, null, false);
					}
					catch (IllegalArgumentException iargex)
					{
						Log.d("omsdk", "error adsession config: " + iargex);
					}
					
					// new ad session to measure this impression
					AdSession newSession = AdSession.createAdSession(adSessionConfiguration, adsessionContext);
					Log.d("omsdk", "creating new ad session...." + newSession.getAdSessionId());
					try {
						// The click layer sits exactly over the WebView. Declaring it a friendly
						// obstruction keeps measurement from counting it as hiding the ad.
						newSession.addFriendlyObstruction(clickLayer);
						Log.d("omsdk", "added friendly obstruction.");
					}
					catch (IllegalArgumentException iargex)
					{
						Log.d("omsdk", "problem adding friendly obstruction.");
					}
							
							
					try {
						// The ad view is registered before start() so the session measures this
						// WebView from its first event.
						newSession.registerAdView(webview);
					}
					catch (IllegalArgumentException iargex)
					{
						Log.d("omsdk", "error adcontrol registration: " + iargex);
					}
					newSession.start();


					Log.d("omsdk", "AdControl putting (" + adRequestNanoTime + ", " + newSession.getAdSessionId() + " into hashmap.");
					// Later events for this request find their session through the request's nano
					// time key.
					nanoTimeadSessionMap.put(adRequestNanoTime, newSession);
                }

                try
                {
                    // Exceptions from the app's listener are caught so they cannot escape the
                    // WebView callback.
                    if (onPMAdListener != null)
                        onPMAdListener.onAdLoadCompleted();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });

    }

    public void log(String TAG, String message)
    {
        Config.LogDebug(TAG, message);
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public int getAdWidth()
    {
        return adWidth;
    }

    public int getAdHeight()
    {
        return adHeight;
    }

    public void setCustomWidth(int width)
    {
        // This converts dp to pixels despite the local's name. 320 at density 3.0 gives 960, and
        // the result is truncated. It needs context to be set first.
        int dip = (int) (width * context.getResources().getDisplayMetrics().density);
        CustomWidth = dip;
    }

    public void setOnPreCacheCompletedListener(OnPreCacheCompletedListener onPreCacheCompletedListener)
    {
        this.onPreCacheCompletedListener = onPreCacheCompletedListener;
    }

    public void setOnPreCacheFailedListener(OnPreCacheFailedListener onPreCacheFailedListener)
    {
        this.onPreCacheFailedListener = onPreCacheFailedListener;
    }

    public void setSID(String SID, double latitude, double longitude)
    {
        Config.LogDebug("AdControl", "set SID with GPS, latitude:" + latitude + " longitude:" + longitude);
        // The location is stored globally as "latitude,longitude", for example "22.3,114.1", so it
        // applies to later requests from every control.
        Commons.gpsLocation = latitude + ","
                + longitude;
        setSID(SID);
    }

    public void setSID(String SID, boolean onResumeAd)
    {
        Config.LogDebug("AdControl", "onResumeAd: " + onResumeAd);
        // This skips exactly one resume-driven request after an MRAID interstitial was shown and
        // the app was paused. Both flags are cleared here, so the next resume call loads normally,
        // and adCallWasBlocked records that the skip happened.
        if (onResumeAd)
        {
            // mraid interstitial shown, then onPause and onResume
            // -> block the ad call.
            if (mraidInterstitialShown && appPausedState)
            {
                Config.LogDebug("AdControl", "block due to onResume.");
                adCallWasBlocked = true;
                mraidInterstitialShown = false;
                appPausedState = false;
                return;
            }
            else
            {
                adCallWasBlocked = false;
            }

            Config.LogDebug("AdControl", "1) call permitted.");
            setSID(SID);
        }
        else
        {
            Config.LogDebug("AdControl", "2) call permitted.");
            setSID(SID);
        }
    }

    private VASTPlayer vastPlayer;
    // Creates a new VASTPlayer for each call and starts loading the URL. Results reach
    // onPMRewardedVideoListener, which may be null.
    private void playRewardedVideo(String url, CommonXMLHandler.AdRoot adItem)
    {
        vastPlayer = new VASTPlayer(context, new VASTPlayer.VASTPlayerListener() {
            @Override
            public void vastReady() {
                if (onPMRewardedVideoListener != null)
                    onPMRewardedVideoListener.rewardedVideoReady();

                // Playback starts as soon as the VAST ad is ready.
                vastPlayer.play();

                // Marks the video as viewed in preferences named from the banner id plus the
                // request's nano time.
                SharedPreferences prevPos = context.getSharedPreferences(adItem.banner.bannerid + adRequestNanoTime, Context.MODE_PRIVATE);
                prevPos.edit().putBoolean("view", true).apply();
            }

            @Override
            public void vastError(int errorCode) {
                // Codes 0 to 6 each map to a message. Any other code produces no callback.
                if (errorCode == 0)
                {
                    if (onPMRewardedVideoListener != null)
                        onPMRewardedVideoListener.rewardedVideoError("Error: Unknown.");
                }
                else if (errorCode == 1)
                {
                    if (onPMRewardedVideoListener != null)
                        onPMRewardedVideoListener.rewardedVideoError("Error: No Network.");
                }
                else if (errorCode == 2)
                {
                    if (onPMRewardedVideoListener != null)
                        onPMRewardedVideoListener.rewardedVideoError("Error: XML open/read.");
                }
                else if (errorCode == 3)
                {
                    if (onPMRewardedVideoListener != null)
                        onPMRewardedVideoListener.rewardedVideoError("Error: XML parse.");
                }
                else if (errorCode == 4)
                {
                    if (onPMRewardedVideoListener != null)
                        onPMRewardedVideoListener.rewardedVideoError("Error: XML schema validation.");
                }
                else if (errorCode == 5)
                {
                    if (onPMRewardedVideoListener != null)
                        onPMRewardedVideoListener.rewardedVideoError("Error: Post validation.");
                }
                else if (errorCode == 6)
                {
                    if (onPMRewardedVideoListener != null)
                        onPMRewardedVideoListener.rewardedVideoError("Error: Exceeded wrapper limit.");
                }
            }

            @Override
            public void vastClick() {
                if (onPMRewardedVideoListener != null)
                    onPMRewardedVideoListener.rewardedVideoClick();
            }

            @Override
            public void vastComplete() {
                if (onPMRewardedVideoListener != null)
                    onPMRewardedVideoListener.rewardedVideoComplete();
            }

            @Override
            public void vastDismiss() {
                if (onPMRewardedVideoListener != null)
                    onPMRewardedVideoListener.rewardedVideoDismiss();
            }
        });

        vastPlayer.loadVideoWithUrl(url);
    }

    // Starts a new ad request for a numeric SID. Earlier timers are stopped, the feed is parsed in
    // the background, and the result is delivered on the handler's thread.
    public void setSID(final String SID)
    {
        // Clears the destroy flag stored under this request's nano time before a new load starts.
        SharedPreferences destroy = context.getSharedPreferences("destroy" + adRequestNanoTime, Context.MODE_PRIVATE);
        destroy.edit().putBoolean("destroy",
                false).apply();
        // The viewability milestones restart for each new request.
        adControl1SecondViewed = false;
        adControl5SecondsViewed = false;
        adControl15SecondsViewed = false;
        adControl30SecondsViewed = false;
        // The catch also absorbs the NullPointerException thrown when a timer was never created.
        try
        {
            pixelsBannerViewabilityDetector.cancel();
            mraidBannerVisibilityDetector.cancel();
            autoDismissScheduler.cancel();
        }
        catch (Exception e)
        {
        }

        // The SID must be one or more ASCII digits. Null, "" and "12a" all fail here. With
        // mediation, the failure is posted to the UI thread, which requires context to be an
        // Activity.
        if (SID == null || !SID.matches("[0-9]+"))
        {
            Config.LogDebug("AdControl", "Error SID:" + SID);
            if (onPMAdListener != null)
            {
                if (adMobDFPClickListener != null)
                {
                    try
                    {
                        ((Activity) context).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    onPMAdListener
                                            .onFailedToLoad(new Exception());
                                }
                            });
                    }
                    catch (Exception e)
                    {
                        Config.LogDebug("AdControl", "mediation onfailedtoload error: " + e);
                    }
                }
                else
                {
                    onPMAdListener.onFailedToLoad(new Exception());
                }
            }
            return;
        }

        // Requests are throttled for 60 seconds after a media login. MediaLoginTimeStamp is in
        // epoch seconds, and 0 means no throttle. With a stamp of 1000, a call at 1030 gives 30 <
        // 60 and is dropped with no listener callback. A call at 1060 clears the stamp and goes
        // ahead.
        if (Config.MediaLoginTimeStamp > 0)
        {
            int now = (int) (System.currentTimeMillis() / 1000L);
            if (now - Config.MediaLoginTimeStamp < 60)
            {
                Config.LogDebug("AdControl", "Media login not expiry yet");
                return;
            }
            else
            {
                Config.MediaLoginTimeStamp = 0;
            }
        }
		
        this.SID = SID;
        Config.LogDebug("AdControl", "SID:" + this.SID);

        // Only the first request for a SID records its orientation and an empty list of opened
        // dialogs. Later requests keep what is stored.
        if (!Commons.containSID(SID))
        {
            int ori = display.getOrientation();
            Commons.setOrientationBySID(SID, ori);
            Commons.setOpenedDialogsBySID(SID,
                    new ArrayList<String>());
        }

        // The feed is fetched on singleTp, off the UI thread. The result comes back through
        // handler, which belongs to the looper of the thread that built this control, so
        // onFeedCompleted runs there.
        singleTp.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {

                        final CommonXMLHandler xmlHandler = new CommonXMLHandler();

                        final AdRootAndAdjxml result = xmlHandler.update(context, SID);

                        try{
                            adjxmlFile = result.getAdjxmlValue();
                            adRootAdItem = ((CommonXMLHandler.AdRoot)result.getAdrootValue());
                        }catch(Exception e){
                            Config.LogDebug("AdControl", "passing result: " + result.getAdrootValue());
                        }

                        // bannerID is 0 whenever the feed gave no ad item.
                        try{
                            bannerID = adRootAdItem.banner.bannerid;
                        } catch (Exception e){
                            bannerID = 0;
                        }

						
                        // A null result is only logged. No listener hears about it.
                        if (result != null)
                            handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try{
                                            Config.LogDebug("AdControl", "passing result: " + result.getAdrootValue());
                                            onFeedCompleted((CommonXMLHandler.AdRoot) result.getAdrootValue());
                                        }
                                        catch(Exception e){
                                            Config.LogDebug("AdControl", "onFeedCompleted Error");
                                            if (onPMAdListener != null)
                                            {
                                                if (adMobDFPClickListener != null)
                                                {
                                                    try
                                                    {
                                                        ((Activity) context).runOnUiThread(new Runnable()
                                                            {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    onPMAdListener
                                                                            .onFailedToLoad(new Exception("Return item is empty"));
                                                                }
                                                            });
                                                    }
                                                    catch (Exception es)
                                                    {
                                                        Config.LogDebug("AdControl", "mediation onfailedtoload error: " + es);
                                                    }
                                                }
                                                else
                                                {
                                                    onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
                                                }
                                            }
                                        }

                                        String b_type = ((CommonXMLHandler.AdRoot)result.getAdrootValue()).banner.getBannerType().toString();
                                        Config.LogDebug("AdControl", "adrootaditem bannertype = " + b_type);
                                        // The banner type enum is stored as its string name on the
                                        // shared ad item.
                                        adRootAdItem.banner.banner_type = b_type;

                                        if (((CommonXMLHandler.AdRoot)result.getAdrootValue()).banner.getBannerType() == CommonXMLHandler.AdRoot.Banner.ContentType.nativevideoad)
                                        {
                                            // Native video ads require API 19 or higher. Below
                                            // that, the load is reported as failed.
                                            if (Build.VERSION.SDK_INT < 19)
                                            {
                                                try
                                                {
                                                    ((Activity) context).runOnUiThread(new Runnable()
                                                        {
                                                            @Override
                                                            public void run() {
                                                                onPMAdListener

                                                                        .onFailedToLoad(new Exception("Video Ad only supported on Android 4.4+"));
                                                            }
                                                        });
                                                }
                                                catch (Exception es)
                                                {
                                                    Config.LogDebug("AdControl", "videoad onfailedtoload error: " + es);
                                                }
                                            }
                                        }
                                    }
                                });
                        else
                            Config.LogDebug("AdControl", "XML Null Result");


                    }
                    catch (Exception e)
                    {
                        // Any exception from the fetch is reported to the listener as an empty
                        // return on the UI thread.
                        Config.LogDebug("AdControl", "SID Can not be set");

                        if (onPMAdListener != null)
                        {
                            if (adMobDFPClickListener != null)
                            {
                                try
                                {
                                    ((Activity) context).runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                onPMAdListener
                                                        .onFailedToLoad(new Exception("Return item is empty"));
                                            }
                                        });
                                }
                                catch (Exception er)
                                {
                                    Config.LogDebug("AdControl", "mediation onfailedtoload error: " + er);
                                }
                            }
                            else
                            {
                                try
                                {
                                    ((Activity) context).runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                onPMAdListener
                                                        .onFailedToLoad(new Exception("Return item is empty"));
                                            }
                                        });
                                }
                                catch (Exception er)
                                {
                                    Config.LogDebug("AdControl", "ERROR_RETURN_ITEM_EMPTY error: " + er);
                                }
                            }
                        }

                    }
                }
            });
    }
}
