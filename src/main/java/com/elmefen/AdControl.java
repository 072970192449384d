package com.elmefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.iab.omid.library.davinci11.adsession.AdEvents;
import com.iab.omid.library.davinci11.adsession.AdSession;
import com.iab.omid.library.davinci11.adsession.AdSessionConfiguration;
import com.iab.omid.library.davinci11.adsession.AdSessionContext;
import com.iab.omid.library.davinci11.adsession.Partner;
import com.elmefen.mraid.MRAIDInterstitial;
import com.elmefen.rewardedvideo.vast.VASTPlayer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class AdControl extends RelativeLayout implements SurfaceHolder.Callback {
    public static boolean MEDIATED_SMART_BANNER = false;

    static boolean PREPARED = false;
    private VASTPlayer vastPlayer;
    private static boolean BANNERSIZE_OBEY_ADJXML;
    private String adjxmlFile = "";
    private boolean mraidInterstitialShown = false;
    // impressionTrackerFired makes the view tracker and OMSDK impression fire at most once.
    // interstitialIsReady gates showAd.
    private boolean impressionTrackerFired = false, interstitialIsReady = false, interstitialIsMRAID = false;
    public static Partner partner;
    private WebView webview;
    String adRequestNanoTime;
    // This map is keyed by request nano time and shared across all instances. The impression
    // threads wait on it for their own request's session.
    public static HashMap<String, AdSession> nanoTimeadSessionMap;
    public static boolean enableOMSDK;
    public static AdSessionContext adsessionContext;
    public static AdSessionConfiguration adSessionConfiguration;
    private static CommonXMLHandler.AdRoot.Banner.ContentType bannerType;
    public static String OMID_JS_SERVICE_CONTENT = "", OMID_JS_VERIFICATIONSCRIPT = "";

    private MRAIDInterstitial mraidInterstitial;
    private Context context;
    private Handler handler = new Handler();
    private int bannerID = 0;
    private String SID = "";

    private int orientation;
    private boolean appPausedState = false;
    private Display display;

    private int THRESHOLD = 15;
    private float bannerRatio = 0.15f;

    private int adWidth = 0, adHeight = 0;
    public int CustomWidth = 0;
    private boolean adControl1SecondViewed = false, adControl5SecondsViewed = false, adControl15SecondsViewed = false, adControl30SecondsViewed = false, running = false, globalTimerRunning = false,
            stopwatchIsRunning = false, recordedStopPosition = false;
    private long timeWhenStopped = 0, intervalOnPause = 0, globalIntervalOnPause = 0, mLastStopTime = 0, mGlobalLastStopTime = 0;
    private long elapsedMillis = 0;

    Chronometer stopwatch, globalTimeTracker;

    View clickLayer;
    FrameLayout videoSurfaceFrameLayoutContainer;
    MediaPlayer player;
    boolean paused = true, globalTimerPaused = true, threeSecondTrackerFired = false, completion25Fired = false,
            completion50Fired = false, completion75Fired = false, completion100Fired = false;
    private double currentPlayerTime = .0;
    private double totalVideoDuration = .0;
    private boolean loadingIsGone = false;
    private boolean replayAlreadyClicked = false;
    int stopPosition = 0;
    String seeMoreURL = "";
    String videoLink = "";

    private boolean comscoreSDKFlag;
    private AdMobDFPClickListener adMobDFPClickListener;
    // Static, so these flags are shared by every AdControl in the process.
    public static AtomicBoolean rebootPlayer = new AtomicBoolean(false);
    public static AtomicBoolean runIntersectChecker = new AtomicBoolean(true);
    private OnPreCacheCompletedListener onPreCacheCompletedListener;
    private OnPreCacheFailedListener onPreCacheFailedListener;
    private Bundle userAttributes;
    private static boolean MRAID_EXPAND_ENABLED = true;  // make MRAID expand buttons to function or not
    private Commons.Language language;
    private boolean mFullScreen = true;
    RelativeLayout relativeLayoutProgressSpinnerOverlay;
    RelativeLayout relativeLayoutReplayOverlay;
    ImageView replayOverlayImageView;
    String trimmedActivityTracker;
    private CommonXMLHandler.AdRoot adRootAdItem;
    private CommonXMLHandler.AdRoot crazyAdItem;
    private FullScreenBrowser crazyAdBrowser = null;
    private int measuredWidth = 0;

    public interface OnDialogCreateListener {
        void onDialogCreate(Dialog dialog);
    }

    Timer mraidBannerVisibilityDetector, pixelsBannerViewabilityDetector;

    public AdControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, null, true);
    }

    public AdControl(Context context, AttributeSet attrs, int defStyle, Config.Language language) {
        super(context, attrs, defStyle);
        init(context, attrs, language, true);
    }

    public interface OnPMRewardedVideoListener {
        void rewardedVideoReady();

        void rewardedVideoClick();

        void rewardedVideoError(String error);

        void rewardedVideoComplete();

        void rewardedVideoDismiss();
    }

    public interface OnPMAdListener {
        void onFeedCompleted();

        void onAdLoadCompleted();

        void onFailedToLoad(Exception e);

        void onBrowserClosed();
    }

    public interface OnPreCacheCompletedListener {
        void OnPreCacheCompleted();
    }

    public interface OnPreCacheFailedListener {
        void OnPreCacheFailed(Exception e);
    }

    public interface AdMobDFPClickListener {
        void onClick();
    }

    // google mediator click listener
    public void setAdMobDFPClickListener(AdMobDFPClickListener adMobDFPClickListener) {
        this.adMobDFPClickListener = adMobDFPClickListener;
    }

    // Throws NullPointerException unless setAdMobDFPClickListener was called with a non-null
    // listener first.
    public void onAdMobDFPClick() {
        adMobDFPClickListener.onClick();
    }

    // onPMRewardedVideo Listener
    public void setOnPMRewardedVideoListener(OnPMRewardedVideoListener onPMRewardedVideoListener) {
        this.onPMRewardedVideoListener = onPMRewardedVideoListener;
    }

    //  onPMAdListener holder
    public void setOnPMAdListener(OnPMAdListener onPMAdListener) {
        this.onPMAdListener = onPMAdListener;
    }

    // These forwarders call onPMAdListener directly, so setOnPMAdListener must be called before
    // any of them can fire.
    public void OnAdLoadCompleted() {
        onPMAdListener.onAdLoadCompleted();
    }

    public void OnAdapterFeedCompleted() {
        onPMAdListener.onFeedCompleted();
    }

    public void OnBrowserCloseListener() {
        onPMAdListener.onBrowserClosed();
    }

    public void OnFailedToLoadListener(Exception e) {
        onPMAdListener.onFailedToLoad(e);
    }
    // onPMAd listener ends

    View.OnClickListener sharedOnClickListener;
    private Timer autoDismissScheduler;
    private Executor singleTp;

    private boolean adCallWasBlocked = false;

    private AdControl.OnPMRewardedVideoListener onPMRewardedVideoListener;
    private AdControl.OnPMAdListener onPMAdListener;

    private AdControl.OnDialogCreateListener onDialogCreateListener;

    public AdControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, null, true);
    }

    public AdControl(Context pContext, boolean enableOMSDKFlag) {
        super(pContext, null);
        init(pContext, null, null, enableOMSDKFlag);
    }

    public void initDebug(final TextView debugView, final EditText mToolbarURL) {
        Config.initDebug(debugView, mToolbarURL, handler);
    }

    // this(context, null) already runs init, so init is called a second time here with the same
    // arguments.
    public AdControl(Context context) {
        this(context, null);
        init(context, null, null, true);
    }

    public void destroyAd() {
        Config.LogDebug("AdControl", "destroyAd");
        this.setVisibility(View.GONE);

        try {
            removeAllViews();
        } catch (Exception e) {
            Config.LogDebug("AdControl", "remove view: " + e);
        }

        // still got the webview
        if (webview != null) {
            addView(webview);
        }

        try {
            dismissAllDialogs();
        } catch (Exception e) {
            Config.LogDebug("AdControl", "dismiss dialogs: " + e);
        }

        adControl1SecondViewed = false;
        adControl5SecondsViewed = false;
        adControl15SecondsViewed = false;
        adControl30SecondsViewed = false;

        // Both timers are cancelled without null checks, so they must already have been created
        // before destroy runs.
        mraidBannerVisibilityDetector.cancel();
        pixelsBannerViewabilityDetector.cancel();

        try {
            autoDismissScheduler.cancel();
        } catch (Exception ignored) {
        }

        // This records a per-request "destroy" flag in a preferences file named after
        // adRequestNanoTime. destroyAdInternalIgnoreMRAID does the same teardown but does not
        // write this flag.
        context.getSharedPreferences("destroy" + adRequestNanoTime, Context.MODE_PRIVATE).edit().putBoolean("destroy", true).apply();

        CustomBuilder.isShown.set(false);
        ClassicBrowser.isShown.set(false);
        FullScreenBrowser.isShown.set(false);
    }

    private void destroyAdInternalIgnoreMRAID() {
        Config.LogDebug("AdControl", "destroyAdInternal");

        this.setVisibility(View.GONE);

        try {
            removeAllViews();
        } catch (Exception e) {
            Config.LogDebug("AdControl", "remove view: " + e);
        }

        if (webview != null) {
            addView(webview);
        }

        try {
            dismissAllDialogs();
        } catch (Exception e) {
            Config.LogDebug("AdControl", "dismiss dialogs: " + e);
        }

        adControl1SecondViewed = false;
        adControl5SecondsViewed = false;
        adControl15SecondsViewed = false;
        adControl30SecondsViewed = false;

        mraidBannerVisibilityDetector.cancel();
        pixelsBannerViewabilityDetector.cancel();

        try {
            autoDismissScheduler.cancel();
        } catch (Exception ignored) {
        }

        CustomBuilder.isShown.set(false);
        ClassicBrowser.isShown.set(false);
        FullScreenBrowser.isShown.set(false);
    }

    // Shows an interstitial prepared earlier. interstitialIsReady is cleared first, so a second
    // call before the next load falls through to the final else branch and does nothing. The
    // view-time flags are reset so each showing counts its viewing milestones from zero.
    public void showAd() {
        Config.LogDebug("AdControl", "Received instruction showAd.");

        if (interstitialIsReady) {
            interstitialIsReady = false;
            adControl1SecondViewed = false;
            adControl5SecondsViewed = false;
            adControl15SecondsViewed = false;
            adControl30SecondsViewed = false;

            if (interstitialIsMRAID) {
                Log.d("AdControl", "blocked?: " + adCallWasBlocked);
                if (!adCallWasBlocked) {
                    adCallWasBlocked = false;
                    mraidInterstitial.showInterstitial();
                    // Must be set after the interstitial is shown, because the viewability timer
                    // below requires it before it counts any tick as viewed.
                    mraidInterstitialShowing = true;

                    stopwatch = new Chronometer(context);
                    mLastStopTime = 0;
                    globalTimeTracker = new Chronometer(context);
                    mGlobalLastStopTime = 0;

                    startGlobalTimer();

                    pixelsBannerViewabilityDetector = new Timer();
                    // Polls every 250 ms, starting at once. The view tracker and OMSDK impression
                    // fire at most once, guarded by impressionTrackerFired. The viewability check
                    // is called on every tick in which the MRAID interstitial is showing and the
                    // per-request "view" preference is set. On any other tick it is paused.
                    pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                        @Override
                        public void run() {
                            try {
                                // The preference file name is the banner id followed by the
                                // request nano time, so each request reads its own "view" flag.
                                SharedPreferences sharedPreferences = context.getSharedPreferences(crazyAdItem.banner.bannerid + adRequestNanoTime, Context.MODE_PRIVATE);
                                boolean viewed = sharedPreferences.getBoolean("view", false);

                                if (mraidInterstitialShowing && viewed) {
                                    // 4: MRAID: fire view tracker
                                    if (!impressionTrackerFired) {
                                        Config.LogDebug("impression", "4 impression hit");
                                        impressionTrackerFired = true;

                                        // Fire default impression tracker
                                        Commons.logAdEvent(crazyAdItem.tracker.view_tracker_url, "View Tracker", getContext());

                                        if (enableOMSDK) {
                                            // wait for the ad session, then register the "impressionOccurred" event on the UI thread
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    while (true) {
                                                        if (nanoTimeadSessionMap.get(adRequestNanoTime) != null) {
                                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        Log.d("omsdk", "READING FINISHED " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + " for ... " + adRequestNanoTime);
                                                                        AdEvents adEvents = AdEvents.createAdEvents(nanoTimeadSessionMap.get(adRequestNanoTime));
                                                                        Config.LogDebug("omsdk", "4 impressionOccurred: " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId());
                                                                        adEvents.impressionOccurred();
                                                                    } catch (IllegalArgumentException | IllegalStateException e) {
                                                                        if (nanoTimeadSessionMap.get(adRequestNanoTime) != null) {
                                                                            Log.d("omsdk", "4 problem with impression " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + ":" + e);
                                                                        } else {
                                                                            Log.d("omsdk", "4 problem with impression " + e);
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                            break;
                                                        }
                                                    }
                                                }
                                            }).start();
                                        }
                                    }

                                    // Fire the viewability tracker
                                    startViewabilityCheck(crazyAdItem.tracker.viewability_tracker_url, 100);
                                } else {
                                    pauseViewabilityCheck();
                                }
                            } catch (Exception e) {
                                Log.d("viewability", "checking viewability: " + e);
                            }
                        }

                    }, 0, 250);
                }
            } else {
                if (crazyAdBrowser != null) {
                    crazyAdBrowser.show();
                    Timer timer;
                    timer = new Timer();
                    // Waits 900 ms after show() before marking the browser as showing the ad and
                    // starting the timers. This runs on the UI thread because Chronometer is a
                    // View.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    crazyAdBrowser.requestShowAd.set(true);

                                    stopwatch = new Chronometer(context);
                                    mLastStopTime = 0;
                                    globalTimeTracker = new Chronometer(context);
                                    mGlobalLastStopTime = 0;

                                    startGlobalTimer();

                                    pixelsBannerViewabilityDetector = new Timer();
                                    pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                                        @Override
                                        public void run() {
                                            try {
                                                // This branch counts a tick as viewed only while the
                                                // browser dialog is showing and the window has not
                                                // gone to the background.
                                                if (crazyAdBrowser.isShowing() && !appIsInBackground) {
                                                    // 5: Normal banner: fire view tracker
                                                    if (!impressionTrackerFired) {
                                                        Config.LogDebug("impression", "5 impression hit");
                                                        impressionTrackerFired = true;

                                                        // Fire default impression tracker
                                                        Commons.logAdEvent(crazyAdItem.tracker.view_tracker_url, "View Tracker", getContext());

                                                        if (enableOMSDK) {
                                                            // wait for the ad session, then register the "impressionOccurred" event on the UI thread
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    while (true) {
                                                                        if (nanoTimeadSessionMap.get(adRequestNanoTime) != null) {
                                                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        Log.d("omsdk", "READING FINISHED " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + " for ... " + adRequestNanoTime);
                                                                                        AdEvents adEvents = AdEvents.createAdEvents(nanoTimeadSessionMap.get(adRequestNanoTime));
                                                                                        Config.LogDebug("omsdk", "5 impressionOccurred: " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId());
                                                                                        adEvents.impressionOccurred();
                                                                                    } catch (IllegalArgumentException | IllegalStateException e) {
                                                                                        if (nanoTimeadSessionMap.get(adRequestNanoTime) != null) {
                                                                                            Log.d("omsdk", "5 problem with impression " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + ":" + e);
                                                                                        } else {
                                                                                            Log.d("omsdk", "5 problem with impression " + e);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            });
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }).start();
                                                        }
                                                    }

                                                    // Fire the viewability tracker
                                                    startViewabilityCheck(crazyAdItem.tracker.viewability_tracker_url, 100);
                                                } else {
                                                    pauseViewabilityCheck();
                                                }
                                            } catch (Exception e) {
                                                Log.d("viewability", "checking viewability: " + e);
                                            }
                                        }
                                    }, 0, 250);
                                }
                            });
                        }
                    }, 900);
                }
            }
        } else {
            // Note: will get this when multi-calling 'showAd'
            Config.LogDebug("AdControl", "Note: Banner not interstitial/not ready/blocked multiple call.");
        }
    }

    boolean appIsInBackground = false;
    boolean mraidInterstitialShowing = false;

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        Config.LogDebug("AdControl", "onWindowVisibilityChanged");
        super.onWindowVisibilityChanged(visibility);

        if (visibility == View.VISIBLE) {
            appPausedState = false;
            appIsInBackground = false;
            // Display.getOrientation is compared against the value stored per SID. The log treats
            // 1 as portrait and anything else as landscape.
            int currentOrientation = display.getOrientation();
            try {
                // If the current orientation differs from the one stored for this SID, the new
                // value is stored and the ad is torn down. On an unchanged orientation, only an
                // open media dialog is dismissed.
                if (currentOrientation != Commons.getOrientationBySID(SID)) {
                    Config.LogDebug("AdControl", "Orientation change to " + (currentOrientation == 1 ? "Portrait" : "Landscape"));
                    Commons.setOrientationBySID(SID, currentOrientation);
                    destroyAdInternalIgnoreMRAID();
                } else if (MediaPlayerDialog.mediaDialog != null) {
                    MediaPlayerDialog.mediaDialog.dismiss();
                }
            } catch (Exception e) {
                // nothing stored for this SID yet
                Commons.setOrientationBySID(SID, display.getOrientation());
                Commons.setOpenedDialogsBySID(SID, new ArrayList<Dialog>());
                if (MediaPlayerDialog.mediaDialog != null) {
                    MediaPlayerDialog.mediaDialog.dismiss();
                }
            }
        } else if (visibility == View.GONE) {
            appPausedState = true;
            appIsInBackground = true;
        }
    }

    private void dismissAllDialogs() {
        // Works on the dialog list stored for this SID, which other instances sharing the SID also
        // use.
        ArrayList<Dialog> openedDialogs = Commons.getOpenedDialogsBySID(SID);
        // Index 0 is removed even when dismiss throws, so the loop always shrinks the list and
        // ends with it empty.
        while (openedDialogs.size() > 0) {
            try {
                openedDialogs.get(0).dismiss();
            } catch (Exception ignored) {
            }
            openedDialogs.remove(0);
        }
    }

    /**
     * Standard banner ad HTML page format
     */
    private final static String STANDARD_BANNER_HTML_FORMAT = "<!DOCTYPE><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta name='viewport' content='width=device-width' /><script>" +
            "var _scale = %f/window.devicePixelRatio;" +
            "_scale = Math.ceil(_scale*100)/100;" +
            "document.querySelector('meta[name=\"viewport\"]').content = \"width=device-width, initial-scale=\"+_scale+\", maximum-scale=\"+_scale;" +
            "</script></head>" +
            "<body style='text-align: center;margin: 0px;padding: 0px'>%s</body>" +
            "</html>";

    /**
     * Browser ad HTML page format
     */
    public final static String BROSWER_HTML_FORMAT = "<!DOCTYPE><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv='X-UA-Compatible' content='chrome=1'><meta name='viewport' content='width=device-width' /><script>" +
            "var _scale = %f/window.devicePixelRatio;" +
            "_scale = Math.ceil(_scale*100)/100;" +
            "document.querySelector('meta[name=\"viewport\"]').content = \"width=device-width, initial-scale=\"+_scale+\", maximum-scale=\"+_scale;" +
            "</script></head>" +
            "<body style='text-align: center;margin: 0px;padding: 0px'>%s</body>" +
            "</html>";

    private void initWebView() {
        // The previous WebView is removed first, so at most one created by this method stays
        // attached.
        if (webview != null) {
            AdControl.this.removeView(webview);
            webview = null;
        }

        // Remote WebView debugging is switched on only for debuggable builds on API 19 and above.
        if (Build.VERSION.SDK_INT >= 19 && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The WebView is built on the application context rather than the hosting context.
        webview = new WebView(context.getApplicationContext());
        AdControl.this.addView(webview, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        webview.setPadding(0, 0, 0, 0);
        webview.setBackgroundColor(Color.TRANSPARENT);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.setFitsSystemWindows(true);
        if (Build.VERSION.SDK_INT >= 21) {  // Lollipop and above only
            // MIXED_CONTENT_ALWAYS_ALLOW exists only from API 21, hence the guard.
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setDomStorageEnabled(true);
        // A runtime id taken from the hash code, since this view is not inflated from XML.
        webview.setId(webview.hashCode());

        if (Build.VERSION.SDK_INT >= 7) {
            webview.getSettings().setLoadWithOverviewMode(true);
        }

        // With LOAD_NO_CACHE, each load fetches content from the network rather than the WebView
        // cache.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setSupportZoom(false);
    }

    // The flag is static, so this changes expand behaviour for every AdControl instance in the
    // process.
    public void allowMraidExpand(boolean isAllowed) {
        MRAID_EXPAND_ENABLED = isAllowed;
    }

    // This sets a static flag shared by all instances. This method only ever sets it to true.
    public void disableFitToWidth() {
        BANNERSIZE_OBEY_ADJXML = true;
    }

    public static boolean getMraidExpandSetting() {
        return MRAID_EXPAND_ENABLED;
    }
}
