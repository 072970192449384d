package com.elmefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.iab.omid.library.davinci11.Omid;
import com.iab.omid.library.davinci11.adsession.AdEvents;
import com.iab.omid.library.davinci11.adsession.AdSession;
import com.iab.omid.library.davinci11.adsession.AdSessionConfiguration;
import com.iab.omid.library.davinci11.adsession.AdSessionContext;
import com.iab.omid.library.davinci11.adsession.Owner;
import com.iab.omid.library.davinci11.adsession.Partner;
import com.elmefen.CommonXMLHandler.AdRoot.Banner.ContentType;
import com.elmefen.mraid.MRAIDBanner;
import com.elmefen.mraid.MRAIDBannerListener;
import com.elmefen.mraid.MRAIDInterstitial;
import com.elmefen.mraid.MRAIDInterstitialListener;
import com.elmefen.rewardedvideo.vast.VASTPlayer;
import com.elmefen.socialmedia.SocialMediaUtil;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * <h1>Pixel Media Ad library</h1> The library provides functions for displaying various type of banner
 */
@SuppressWarnings("CanBeFinal")
@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class AdControl extends RelativeLayout implements SurfaceHolder.Callback {
    // Read only in onMeasure under mediation. When true, an MRAID banner gets FrameLayout params
    // of full width and adHeight dp instead of an exact re-measure, and a non-MRAID banner keeps
    // the default measurement. It is static, so it applies to every AdControl at once.
    public static boolean MEDIATED_SMART_BANNER = false;

    // Static flag. The MediaPlayer's onPrepared callback sets it, and surfaceDestroyed and
    // handleVideoResume clear it. periodicPlayerCheck only seeks, starts or pauses the player
    // while it is true, and onCompletion only shows the replay overlay while it is true. Because
    // it is static, one control's surface teardown clears it for all controls.
    static boolean PREPARED = false;
    // Created afresh by each rewarded-video load; its vastReady callback starts playback.
    private VASTPlayer vastPlayer;
    // Static sizing switch. init resets it to false and disableFitToWidth sets it to true, so that
    // call must come after construction. False with no mediation listener makes onMeasure derive
    // the height from width times bannerRatio. True makes standardBannerAction measure exactly to
    // the ad's dp size.
    private static boolean BANNERSIZE_OBEY_ADJXML = false;
    // Raw ad XML text kept from the last request, which fireThirdPartyTrackers scans with a regex.
    // An empty value means no third-party trackers are fired.
    private String adjxmlFile = "";
    // Set by the MRAID interstitial's onInterstitialShown. setSID(String, boolean) uses it
    // together with appPausedState to drop one ad call after the app comes back, then clears it.
    private boolean mraidInterstitialShown = false;
    // impressionTrackerFired limits the view tracker to once per load and is cleared in
    // onFeedCompleted before each switch. interstitialIsReady is set when either interstitial path
    // finishes loading and is consumed by showAd, so a second showAd does nothing.
    // interstitialIsMRAID picks which path showAd takes.
    private boolean impressionTrackerFired = false, interstitialIsReady = false, interstitialIsMRAID = false;
    // Static OMID partner built in initializeOMSDK. It stays null if creation fails, and every
    // HTML session context made in onPageFinished is built from it.
    public static Partner partner =null;
    // Standard-banner WebView, replaced by initWebView on each standard load. destroyAd adds it
    // back after removing all children, so the same instance stays attached while the control is
    // hidden.
    private WebView webview;
    // Decimal string of the absolute nanoTime, taken once in init, such as "5321000000". It is the
    // key for this control's OMID session and part of the SharedPreferences names "destroy"+key
    // and bannerid+key, and it is passed to the browsers and MRAID classes. Only init sets it, so
    // every load on one control shares it.
    String adRequestNanoTime;
    // Shared by every AdControl and keyed by the request's nano-time string. A null value means
    // the session is not registered yet or has already been finished. The impression threads wait
    // in both cases.
    // Holds one OMID session per ad request, keyed by adRequestNanoTime. A second put with the
    // same key replaces the earlier session. It is static and is created by the first init, which
    // keeps it for later controls.
    public static HashMap<String, AdSession> nanoTimeadSessionMap;
    // Static OMSDK switch written by every init, from the omsdk XML attribute (default true) or
    // the constructor flag. The most recently constructed control therefore decides for all of
    // them. It gates session creation in onPageFinished and every impression thread.
    public static boolean enableOMSDK = false;
    // Static and overwritten by each onPageFinished. If a create call throws, the previous load's
    // object stays in place and is used for the new session.
    public static AdSessionContext adsessionContext;
    public static AdSessionConfiguration adSessionConfiguration;
    // Static and written by onFeedCompleted. getBannerType reports it, so it reflects the latest
    // feed of any control.
    private static CommonXMLHandler.AdRoot.Banner.ContentType bannerType;
    // Prepended inside script tags to every HTML payload this class loads. init blanks both when
    // OMSDK is off. Otherwise the service script is filled only when the asynchronous fetch in
    // initializeOMSDK succeeds. This class never assigns the verification script anything but an
    // empty string.
    public static String OMID_JS_SERVICE_CONTENT = "", OMID_JS_VERIFICATIONSCRIPT = "";

    // Built by the MRAID branch of the crazyad case; showAd calls showInterstitial on it.
    private MRAIDInterstitial mraidInterstitial;
    // Cast to Activity throughout (runOnUiThread, window metrics, location lookup), so it must be
    // an Activity. setContext can replace it.
    private Context context;
    // Bound to the looper of the thread that constructed the control. setSID posts each fetched
    // result through it, so onFeedCompleted runs there and not on the executor thread.
    private Handler handler = new Handler();
    // Banner id of the last fetched result, or 0 when there is none. It names the
    // "pixels.mediaplayer" preference file for inline video, and surfaceCreated keeps polling
    // until it becomes non-zero.
    private int bannerID = 0;
    // Last SID accepted by setSID. It keys the per-SID orientation and open-dialog lists in
    // Commons.
    private String SID = "";

    private int orientation;
    // True after the window went GONE and false once it is VISIBLE again. Together with
    // mraidInterstitialShown it blocks the ad call that follows a resume.
    private boolean appPausedState = false;
    // Default display captured in init. Its orientation is compared with the value saved per SID
    // to detect rotation.
    private Display display;

    // Tolerance in degrees for isLandscape and isPortrait. With 15, landscape is 75 to 105 and
    // portrait is 345 to 360 or 0 to 15.
    private int THRESHOLD = 15;
    // Height over width of the ad, used by onMeasure to size a fit-to-width banner. The default
    // 0.15 applies until standardBannerAction recomputes it. A 320 by 50 ad gives 0.15625, so a
    // measured width of 1080 px becomes a height of 168 px after truncation.
    private float bannerRatio = 0.15f;

    // Ad size in dp from the banner feed. Both being 0 means the feed gave no size, and the sizing
    // code falls back.
    private int adWidth = 0, adHeight = 0;
    // Width in pixels set through setCustomWidth; 0 means unset. When positive it replaces the
    // display width in interstitial scaling and serves as the webview width in the standard
    // image-banner scale.
    public int CustomWidth = 0;
    // The four ...Viewed flags make each viewability milestone fire once; destroyAd, setSID and
    // showAd clear them. running and paused mirror whether the stopwatch is counting.
    // globalTimerRunning keeps startGlobalTimer from restarting the global clock.
    private boolean adControl1SecondViewed = false, adControl5SecondsViewed = false, adControl15SecondsViewed = false, adControl30SecondsViewed = false, running = false, globalTimerRunning = false,
            stopwatchIsRunning = false, recordedStopPosition = false;
    // intervalOnPause holds the last hidden span added to the stopwatch base. mLastStopTime is the
    // elapsedRealtime of the last pause, with 0 meaning never paused. mGlobalLastStopTime plays
    // the same role for the global clock.
    private long timeWhenStopped = 0, intervalOnPause = 0, globalIntervalOnPause = 0, mLastStopTime = 0, mGlobalLastStopTime = 0;
    // Milliseconds the ad has been counted as viewable, recomputed on each startViewabilityCheck
    // tick.
    private long elapsedMillis = 0;

    // Chronometers used only as clocks through their base values; they are never added to the
    // layout. stopwatch counts viewable time and leaves out paused spans. globalTimeTracker counts
    // from load start and supplies the vatt value. Each load creates new ones.
    Chronometer stopwatch, globalTimeTracker;

    // Transparent clickable layer laid over the webview when the banner does not allow user
    // interaction, so taps reach the SDK click handler instead of the page.
    View clickLayer;
    // Holds the video SurfaceView and its spinner and replay overlays. periodicPlayerCheck
    // measures how much of it is visible.
    FrameLayout videoSurfaceFrameLayoutContainer;
    // Created in initMediaPlayer and released in surfaceDestroyed. It is null until the first
    // surface exists.
    MediaPlayer player = null;
    // paused starts true so the first pauseViewabilityCheck call does nothing before any counting.
    // The completion and three-second flags make each video tracker fire once. surfaceDestroyed
    // saves them and surfaceCreated reloads them, so a recreated surface does not fire them a
    // second time.
    boolean paused = true, globalTimerPaused = true, threeSecondTrackerFired = false, completion25Fired = false,
            completion50Fired = false, completion75Fired = false, completion100Fired = false;
    // Whole seconds of playback passed to the full-screen browser. The integer division in
    // setFullScreen drops the fraction, so 12345 ms becomes 12.0.
    private double currentPlayerTime = .0;
    private double totalVideoDuration = .0;
    // Set once the loading spinner is hidden, which trackerFireHandler does when playback first
    // moves. setFullScreen does nothing before that.
    private boolean loadingIsGone = false;
    private boolean replayAlreadyClicked = false;
    // Playback position in ms, restored from preferences in surfaceCreated. While it is non-zero,
    // periodicPlayerCheck seeks to it each tick. It returns to 0 once the player is seen playing.
    int stopPosition = 0;
    // Empty until the native video feed supplies them. initMediaPlayer retries every second while
    // videoLink is empty, and setFullScreen needs both to be set.
    String seeMoreURL = "";
    String videoLink = "";

    private boolean comscoreSDKFlag;
    // Non-null when the control runs under mediation. Besides receiving clicks, it switches
    // onMeasure to the exact-size branches and makes failure callbacks go through runOnUiThread.
    private AdMobDFPClickListener adMobDFPClickListener;
    // Static guard. After a player error triggers a rebuild, it stays true for 2 seconds, so
    // further errors in that window do not rebuild again.
    public static AtomicBoolean rebootPlayer = new AtomicBoolean(false);
    // Static switch for the two one-second video timers: when it is false, each cancels itself on
    // its next tick. setupMediaControlLayout and handleVideoResume set it true, and
    // handleVideoCleanup sets it false. It affects every control.
    public static AtomicBoolean runIntersectChecker = new AtomicBoolean(true);
    private OnPreCacheCompletedListener onPreCacheCompletedListener;
    private OnPreCacheFailedListener onPreCacheFailedListener;
    // Passed to CommonXMLHandler.update on every request, so set it before setSID for it to apply.
    private Bundle userAttributes;
    // Static. init resets it to true through allowMraidExpand, so a new control undoes an earlier
    // false for all controls. getMraidExpandSetting exposes it.
    private static boolean MRAID_EXPAND_ENABLED = true;  // make MRAID expand buttons to function or not
    @SuppressWarnings("unused")
    private Commons.Language language;
    // True from construction and never changed in this class, so isFullScreen always returns
    // false.
    private boolean mFullScreen = true;
    // Spinner overlay that covers the video until playback starts; trackerFireHandler hides it.
    RelativeLayout relativeLayoutProgressSpinnerOverlay = null;
    // Replay overlay, hidden until playback completes; a tap on it calls replayVideo.
    // periodicPlayerCheck also uses its visibility as the signal to keep the video paused.
    RelativeLayout relativeLayoutReplayOverlay = null;
    ImageView replayOverlayImageView = null;
    // Base activity-tracker URL of the native video ad. Each video event appends a code, a slash
    // and the local time as yyyyMMddHHmmss. The codes are 1 for replay, 2 for three seconds, 3 for
    // full screen, and 4 to 7 for 25, 50, 75 and 100 percent.
    @SuppressLint("SimpleDateFormat")
    String trimmedActivityTracker;
    // Latest fetched ad, written on the executor thread and read by onMeasure and the video code
    // on the UI thread. It is null before the first result, and onMeasure's catch absorbs the
    // resulting exception.
    private CommonXMLHandler.AdRoot adRootAdItem;
    // Interstitial item kept for showAd, whose timers read its trackers and banner id.
    private CommonXMLHandler.AdRoot crazyAdItem;
    // Non-MRAID interstitial browser, loaded and hidden in onFeedCompleted and shown by showAd.
    private FullScreenBrowser crazyAdBrowser = null;
    // First positive measured width, cached so later passes keep the same width when deriving the
    // banner height. This class never resets it.
    private int measuredWidth = 0;

    // init supplies an implementation that appends each new dialog to the open-dialog list of the
    // current SID; dismissAllDialogs later empties that list.
    public interface OnDialogCreateListener {
        void onDialogCreate(Dialog dialog);
    }

    // A cancelled java.util.Timer cannot take new tasks, so every restart cancels the old timer
    // and assigns a new Timer before scheduling. mraidBannerVisibilityDetector writes the view
    // flag for MRAID banners. pixelsBannerViewabilityDetector drives impressions and view time.
    Timer mraidBannerVisibilityDetector, pixelsBannerViewabilityDetector;

    // Constructor used when inflating from XML. OMSDK stays on unless the omsdk attribute says
    // false.
    public AdControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, null, true);
    }

    // The language argument is used only when the XML attributes name no language.
    public AdControl(Context context, AttributeSet attrs, int defStyle, Config.Language language) {
        super(context, attrs, defStyle);
        init(context, attrs, language, true);
    }

    // Callbacks raised by playRewardedVideo from VAST player events. rewardedVideoError receives a
    // message chosen by error code.
    public interface OnPMRewardedVideoListener {
        void rewardedVideoReady();

        void rewardedVideoClick();

        void rewardedVideoError(String error);

        void rewardedVideoComplete();

        void rewardedVideoDismiss();
    }

	// Failure callbacks are posted through runOnUiThread when a mediation click listener is set,
	// and are called directly otherwise.
	public interface OnPMAdListener {
		
		/*
		 * Fires when ad server and media successfully returns the requested ad.
		 */
		public void onFeedCompleted();
		
		/*
		 * Fires when ad feed and media failed to load ad.
		 */
		public void onFailedToLoad(Exception ex);
		
		/*
		 * Fires when ad browser is closed and killed.
		 */
		public void onBrowserClosed();
		
		/*
		 * Fires when interstitial/takeover banner loaded completely.
		 */
		public void onAdLoadCompleted();
	}

    public interface OnPreCacheCompletedListener {
        void OnPreCacheCompleted();
    }

    public interface OnPreCacheFailedListener {
        void OnPreCacheFailed(Exception e);
    }

    // Its presence matters as well as its clicks, because onMeasure and the failure paths test it
    // for null.
    public interface AdMobDFPClickListener {
        void onClick();
    }

    // google mediator click listener
    public void setAdMobDFPClickListener(AdMobDFPClickListener adMobDFPClickListener) {
        // Set this before setSID, since onMeasure and onFeedCompleted read the field when the ad
        // arrives.
        this.adMobDFPClickListener = adMobDFPClickListener;
    }

    public void onAdMobDFPClick() {
        // Calls the listener without a null check, so one must be set first.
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

    // These four forwarders call onPMAdListener directly, so setOnPMAdListener must have been
    // called or they throw NullPointerException.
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
    // Replaced by a new Timer each time auto-dismiss is scheduled. destroyAd, setSID and the
    // browser's close callback cancel it.
    private Timer autoDismissScheduler;
    // Single-thread executor made per control. Its feed requests run one at a time, in submission
    // order, off the UI thread.
    private Executor singleTp;

    // Set when setSID(String, true) blocks a resumed call. showAd does not show an MRAID
    // interstitial while it is set.
    private boolean adCallWasBlocked = false;

    private AdControl.OnPMRewardedVideoListener onPMRewardedVideoListener;
    private AdControl.OnPMAdListener onPMAdListener;

    private AdControl.OnDialogCreateListener onDialogCreateListener;

    public AdControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, null, true);
    }

    // Programmatic constructor whose flag sets the static enableOMSDK for every control.
    public AdControl(Context pContext, boolean enableOMSDKFlag) {
        super(pContext, null);
        init(pContext, null, null, enableOMSDKFlag);
    }

    // Hands the debug views and this control's handler to Config.
    public void initDebug(final TextView debugView, final EditText mToolbarURL) {
        Config.initDebug(debugView, mToolbarURL, handler);
    }

    public AdControl(Context context) {
        this(context, null);
        init(context, null, null, true);
    }

    // Hides the control and removes its children, adding the webview back. It dismisses dialogs
    // opened for the SID, clears the viewability milestones and cancels all three timers. It
    // writes destroy=true to the "destroy"+adRequestNanoTime preference file, which setSID sets
    // back to false, and clears the shown flags of the three browser classes. The timers must
    // exist, which init guarantees.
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
            // removeAllViews detached it; adding it back keeps the same WebView in the hierarchy,
            // hidden along with the control.
            addView(webview);
        }

        try {
            // Wrapped because the SID's dialog list may not exist yet.
            dismissAllDialogs();
        } catch (Exception e) {
            Config.LogDebug("AdControl", "dismiss dialogs: " + e);
        }

        adControl1SecondViewed = false;
        adControl5SecondsViewed = false;
        adControl15SecondsViewed = false;
        adControl30SecondsViewed = false;

        // Cancelled timers cannot be reused, so the next load creates fresh ones.
        mraidBannerVisibilityDetector.cancel();
        pixelsBannerViewabilityDetector.cancel();

        try {
            autoDismissScheduler.cancel();
        } catch (Exception ignored) {
        }

        // A separate preference file per control, named from the request key. setSID writes false
        // to the same key at the start of each request.
        context.getSharedPreferences("destroy" + adRequestNanoTime, Context.MODE_PRIVATE).edit().putBoolean("destroy", true).apply();

        // These static flags are shared, so destroying one control clears them for every browser
        // instance.
        CustomBuilder.isShown.set(false);
        ClassicBrowser.isShown.set(false);
        FullScreenBrowser.isShown.set(false);
    }

    // Same teardown as destroyAd but without writing the destroy preference.
    // onWindowVisibilityChanged calls it when the orientation for the SID has changed.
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

    // Shows a loaded interstitial. interstitialIsReady is cleared at once, so only the first call
    // after a load acts and later calls only log. The MRAID path shows the interstitial unless a
    // resumed call was blocked. The browser path shows the dialog and sets requestShowAd 900 ms
    // later on the UI thread. Both paths then reset the clocks and start a 250 ms task that fires
    // the impression once and counts view time at 100 percent visibility while the ad is on
    // screen.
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
                    mraidInterstitialShowing = true;

                    // Fresh chronometers with their last-stop times at 0, so both clocks start
                    // from now and count only this showing.
                    stopwatch = new Chronometer(context);
                    mLastStopTime = 0;
                    globalTimeTracker = new Chronometer(context);
                    mGlobalLastStopTime = 0;

                    startGlobalTimer();

                    // The old timer is cancelled and a new one allocated, since a cancelled Timer
                    // rejects new tasks.
                    pixelsBannerViewabilityDetector.cancel();
                    pixelsBannerViewabilityDetector = new Timer();
                    pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                        @Override
                        public void run() {
                            try {
                                // The view flag lives in a preference file named from the banner
                                // id plus the request key, so interstitials of different requests
                                // do not share it.
                                SharedPreferences sharedPreferences = context.getSharedPreferences(crazyAdItem.banner.bannerid + adRequestNanoTime, Context.MODE_PRIVATE);
                                boolean viewed = sharedPreferences.getBoolean("view", false);

                                // Counts only while the interstitial is marked showing and viewed;
                                // otherwise the stopwatch is paused.
                                if (mraidInterstitialShowing && viewed) {
                                    // 4: MRAID: fire view tracker
                                    if (!impressionTrackerFired) {
                                        // impressionTrackerFired limits the tracker and the OMID
                                        // impression to once per load, even though this task runs
                                        // every 250 ms.
                                        Config.LogDebug("impression", "4 impression hit");
                                        impressionTrackerFired = true;

                                        // Fire default impression tracker
                                        Commons.logAdEvent(crazyAdItem.tracker.view_tracker_url, "View Tracker", getContext());

                                        // A background thread polls the shared map until a session
                                        // for this request key appears, then posts the impression
                                        // to the UI thread. For MRAID interstitials the session is
                                        // finished later, in onInterstitialDismissed.
                                        if (enableOMSDK) {
                                            // wait for the ad session, then register the "impressionOccurred" event on the UI thread
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    while (true) {
                                                        // Checked on each loop pass without sleeping; the
                                                        // break after posting ends the thread.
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
                // Non-MRAID path, taken only when the crazyad case built a browser.
                if (crazyAdBrowser != null) {
                    crazyAdBrowser.show();
                    // Delay before the dialog is marked as requested and the clocks start.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread after the delay.
                                    crazyAdBrowser.requestShowAd.set(true);

                                    stopwatch = new Chronometer(context);
                                    mLastStopTime = 0;
                                    globalTimeTracker = new Chronometer(context);
                                    mGlobalLastStopTime = 0;

                                    startGlobalTimer();

                                    pixelsBannerViewabilityDetector.cancel();
                                    pixelsBannerViewabilityDetector = new Timer();
                                    pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                                        @Override
                                        public void run() {
                                            try {
                                                // Viewable only while the dialog shows and the
                                                // window is not GONE.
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

    // Mirrors appPausedState but is read only by the visibility checks.
    boolean appIsInBackground = false;
    // True between showInterstitial and onInterstitialDismissed; the MRAID viewability task
    // requires it.
    boolean mraidInterstitialShowing = false;

    // On VISIBLE, compares the display orientation with the one saved for the SID. A change saves
    // the new value and tears the ad down without the destroy preference. No change, or a first
    // visit, only dismisses any open MediaPlayerDialog. GONE sets both pause flags, and INVISIBLE
    // changes nothing.
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        Config.LogDebug("AdControl", "onWindowVisibilityChanged");
        super.onWindowVisibilityChanged(visibility);

        if (visibility == View.VISIBLE) {
            appPausedState = false;
            appIsInBackground = false;
            int currentOrientation = display.getOrientation();
            try {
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

    // Dismisses from the front of the list until it is empty, removing each entry whether or not
    // its dismiss throws, so one failing dialog cannot stop the loop. A SID with no list makes the
    // first call throw, which is why callers wrap this in try.
    private void dismissAllDialogs() {
        ArrayList<Dialog> openedDialogs = Commons.getOpenedDialogsBySID(SID);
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

    // Discards any previous webview and adds a new one built from the application context, at full
    // width and wrap-content height. JavaScript and DOM storage are on, and mixed content is
    // allowed on Lollipop and later. Caching is off so each load fetches content again, and zoom
    // is disabled.
    private void initWebView() {
        if (webview != null) {
            AdControl.this.removeView(webview);
            webview = null;
        }

        // Remote WebView debugging is enabled only in debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Built from the application context rather than the Activity.
        webview = new WebView(context.getApplicationContext());
        AdControl.this.addView(webview, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        webview.setPadding(0, 0, 0, 0);
        webview.setBackgroundColor(Color.TRANSPARENT);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.setFitsSystemWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setDomStorageEnabled(true);
        // A view id is needed because standardBannerAction anchors the click layer to the webview
        // with RelativeLayout alignment rules.
        webview.setId(webview.hashCode());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            webview.getSettings().setLoadWithOverviewMode(true);
        }

        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setSupportZoom(false);
    }

    // Static, so it changes every control; init resets it to true.
    public void allowMraidExpand(boolean isAllowed) {
        MRAID_EXPAND_ENABLED = isAllowed;
    }

    // Static and reset to false by every init, so any control constructed after this call undoes
    // it.
    public void disableFitToWidth() {
        BANNERSIZE_OBEY_ADJXML = true;
    }

    public static boolean getMraidExpandSetting() {
        return MRAID_EXPAND_ENABLED;
    }
	
	// Public view of the feed's ContentType, returned by getBannerType. Unknown covers both "no
	// feed yet" and unmatched types.
	static public enum BannerType {
		BannerAd, SplashAd, CrazyAd, AudioAd, VideoAd, OverlayAd, NativeVideoAd, RewardedVideo,
		Unknown;
	}
	
	// Sets up one control. The static fields reset here (size flag, OMSDK flag and scripts) are
	// shared, so each new control changes them for every existing one.
	private void init(Context ctx, AttributeSet attrs, Config.Language language, boolean enableOMSDK){
		// The timers exist from the start, so destroyAd, showAd and setSID can cancel them without
		// null checks.
		mraidBannerVisibilityDetector = new Timer();
		pixelsBannerViewabilityDetector = new Timer();
		autoDismissScheduler = new Timer();
		comscoreSDKFlag = true;
		// The map is made once and kept: an earlier control's impression thread still reads its
		// session from it (each request has its own key).
		if (nanoTimeadSessionMap == null) nanoTimeadSessionMap = new HashMap<>();
		// allowMraidExpand(true) and the reset below change static settings for every control.
		impressionTrackerFired = false;
		allowMraidExpand(true);
		BANNERSIZE_OBEY_ADJXML = false;
		
		// Math.abs turns a negative nanoTime value positive. The resulting string is this
		// control's request key for its whole lifetime.
		adRequestNanoTime = "" + Math.abs(System.nanoTime());
		
		context = ctx;
		
		// Retrieve last known location
		Commons.SDK_GPSLocation = LocationRetriever.getLastKnownLocation((Activity) context, 10, LocationRetriever.LocationAwareness.NORMAL);
		// setSID(String, double, double) fills this as "latitude,longitude"; each construction
		// clears it for all requests.
		Commons.gpsLocation = "";
				
		Config.setUserAgent(context);
		
		Commons.checkPermission(context);
		
		Commons.isTabletDevice(context);
		
		// Kept to read the orientation in onWindowVisibilityChanged and setSID.
		display = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // One executor per control; each construction creates a new one.
        singleTp =  Executors.newSingleThreadExecutor();
        // Reads SID when a dialog is created, so each dialog joins the list of the SID current at
        // that moment.
        onDialogCreateListener = new OnDialogCreateListener() {
			
			@Override
			public void onDialogCreate(Dialog dialog) {
				Commons.getOpenedDialogsBySID(SID).add(dialog);
			}
		};
        
		// Remove padding
		this.setPadding(0, 0, 0, 0);
		
		// Hidden by default
		this.setVisibility(View.GONE);

		try{
			if (attrs != null){
				// Uses the null namespace, and an absent omsdk attribute counts as true.
				AdControl.enableOMSDK = attrs.getAttributeBooleanValue(null, "omsdk", true);
				if(AdControl.enableOMSDK){
					Log.d("omsdk", "enabling through method 1");
					initializeOMSDK();
				}else {
					OMID_JS_SERVICE_CONTENT = "";
					OMID_JS_VERIFICATIONSCRIPT = "";
				}
				
				// Compared with the lower-cased enum name, so the attribute must be all lower case
				// to match.
				String chosen_language = attrs.getAttributeValue(null, "language");
				if (Config.Language.TRADITIONAL_CHINESE.toString().toLowerCase().equals(chosen_language))
					this.language = new Commons.Language(Config.Language.TRADITIONAL_CHINESE);
				else if (Config.Language.SIMPIFIED_CHINESE.toString().toLowerCase().equals(chosen_language))
					this.language = new Commons.Language(Config.Language.SIMPIFIED_CHINESE);
				
				// Get SID from attributes
				if (attrs.getAttributeValue(null, "sid") != null)
					setSID(attrs.getAttributeValue(null, "sid"));
				
			}else{
				AdControl.enableOMSDK = enableOMSDK;
				if(enableOMSDK){
					Log.d("omsdk", "enabling through method 2");
					initializeOMSDK();
				}else {
					OMID_JS_SERVICE_CONTENT = "";
					OMID_JS_VERIFICATIONSCRIPT = "";
				}
			}
			// Attribute language first, then the argument, then English.
			if (this.language == null && language != null)
				this.language = new Commons.Language(language);
			else if (this.language == null)
				this.language = new Commons.Language(Config.Language.ENGLISH);
		}catch(Exception e){
			Config.LogDebug("AdControl", "init Error");
			e.printStackTrace();
		}
		
	}
	
	// Activates OMID with the library's own version and the application context. It then starts
	// the asynchronous download of the service script and builds the static partner. An activation
	// failure is only logged.
	private void initializeOMSDK(){
		try{
			if(!Omid.activateWithOmidApiVersion(Omid.getVersion(), context.getApplicationContext())){
				Config.LogDebug("omsdk","failed to activate");
			}
		}catch (IllegalArgumentException e){
			Config.LogDebug("omsdk","illegal argument: "+e);
		}

		// The fetch is asynchronous, so the script content stays empty until the response arrives,
		// and stays empty if the request fails. The queue is stopped once either answer arrives.
		final RequestQueue omsdkQueue = Volley.newRequestQueue(context);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://static.adnetwork.example/omsdk/omsdk-v1.js",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						OMID_JS_SERVICE_CONTENT = response;
						omsdkQueue.stop();
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) { omsdkQueue.stop(); }
		});
		omsdkQueue.add(stringRequest);

		try{
			// The partner name and version identify this SDK in OMID sessions. On failure partner
			// keeps its earlier value, which is null the first time.
			partner = Partner.createPartner("Davinci11", "4.1.0.8");
		}catch (IllegalArgumentException e){
			Log.d("omsdk","error OM partner: " +e);
		}
	}
	
	// Runs the default measurement first so getMeasuredWidth has a value, then overrides it.
	// Native video takes the shorter screen side as width and that value divided by 1.8 as height,
	// so 1080 px gives 1080 by 600. MRAID and sized banners are re-measured to exactly adWidth by
	// adHeight dp. Unsized or fit-to-width banners get the cached width times bannerRatio. Any
	// exception, including one from a null adRootAdItem, is logged and leaves the default
	// measurement.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		try{
			if (!ContentType.nativevideoad.toString().equals(adRootAdItem.banner.banner_type)){
				if (adRootAdItem.banner.mraid != 0){
					Config.LogDebug("AdControl", "scale for MRAID elmefen");

					if (adMobDFPClickListener != null){
						Config.LogDebug("AdControl", "mediated mraid");
						
						try{
							// Smart banners keep full width and fix only the height, through
							// layout params.
							if (MEDIATED_SMART_BANNER){
								Config.LogDebug("AdControl", "smart banner 1");
								Resources r = getResources();
								FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,adHeight,r.getDisplayMetrics()));
								setLayoutParams(params);	
							}else{
								Config.LogDebug("AdControl", "regular banner 1");
								Resources r = getResources();
					            // Converts dp to px (320 dp at density 2.0 is 640 px), and EXACTLY
					            // then forces that size.
					            super.onMeasure(MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,adWidth,r.getDisplayMetrics()),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,adHeight,r.getDisplayMetrics()),MeasureSpec.EXACTLY));
							}
						}catch (Exception e){
							Config.LogDebug("AdControl", "problem scaling for mraid mediation");
						}
						
					}else{	
						try{
							Resources r = getResources();
							super.onMeasure(MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,adWidth,r.getDisplayMetrics()),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,adHeight,r.getDisplayMetrics()),MeasureSpec.EXACTLY));
						}catch (Exception e) {
							Config.LogDebug("AdControl", "problem scaling for mraid non-mediation");
						}
					}
				}else{
					Config.LogDebug("AdControl", "scale for elmefen");
					// Fit-to-width: the width comes from the parent and the height from
					// bannerRatio. With the default 0.15 and 1080 px, the height is 162 px.
					if (!BANNERSIZE_OBEY_ADJXML && adMobDFPClickListener == null){
						Config.LogDebug("AdControl", "sizing case 3");
						// The first positive width is reused, so a later pass with a different
						// parent width keeps the old value.
						if (measuredWidth <= 0)
							measuredWidth = getMeasuredWidth();
						setMeasuredDimension(measuredWidth, (int) (measuredWidth*bannerRatio));
					}else if (adWidth == 0 && adHeight == 0){
						Config.LogDebug("AdControl", "sizing case 2");
						if (measuredWidth <= 0)
							measuredWidth = getMeasuredWidth();
						setMeasuredDimension(measuredWidth, (int) (measuredWidth*bannerRatio));
					}else{
						Config.LogDebug("AdControl", "sizing case 1");
						if (adMobDFPClickListener != null){
							Config.LogDebug("AdControl", "mediated non-mraid");
							
							try{
								if (MEDIATED_SMART_BANNER){
									// smart banners keep the default measurement
								}else{
									Resources r = getResources();
									super.onMeasure(MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,adWidth,r.getDisplayMetrics(	)),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,adHeight,r.getDisplayMetrics()),MeasureSpec.EXACTLY));
								}
							}catch (Exception e){
								Config.LogDebug("AdControl", "problem scaling for mediation");
							}
							
						}else{	
							try{
								Resources r = getResources();
								super.onMeasure(MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,adWidth,r.getDisplayMetrics()),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,adHeight,r.getDisplayMetrics()),MeasureSpec.EXACTLY));
							}catch (Exception e) {
								Config.LogDebug("AdControl", "problem scaling for non-mediation");
							}
						}
					}
				}
			}else{
				Config.LogDebug("AdControl", "scale for native video");

				// Below KitKat the video control is sized 0 by 0; setSID also reports failure for
				// native video on those versions.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					// get phone width;
					DisplayMetrics displayMetrics = new DisplayMetrics();
					((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
					int phoneWidth = 0;
					if (displayMetrics.widthPixels < displayMetrics.heightPixels){
						phoneWidth = displayMetrics.widthPixels;
					}else{
						phoneWidth = displayMetrics.heightPixels;
					}
					double phoneHeight = phoneWidth/1.8;
					setMeasuredDimension(phoneWidth, (int) phoneHeight);
				}else{
					setMeasuredDimension(0, 0);
				}
			}
		}
        catch (Exception ex){
        	Config.LogDebug("AdControl", "measure error caught: " + ex);
        }	
	}
	
	
	// Screen width in pixels divided by the given video width; a 1080 px screen and a 360 px video
	// give 3.0.
	private float getVideoScalingFactor(int videoWidth) {
		DisplayMetrics dm = new DisplayMetrics();
	    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
		return (float) dm.widthPixels / videoWidth;
	}

	// Tri-state result: true or false once a banner is known, and null before that, because the
	// exception from a missing banner is caught. Callers must check for null before unboxing.
	public Boolean isMRAID(){
		try{
			if (adRootAdItem.banner.mraid == 0)
				return false;
			else
				return true;
		}catch (Exception e){
			Config.LogDebug("mraid", "attempt to check isMRAID, not yet received banner.");
			return null;
		}
	};

	// Reads the static bannerType, so it reports the latest feed of any control, and Unknown
	// before any feed.
	public BannerType getBannerType(){
		if (this.bannerType == null){
			return BannerType.Unknown;
		}else if (this.bannerType.equals(ContentType.bannerad)){
			return BannerType.BannerAd;
		}else if (this.bannerType.equals(ContentType.audioad)){
			return BannerType.AudioAd;
		}else if (this.bannerType.equals(ContentType.crazyad)) {
			return BannerType.CrazyAd;
		}else if (this.bannerType.equals(ContentType.overlayad)){
			return BannerType.OverlayAd;
		}else if (this.bannerType.equals(ContentType.splashad)){
			return BannerType.SplashAd;
		}else if (this.bannerType.equals(ContentType.videoad)){
			return BannerType.VideoAd;
		}else if (this.bannerType.equals(ContentType.nativevideoad)){
			return BannerType.NativeVideoAd;
		}else if (this.bannerType.equals(ContentType.rewardedvideo)) {
			return BannerType.RewardedVideo;
		}else{
			return BannerType.Unknown;
		}
	}

	// Downloads the replay icon off the UI thread and hands it to setImage on the UI thread. Any
	// failure yields null, which setImage applies as an empty background.
	public class DownloadImage extends AsyncTask<String,Integer,Drawable> {
		
		    @Override
		    protected Drawable doInBackground(String... _imgUrl) {
		           return downloadImage(_imgUrl [0]);
		         }
		    @Override
		    protected void onPostExecute(Drawable result) {
		    	 setImage(result);
		         }
		    /**
		     * The streams are closed only on success, and decodeStream returns null for data it
		     * cannot decode.
		     */
		    private Drawable downloadImage(String _url) {
		           //Prepare to download image
		           URL url;
		           BufferedInputStream bis;
		           InputStream is;
		 
		           try {
		                 url = new URL(_url);
		                 is = url.openStream ();
		                 bis = new BufferedInputStream (is);
		                 Bitmap bitmapThumbnail = null;
		                 bitmapThumbnail=BitmapFactory.decodeStream (bis);
		                 if (is != null) is.close();// clean resource
	                      bis.close();// clean resource
		                 return new BitmapDrawable(bitmapThumbnail);
		            } catch(Exception e) {
		              Log.e("Error reading file",e.toString());
		            }               
		            return null;
		    }
	}

    // Entry point for a fetched ad, run on the handler thread. An item without a banner content
    // URL fails with "Return item is empty". Otherwise the banner type is published, and some
    // types are skipped while a media dialog is shown or right after an external video. Listeners
    // are told the feed completed, tracking-only items are counted at once, and the rest are
    // rendered by the switch. Each case also fires the general and third-party trackers and
    // updates the frequency cap.
    private void onFeedCompleted(final CommonXMLHandler.AdRoot adItem){
        Config.LogDebug("AdControl", "XML Data Feed Completed");

        if (adItem.banner != null && adItem.banner.banner_content_url != null && !"".equals(adItem.banner.banner_content_url)) {
            AdControl.bannerType = adItem.banner.getBannerType();

            // While the media dialog is open, only plain bannerad items go through; the rest
            // return without any callback.
            if (MediaPlayerDialog.isShown.get() && !adItem.banner.banner_type.equals("bannerad")) {
                Config.LogDebug("AdControl", "Media Player is Shown, Only Starndard Banner will be executed");
                return;
            }

            // One audio or video item is skipped right after videoBannerAction launched an
            // external player. The flag is then cleared, so the next such item plays.
            if (Commons.justPlayVideoBanner && (adItem.banner.banner_type.equals("audioad") || adItem.banner.banner_type.equals("videoad"))) {
                Config.LogDebug("AdControl", "Video Player is just played, Media Banner will not be executed");
                Commons.justPlayVideoBanner = false;
                return;
            }

            // Click handler shared by the browser and webview paths. It forwards to
            // Commons.onAdClick and then to the mediation listener, and logs any exception.
            OnClickListener clickListener = new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Config.LogDebug("AdControl", "Banner Clicked");
                    try {
                        // Changes the item in place, so every later click sees "media".
                        if (adItem.expended_content.expended_content_type.equals("video")) {
                            adItem.expended_content.expended_content_type = "media";
                        }

                        Commons.onAdClick(context, adItem, language, onPMAdListener, onDialogCreateListener, adRequestNanoTime);

                        if(adMobDFPClickListener != null){
                            adMobDFPClickListener.onClick();
                        }
                    } catch(Exception e){
                        Config.LogDebug(this.getClass().getName(), e.getMessage());
                    }
                }
            };
            if (onPMAdListener != null) {
                onPMAdListener.onFeedCompleted();
            }

            // A banner height of 0 or 1 marks a tracking-only item: the view tracker and OMID
            // impression fire now, load completion is reported, and nothing is rendered. Audio and
            // video items never take this path.
            if (adItem.banner.banner_height <= 1 && !adItem.banner.banner_type.equals("audioad") && !adItem.banner.banner_type.equals("videoad")) {
                Config.LogDebug("impression", "9 impression hit");
                Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker", this.getContext());

                if(onPMAdListener != null){
                    onPMAdListener.onAdLoadCompleted();
                }

                if(enableOMSDK){
                    new Thread(new Runnable() {
                        public void run() {

                            // Spins until a session is stored for this request key. The posted
                            // runnable then reports the impression and finishes the session.
                            while(nanoTimeadSessionMap.get(adRequestNanoTime) == null){
                                //do nothing
                            }
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        Log.d("omsdk", "READING FINISHED " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + " for ... " + adRequestNanoTime);
                                            AdEvents adEvents = AdEvents.createAdEvents(nanoTimeadSessionMap.get(adRequestNanoTime));
                                            Config.LogDebug("omsdk", "2 impressionOccurred: " + AdControl.nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId());
                                            adEvents.impressionOccurred();
                                        try{
                                            // Finished sessions are replaced by null so later
                                            // lookups do not reuse them.
                                            nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                            nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                        }catch(Exception e){
                                            //do nothing
                                        }

                                    } catch (IllegalArgumentException | IllegalStateException ee) {
                                        if (nanoTimeadSessionMap.get(adRequestNanoTime) != null) {
                                            Log.d("omsdk", "2 problem with impression " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + ":" + ee);
                                        } else {
                                            Log.d("omsdk", "2 problem with impression " + ee);
                                        }


                                        try{
                                            nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                            nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                        }catch(Exception e){
                                            //do nothing
                                        }
                                    }
                                }
                            });
                        }
                    }).start();

                    }
            } else {
                // Pre-cached zip names are stored as one string. A plain substring search marks
                // the item cached when its zip name appears anywhere in that string.
                SharedPreferences cachePrefs = context.getSharedPreferences("pixel_preCachePref", Context.MODE_PRIVATE);
                String downloadedZips = cachePrefs.getString("downloaded", "");

                String banner_content_zip = adItem.banner.banner_content_zip;
                if (banner_content_zip != null && !banner_content_zip.trim().equals("")) {
                    if (downloadedZips.indexOf(banner_content_zip) >= 0) {
                        Config.LogDebug("AdControl", "Cached Item: " + adItem.banner.banner_content_zip);
                        adItem.banner.isCached = true;
                    }
                }

                Config.LogDebug("AdControl", "Banner Type: " + adItem.banner.banner_type);
                // Removes every "$$" pair from the content URL, working left to right, so
                // "a$$b$$$c" becomes "ab$c".
                adItem.banner.banner_content_url = adItem.banner.banner_content_url.replaceAll("\\$\\$","");

                // Cleared here so each load can fire its own impression.
                impressionTrackerFired = false;
                switch (adItem.banner.getBannerType()) {
                    // Splash: shown in a ClassicBrowser with a forced close button. The
                    // viewability task fires the impression once the dialog is showing and the
                    // window is visible, and counts view time at 100 percent.
                    case splashad:
                        adWidth = adItem.banner.banner_width;
                        adHeight = adItem.banner.banner_height;
                        final ClassicBrowser theSplashAdBrowser = splashBannerBrowser(adItem, clickListener);
                        splashBannerInit(adItem, theSplashAdBrowser);
                        fireComscoreTracker(adItem);
                        fireThirdPartyTrackers(adItem);
                        FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

                        stopwatch = new Chronometer(context);
                        mLastStopTime = 0;

                        globalTimeTracker = new Chronometer(context);
                        mGlobalLastStopTime = 0;

                        startGlobalTimer();

                        //fire a 0sec rate count
                        Log.d("viewability", "Fire 0 second visibility tracker");
                        // A start record in which every value is 0 and the duration is 0.0
                        // seconds.
                        fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

                        pixelsBannerViewabilityDetector.cancel();
                        pixelsBannerViewabilityDetector = new Timer();
                        // Visibility is checked every 250 ms.
                        final int TIME_PERIOD2 = 250;
                        pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                            public void run() {

                                try {
                                    // Whether the dialog is showing, plus the window flag, decides
                                    // viewability.
                                    if (theSplashAdBrowser.isShowing() && !appIsInBackground) {
                                        if(!impressionTrackerFired) {
                                            Config.LogDebug("impression", "3 impression hit");
                                            impressionTrackerFired = true;
                                            Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker", AdControl.this.getContext());

                                            if (enableOMSDK) {
                                                new Thread(new Runnable() {
                                                    public void run() {

                                                        while(nanoTimeadSessionMap.get(adRequestNanoTime) == null){
                                                            //do nothing
                                                        }
                                                        ((Activity) context).runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                try {
                                                                    Log.d("omsdk", "READING FINISHED " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + " for ... " + adRequestNanoTime);
                                                                    AdEvents adEvents = AdEvents.createAdEvents(nanoTimeadSessionMap.get(adRequestNanoTime));
                                                                    Config.LogDebug("omsdk", "3 impressionOccurred: " + AdControl.nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId());
                                                                    adEvents.impressionOccurred();
                                                                    try{
                                                                        nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                                        nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                                                    }catch(Exception e){
                                                                        //do nothing
                                                                    }

                                                                } catch (IllegalArgumentException | IllegalStateException ee) {
                                                                    if (nanoTimeadSessionMap.get(adRequestNanoTime) != null) {
                                                                        Log.d("omsdk", "3 problem with impression " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + ":" + ee);
                                                                    } else {
                                                                        Log.d("omsdk", "3 problem with impression " + ee);
                                                                    }

                                                                    try{
                                                                        nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                                        nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                                                    }catch(Exception e){
                                                                        //do nothing
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }).start();

                                            }

                                        }
                                        startViewabilityCheck(adItem.tracker.viewability_tracker_url, 100);
                                    } else {
                                        pauseViewabilityCheck();
                                    }

                                } catch (Exception ee) {
                                    Log.d("viewability", "checking viewability: " + ee);
                                }


                            }
                        }, 0, TIME_PERIOD2);

                        break;
                    // Interstitial: prepared here and shown later by showAd. Non-MRAID items build
                    // a FullScreenBrowser and hide it. MRAID items load an MRAIDInterstitial whose
                    // callbacks set readiness, clear the view flag on dismiss and report clicks.
                    case crazyad:
                        try {
                            Config.LogDebug("mraid", "mraid? " + adItem.banner.mraid);

                            crazyAdItem = adItem;
                            if (adItem.banner.mraid == 0) {
                                interstitialIsMRAID = false;
                                crazyAdItem = adItem;
                                adWidth = adItem.banner.banner_width;
                                adHeight = adItem.banner.banner_height;
                                crazyAdBrowser = (FullScreenBrowser) crazyBannerBrowser(adItem, clickListener);
                                // splashBannerInit wires the load callback that sets
                                // interstitialIsReady.
                                splashBannerInit(adItem, crazyAdBrowser);

                                //fire a 0 sec count:
                                Log.d("viewability", "Fire 0 second visibility tracker");
                                fireViewabilityTracker(crazyAdItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

								fireComscoreTracker(adItem);
                                fireThirdPartyTrackers(adItem);
                                FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

                                // Hidden until showAd is called.
                                crazyAdBrowser.hide();
                            } else {
                                Config.LogDebug("mraid", "mraid interstitial detected!");
                                interstitialIsMRAID = true;

                                adWidth = adItem.banner.banner_width;
                                adHeight = adItem.banner.banner_height;
                                mraidInterstitial = new MRAIDInterstitial();
                                mraidInterstitial.loadInterstitial(context, new MRAIDInterstitialListener.InterstitialListener() {
                                    @Override
                                    public void onLeaveApplication() {
                                        Config.LogDebug("mraid", "interstitial onLeaveApplication");
                                    }

                                    @Override
                                    public void onInterstitialShown() {
                                        Config.LogDebug("mraid", "interstitial onInterstitialShown");
                                        // Remembered so that a resume right after showing can
                                        // block the next call.
                                        mraidInterstitialShown = true;
                                    }

                                    @Override
                                    public void onInterstitialLoaded() {
                                        Config.LogDebug("AdControl", "MRAID crazy ad is ready.");
                                            interstitialIsReady = true;

                                        Config.LogDebug("mraid", "interstitial onInterstitialLoaded");
                                        if (onPMAdListener != null) {
                                            onPMAdListener.onAdLoadCompleted();
                                        }
                                    }

                                    @Override
                                    public void onInterstitialFailed(String error) {
                                        Config.LogDebug("mraid", "interstitial onInterstitialFailed");
                                        if (onPMAdListener != null) {
                                            onPMAdListener.onFailedToLoad(new Exception(error));
                                        }
                                    }

                                    @Override
                                    public void onInterstitialDismissed() {
                                        Config.LogDebug("mraid", "interstitial onInterstitialDismissed");
                                        mraidInterstitialShowing = false;

                                        // Clearing the view flag makes showAd's task pause the
                                        // stopwatch on its next tick.
                                        context.getSharedPreferences(adItem.banner.bannerid + adRequestNanoTime, Context.MODE_PRIVATE).edit().putBoolean("view", false).apply();

                                        if (enableOMSDK) {
                                            // finish() can throw when no session exists; that case
                                            // is ignored.
                                            try{
                                                nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                            }catch(Exception ee){
                                                //do nothing
                                            }
                                        }

                                        if (onPMAdListener != null) {
                                            onPMAdListener.onBrowserClosed();
                                        }
                                    }

                                    @Override
                                    public void onInterstitialClicked() {
                                        Config.LogDebug("mraid", "interstitial onInterstitialClicked");
                                        // Clicks inside the interstitial are tracked here and
                                        // forwarded to the mediation listener.
                                        Commons.logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker", AdControl.this.getContext());
                                        if (adMobDFPClickListener != null) {
                                            adMobDFPClickListener.onClick();
                                        }
                                    }
                                }, adItem, adRequestNanoTime);

                                //fire a 0 sec count:
                                Log.d("viewability", "Fire 0 second visibility tracker");
                                fireViewabilityTracker(crazyAdItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

								fireComscoreTracker(adItem);
                                fireThirdPartyTrackers(adItem);
                                FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);


                            }
                        } catch (Exception ee) {
                            Log.d("AdControl", "interstitial error: " + ee);
                        }
                        break;
                    // Overlay: rendered in a TransparentBrowser. The view tracker fires as soon as
                    // the browser is set up, without a visibility check, and the OMID impression
                    // follows once the session exists.
                    case overlayad:
                        adWidth = adItem.banner.banner_width;
                        adHeight = adItem.banner.banner_height;
                        splashBannerInit(adItem, overlayBannerBrowser(adItem, clickListener));
                        fireComscoreTracker(adItem);
                        fireThirdPartyTrackers(adItem);
                        FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

                        Config.LogDebug("impression", "6 impression hit");
                        Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker", this.getContext());

                        //for omsdk use
                        if (enableOMSDK) {
                            new Thread(new Runnable() {
                                public void run() {

                                    while(nanoTimeadSessionMap.get(adRequestNanoTime) == null){
                                        //do nothing
                                    }
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                Log.d("omsdk", "READING FINISHED " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + " for ... " + adRequestNanoTime);
                                                AdEvents adEvents = AdEvents.createAdEvents(nanoTimeadSessionMap.get(adRequestNanoTime));
                                                Config.LogDebug("omsdk", "6 impressionOccurred: " + AdControl.nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId());
                                                adEvents.impressionOccurred();
                                                try{
                                                    nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                    nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                                }catch(Exception e){
                                                    //do nothing
                                                }

                                            } catch (IllegalArgumentException | IllegalStateException ee) {
                                                if (nanoTimeadSessionMap.get(adRequestNanoTime) != null) {
                                                    Log.d("omsdk", "6 problem with impression " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + ":" + ee);
                                                } else {
                                                    Log.d("omsdk", "6 problem with impression " + ee);
                                                }

                                                try{
                                                    nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                    nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                                }catch(Exception e){
                                                    //do nothing
                                                }
                                            }
                                        }
                                    });
                                }
                            }).start();

                        }
                        break;
                    // External video: the intent hands playback to another app, so the view
                    // tracker fires immediately.
                    case videoad:
                        adWidth = adItem.banner.banner_width;
                        adHeight = adItem.banner.banner_height;
                        videoBannerAction(adItem);
                        fireComscoreTracker(adItem);
                        fireThirdPartyTrackers(adItem);
                        FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

                        Config.LogDebug("impression", "8 impression hit");
                        Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker", this.getContext());

                        //for omsdk use
                        if (enableOMSDK) {
                            new Thread(new Runnable() {
                                public void run() {

                                    while(nanoTimeadSessionMap.get(adRequestNanoTime) == null){
                                        //do nothing
                                    }
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                Log.d("omsdk", "READING FINISHED " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + " for ... " + adRequestNanoTime);
                                                AdEvents adEvents = AdEvents.createAdEvents(nanoTimeadSessionMap.get(adRequestNanoTime));
                                                Config.LogDebug("omsdk", "8 impressionOccurred: " + AdControl.nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId());
                                                adEvents.impressionOccurred();
                                                try{
                                                    nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                    nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                                }catch(Exception e){
                                                    //do nothing
                                                }

                                            } catch (IllegalArgumentException | IllegalStateException ee) {
                                                if (nanoTimeadSessionMap.get(adRequestNanoTime) != null) {
                                                    Log.d("omsdk", "8 problem with impression " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + ":" + ee);
                                                } else {
                                                    Log.d("omsdk", "8 problem with impression " + ee);
                                                }

                                                try{
                                                    nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                    nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                                }catch(Exception e){
                                                    //do nothing
                                                }
                                            }
                                        }
                                    });
                                }
                            }).start();

                        }
                        break;
                    // Audio: played in MediaPlayerDialog and tracked immediately, as with video.
                    case audioad:
                        adWidth = adItem.banner.banner_width;
                        adHeight = adItem.banner.banner_height;
                        audioBannerAction(adItem);
                        fireComscoreTracker(adItem);
                        fireThirdPartyTrackers(adItem);
                        FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);


                        Config.LogDebug("impression", "7 impression hit");
                        Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker", this.getContext());

                        //for omsdk use
                        if (enableOMSDK) {
                            new Thread(new Runnable() {
                                public void run() {

                                    while(nanoTimeadSessionMap.get(adRequestNanoTime) == null){
                                        //do nothing
                                    }
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                Log.d("omsdk", "READING FINISHED " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + " for ... " + adRequestNanoTime);
                                                AdEvents adEvents = AdEvents.createAdEvents(nanoTimeadSessionMap.get(adRequestNanoTime));
                                                Config.LogDebug("omsdk", "7 impressionOccurred: " + AdControl.nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId());
                                                adEvents.impressionOccurred();
                                                try{
                                                    nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                    nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                                }catch(Exception e){
                                                    //do nothing
                                                }

                                            } catch (IllegalArgumentException | IllegalStateException ee) {
                                                if (nanoTimeadSessionMap.get(adRequestNanoTime) != null) {
                                                    Log.d("omsdk", "7 problem with impression " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + ":" + ee);
                                                } else {
                                                    Log.d("omsdk", "7 problem with impression " + ee);
                                                }

                                                try{
                                                    nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                    nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                                }catch(Exception e){
                                                    //do nothing
                                                }
                                            }
                                        }
                                    });
                                }
                            }).start();

                        }

                        break;
                    // Rewarded video: the VAST player plays on vastReady and sets the view flag
                    // that the timer below reads.
                    case rewardedvideo:
                        playRewardedVideo(adItem.banner.banner_content_url, adItem);
                        fireComscoreTracker(adItem);
                        fireThirdPartyTrackers(adItem);
                        FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

                        stopwatch = new Chronometer(context);
                        mLastStopTime = 0;

                        globalTimeTracker = new Chronometer(context);
                        mGlobalLastStopTime = 0;

                        startGlobalTimer();

                        //fire a 0sec rate count
                        Log.d("viewability", "Fire 0 second visibility tracker");
                        fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

                        pixelsBannerViewabilityDetector.cancel();
                        pixelsBannerViewabilityDetector = new Timer();
                        final int TIME_PERIOD3 = 250;
                        pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                            public void run() {

                                try {
                                    if (context.getSharedPreferences(adItem.banner.bannerid + adRequestNanoTime, Context.MODE_PRIVATE).getBoolean("view", false)
                                            && appIsInBackground) {
                                        if(!impressionTrackerFired) {
                                            Config.LogDebug("impression", "rewarded video impression hit");
                                            impressionTrackerFired = true;
                                            Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker", AdControl.this.getContext());
                                        }
                                        startViewabilityCheck(adItem.tracker.viewability_tracker_url, 100);
                                    } else {
                                        pauseViewabilityCheck();
                                    }

                                } catch (Exception ee) {
                                    Log.d("viewability", "checking viewability: " + ee);
                                }


                            }
                        }, 0, TIME_PERIOD3);
                        break;
                    // Inline native video. It reports load completion first, then builds the
                    // SurfaceView layout, fetches the replay icon and stores the links. It then
                    // starts a 250 ms task that counts impressions and viewability from the
                    // visible percentage.
                    case nativevideoad:
                        if (onPMAdListener != null) {
                            onPMAdListener.onAdLoadCompleted();
                        }

                        setupMediaControlLayout(context, language);
                        adWidth = adItem.banner.banner_width;
                        adHeight = adItem.banner.banner_height;

                        new DownloadImage().execute("https://secure.adcdn.example/icons/replay.png");

                        nativeVideoAdBannerAction(adItem);
                        fireComscoreTracker(adItem);
                        fireThirdPartyTrackers(adItem);
                        FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);


                        stopwatch = new Chronometer(context);
                        mLastStopTime = 0;

                        globalTimeTracker = new Chronometer(context);
                        mGlobalLastStopTime = 0;

                        startGlobalTimer();

                        //fire a 0sec rate count
                        Log.d("viewability", "Fire 0 second visibility tracker");
                        fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

                        pixelsBannerViewabilityDetector.cancel();
                        pixelsBannerViewabilityDetector = new Timer();
                        final int TIME_PERIOD4 = 250;
                        pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                            public void run() {

                                try {
                                    // getHitRect throws when the control has no parent, which the
                                    // catch absorbs. getLocalVisibleRect then overwrites the
                                    // rectangle with the visible part and returns false when none
                                    // of it is on screen.
                                    ViewGroup parent = (ViewGroup) getParent();
                                    Rect yourRect = new Rect();
                                    parent.getHitRect(yourRect);


                                    int visibleRate = getVisiblePercent(AdControl.this);
                                    if (getLocalVisibleRect(yourRect) && !appIsInBackground) {
                                        // Two thresholds apply: at least 1 percent visible fires
                                        // the impression, while view time counts only at 50
                                        // percent or more. A 320 by 50 control with 320 by 20
                                        // showing is 40 percent, so the impression fires and the
                                        // clock stays paused.
                                        if (visibleRate >= 1) {
                                            if(!impressionTrackerFired) {
                                                Config.LogDebug("impression", "10 impression hit");
                                                impressionTrackerFired = true;
                                                Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker", AdControl.this.getContext());

                                                if (enableOMSDK) {
                                                    new Thread(new Runnable() {
                                                        public void run() {

                                                            while(nanoTimeadSessionMap.get(adRequestNanoTime) == null){
                                                                //do nothing
                                                            }
                                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    try {
                                                                        Log.d("omsdk", "READING FINISHED " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + " for ... " + adRequestNanoTime);
                                                                        AdEvents adEvents = AdEvents.createAdEvents(nanoTimeadSessionMap.get(adRequestNanoTime));
                                                                        Config.LogDebug("omsdk", "10 impressionOccurred: " + AdControl.nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId());
                                                                        adEvents.impressionOccurred();
                                                                        try{
                                                                            nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                                            nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                                                        }catch(Exception e){
                                                                            //do nothing
                                                                        }

                                                                    } catch (IllegalArgumentException | IllegalStateException ee) {
                                                                        if (nanoTimeadSessionMap.get(adRequestNanoTime) != null) {
                                                                            Log.d("omsdk", "10 problem with impression " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + ":" + ee);
                                                                        } else {
                                                                            Log.d("omsdk", "10 problem with impression " + ee);
                                                                        }

                                                                        try{
                                                                            nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                                            nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                                                        }catch(Exception e){
                                                                            //do nothing
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }).start();

                                                }

                                            }
                                        }
                                        // The visible percentage becomes the vap value of any
                                        // milestone fired.
                                        if (visibleRate >= 50) {
                                            startViewabilityCheck(adItem.tracker.viewability_tracker_url, visibleRate);
                                        } else {
                                            pauseViewabilityCheck();
                                        }
                                    } else {
                                        pauseViewabilityCheck();
                                    }

                                } catch (Exception ee) {
                                    Log.d("viewability", "checking viewability: " + ee);
                                }


                            }
                        }, 0, TIME_PERIOD4);

                        break;
                    // Banner: MRAID items load through MRAIDBanner and are added once loaded,
                    // while other items render in the webview through standardBannerAction. Both
                    // start the 250 ms viewability task.
                    case bannerad:
                        try {
                            Config.LogDebug("mraid", "mraid? " + adItem.banner.mraid);
                            adWidth = adItem.banner.banner_width;
                            adHeight = adItem.banner.banner_height;
                            if (adItem.banner.mraid != 0) {
                                Config.LogDebug("mraid", "mraid banner detected!");
                                MRAIDBanner mraidBanner = new MRAIDBanner();
                                mraidBanner.loadBanner(context, new MRAIDBannerListener.CustomEventBannerListener() {

                                    @Override
                                    public void onLeaveApplication() {
                                        Config.LogDebug("mraid", "onLeaveApplication");
                                    }

                                    @Override
                                    public void onBannerLoaded(final View banner) {
                                        Config.LogDebug("mraid", "onBannerLoaded");
                                        banner.setVisibility(View.VISIBLE);
                                        AdControl.this.setVisibility(View.VISIBLE);

                                        mraidBannerVisibilityDetector.cancel();
                                        mraidBannerVisibilityDetector = new Timer();
                                        final int TIME_PERIOD1 = 250;
                                        mraidBannerVisibilityDetector.scheduleAtFixedRate(new TimerTask() {

                                            public void run() {

                                                try {
                                                    ViewGroup parent = (ViewGroup) AdControl.this.getParent();
                                                    Rect yourRect = new Rect();
                                                    parent.getHitRect(yourRect);
                                                    if (AdControl.this.getLocalVisibleRect(yourRect)) {
                                                        // Posted to the UI thread, where the banner's
                                                        // visibility is changed.
                                                        AdControl.this.post(new Runnable() {
                                                            public void run() {
                                                                banner.setVisibility(View.VISIBLE);

                                                                if (banner.getVisibility() == View.VISIBLE) {

                                                                    //check if it is visible....
                                                                    context.getSharedPreferences(adItem.banner.bannerid + adRequestNanoTime, Context.MODE_PRIVATE).edit().putBoolean("view", true).apply();
                                                                }

                                                            }
                                                        });
                                                    } else {
                                                        AdControl.this.post(new Runnable() {
                                                            public void run() {

                                                                // Off screen, the flag is cleared; the viewability
                                                                // task below reads it.
                                                                context.getSharedPreferences(adItem.banner.bannerid + adRequestNanoTime, Context.MODE_PRIVATE).edit().putBoolean("view", false).apply();
                                                            }
                                                        });
                                                    }
                                                } catch (Exception ee) {
                                                    Log.d("viewability", "checking viewability: " + ee);
                                                }


                                            }
                                        }, 0, TIME_PERIOD1);


                                        // No size from the feed, so the control is measured to 320
                                        // by 50 dp, which at density 2.0 is 640 by 100 px.
                                        if (adWidth == 0 && adHeight == 0) {
                                            Config.LogDebug("AdControl", "case 2 width: " + adWidth + ". Height: + " + adHeight);
                                            final Resources r = AdControl.this.getResources();
                                            final int TABLET_BANNER_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, r.getDisplayMetrics());
                                            final int TABLET_BANNER_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
                                            AdControl.this.measure(MeasureSpec.makeMeasureSpec(TABLET_BANNER_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(TABLET_BANNER_HEIGHT, MeasureSpec.EXACTLY));
                                        } else {
                                            Config.LogDebug("AdControl", "case 1 width: " + adWidth + ". Height: " + adHeight);
                                            final Resources r = AdControl.this.getResources();
                                            final int TABLET_BANNER_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, r.getDisplayMetrics());
                                            final int TABLET_BANNER_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, r.getDisplayMetrics());
                                            AdControl.this.measure(MeasureSpec.makeMeasureSpec(TABLET_BANNER_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(TABLET_BANNER_HEIGHT, MeasureSpec.EXACTLY));
                                        }

                                        if (onPMAdListener != null) {
                                            onPMAdListener.onAdLoadCompleted();
                                        }
                                        // Added after measuring, so the control already has its
                                        // final size.
                                        AdControl.this.addView(banner);

                                    }

                                    @Override
                                    public void onBannerFailed(String error) {
                                        Config.LogDebug("mraid", "onBannerFailed");
                                    }

                                    @Override
                                    public void onBannerExpanded() {
                                        Config.LogDebug("mraid", "onBannerExpanded");
                                    }

                                    @Override
                                    public void onBannerCollapsed() {
                                        Config.LogDebug("mraid", "onBannerCollapsed");
                                    }

                                    @Override
                                    public void onBannerClicked() {
                                        Config.LogDebug("mraid", "onBannerClicked");
                                        Commons.logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker", AdControl.this.getContext());
                                        if (adMobDFPClickListener != null) {
                                            adMobDFPClickListener.onClick();
                                        }
                                    }
                                }, adItem, adRequestNanoTime);

                                // The clocks for this load start from now.
                                stopwatch = new Chronometer(context);
                                mLastStopTime = 0;

                                globalTimeTracker = new Chronometer(context);
                                mGlobalLastStopTime = 0;

                                startGlobalTimer();

                                //fire a 0sec rate count
                                Log.d("viewability", "Fire 0 second visibility tracker");
                                fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);
                                Log.d("viewability", "requestID: " + adItem.banner.bannerid + adRequestNanoTime);
                                pixelsBannerViewabilityDetector.cancel();
                                pixelsBannerViewabilityDetector = new Timer();
                                final int TIME_PERIOD5 = 250;
                                pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                                    public void run() {

                                        try {
                                            ViewGroup parent = (ViewGroup) AdControl.this.getParent();
                                            Rect yourRect = new Rect();
                                            parent.getHitRect(yourRect);

                                            boolean isVisible;
                                            int visibleRate = getVisiblePercent(AdControl.this);
                                            // Reads the flag written by
                                            // mraidBannerVisibilityDetector; the two timers share
                                            // state only through this preference file.
                                            isVisible = context.getSharedPreferences(adItem.banner.bannerid + adRequestNanoTime, Context.MODE_PRIVATE).getBoolean("view", false);

                                            // Both the on-screen rectangle and the stored flag
                                            // must hold. This task does not check
                                            // appIsInBackground.
                                            if (getLocalVisibleRect(yourRect) && isVisible) {
                                                if (visibleRate >= 1) {
                                                    if(!impressionTrackerFired) {
                                                        Config.LogDebug("impression", "11 impression hit");
                                                        impressionTrackerFired = true;
                                                        Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker", AdControl.this.getContext());

                                                        if (enableOMSDK) {
                                                            new Thread(new Runnable() {
                                                                public void run() {

                                                                    while(nanoTimeadSessionMap.get(adRequestNanoTime) == null){
                                                                        //do nothing
                                                                    }
                                                                    ((Activity) context).runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {

                                                                            try {
                                                                                Log.d("omsdk", "READING FINISHED " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + " for ... " + adRequestNanoTime);
                                                                                AdEvents adEvents = AdEvents.createAdEvents(nanoTimeadSessionMap.get(adRequestNanoTime));
                                                                                Config.LogDebug("omsdk", "11 impressionOccurred: " + AdControl.nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId());
                                                                                adEvents.impressionOccurred();
                                                                                try{
                                                                                    nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                                                    nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                                                                }catch(Exception e){
                                                                                    //do nothing
                                                                                }

                                                                            } catch (IllegalArgumentException | IllegalStateException ee) {
                                                                                if (nanoTimeadSessionMap.get(adRequestNanoTime) != null) {
                                                                                    Log.d("omsdk", "11 problem with impression " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + ":" + ee);
                                                                                } else {
                                                                                    Log.d("omsdk", "11 problem with impression " + ee);
                                                                                }

                                                                                try{
                                                                                    nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                                                    nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                                                                }catch(Exception e){
                                                                                    //do nothing
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }).start();

                                                        }
                                                    }
                                                }
                                                if (visibleRate >= 50) {
                                                    startViewabilityCheck(adItem.tracker.viewability_tracker_url, visibleRate);
                                                } else {
                                                    pauseViewabilityCheck();
                                                }
                                            } else {
                                                pauseViewabilityCheck();
                                            }

                                        } catch (Exception ee) {
                                            Log.d("viewability", "checking viewability: " + ee);
                                        }


                                    }
                                }, 0, TIME_PERIOD5);

								fireComscoreTracker(adItem);
                                fireThirdPartyTrackers(adItem);
                                FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

                            } else {



                                adWidth = adItem.banner.banner_width;
                                adHeight = adItem.banner.banner_height;
                                // Standard banner: the webview's onPageFinished creates the OMID
                                // session that the impression thread below waits for.
                                standardBannerAction(adItem, clickListener);
								fireComscoreTracker(adItem);
                                fireThirdPartyTrackers(adItem);
                                FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);


                                stopwatch = new Chronometer(context);
                                mLastStopTime = 0;

                                globalTimeTracker = new Chronometer(context);
                                mGlobalLastStopTime = 0;

                                startGlobalTimer();

                                //fire a 0sec rate count
                                Log.d("viewability", "Fire 0 second visibility tracker");
                                fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

                                pixelsBannerViewabilityDetector.cancel();
                                pixelsBannerViewabilityDetector = new Timer();
                                final int TIME_PERIOD7 = 250;
                                pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                                    public void run() {

                                        try {
                                            ViewGroup parent = (ViewGroup) AdControl.this.getParent();
                                            Rect yourRect = new Rect();
                                            parent.getHitRect(yourRect);

                                            int visibleRate = getVisiblePercent(AdControl.this);
                                            // Same thresholds as native video: 1 percent for the
                                            // impression and 50 percent for view time.
                                            if (getLocalVisibleRect(yourRect) && !appIsInBackground) {
                                                if (visibleRate >= 1) {
                                                    if(!impressionTrackerFired) {
                                                        Config.LogDebug("impression", "2 impression hit");
                                                        impressionTrackerFired = true;
                                                        Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker", AdControl.this.getContext());

                                                        //for omsdk use
                                                        if (enableOMSDK) {
                                                            new Thread(new Runnable() {
                                                                public void run() {

                                                                    while(nanoTimeadSessionMap.get(adRequestNanoTime) == null){
                                                                        //do nothing
                                                                    }
                                                                    ((Activity) context).runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {

                                                                            try {
                                                                                Log.d("omsdk", "READING FINISHED " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + " for ... " + adRequestNanoTime);
                                                                                AdEvents adEvents = AdEvents.createAdEvents(nanoTimeadSessionMap.get(adRequestNanoTime));
                                                                                Config.LogDebug("omsdk", "2 impressionOccurred: " + AdControl.nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId());
                                                                                adEvents.impressionOccurred();
                                                                                try{
                                                                                    nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                                                    nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                                                                }catch(Exception e){
                                                                                    //do nothing
                                                                                }

                                                                            } catch (IllegalArgumentException | IllegalStateException ee) {
                                                                                if (nanoTimeadSessionMap.get(adRequestNanoTime) != null) {
                                                                                    Log.d("omsdk", "2 problem with impression " + nanoTimeadSessionMap.get(adRequestNanoTime).getAdSessionId() + ":" + ee);
                                                                                } else {
                                                                                    Log.d("omsdk", "2 problem with impression " + ee);
                                                                                }

                                                                                try{
                                                                                    nanoTimeadSessionMap.get(adRequestNanoTime).finish();
                                                                                    nanoTimeadSessionMap.put(adRequestNanoTime, null);
                                                                                }catch(Exception e){
                                                                                    //do nothing
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }).start();

                                                        }
                                                    }
                                                }
                                                if (visibleRate >= 50) {
                                                    startViewabilityCheck(adItem.tracker.viewability_tracker_url, visibleRate);
                                                } else {
                                                    pauseViewabilityCheck();
                                                }
                                            } else {
                                                pauseViewabilityCheck();
                                            }

                                        } catch (Exception ee) {
                                            Log.d("viewability", "checking viewability: " + ee);
                                        }


                                    }
                                }, 0, TIME_PERIOD7);

                            }
                        } catch (Exception e) {
                            Log.d("AdControl", "banner error: " + e);
                        }
                        break;
                    // Unknown types are reported as failures; under mediation the callback is
                    // posted to the UI thread.
                    default:
                        if (onPMAdListener != null) {
                            if (adMobDFPClickListener != null) {
                                try {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onPMAdListener.onFailedToLoad(new Exception("Unknown Banner Type"));
                                        }
                                    });
                                } catch (Exception e) {
                                    Config.LogDebug("AdControl", "mediation onfailedtoload error: " + e);
                                }
                            } else {
                                onPMAdListener.onFailedToLoad(new Exception("Unknown Banner Type"));
                            }
                        }
                        break;
                }
            }


        } else {
            // No usable banner, so failure is reported the same way.
            if (onPMAdListener != null) {
                if (adMobDFPClickListener != null) {
                    try {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
                            }
                        });

                    } catch (Exception ee) {
                        Config.LogDebug("AdControl", "mediation onfailedtoload error: " + ee);
                    }
                } else {
                    onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
                }
            }
        }
    }
	
	// Fills the __name__ placeholders of a tracker template and sends the result from a new
	// thread. The known names are va, vat, vap and vatt, where vatt is the duration in seconds.
	// Other placeholders stay as they are, because no replacement is appended for them. With va 1,
	// vat 5, vap 100 and 5250 ms, __vat__ becomes 5 and __vatt__ becomes 5.25. A null template
	// makes the matcher throw, which is swallowed; the empty result then fails inside the thread,
	// so nothing is sent.
	private void fireViewabilityTracker(String impressionUrlHolder, final int va, final int vat, final int vap,long vatt) {
		
       double duration =  vatt/1000.0;
        
		// Double-brace initialisation: an anonymous HashMap subclass filled in its initializer.
		final Map<String,String> values = new HashMap<String,String>() {{
		      put("va", "" + va);
		      put("vat", "" + vat);
		      put("vap", "" + vap);
		      put("vatt", ""+duration);
		   }};
		   
		 StringBuffer sb = new StringBuffer();
		 
		 try {
         // Non-greedy, so each placeholder matches only up to its own closing double underscore.
         Pattern p = Pattern.compile("__(.+?)__");
         final Matcher m = p.matcher(impressionUrlHolder);

         while(m.find())
         {
             String value = values.get(m.group(1));
             if(value != null)
                 m.appendReplacement(sb, value);
         }
         // Copies the text after the last match.
         m.appendTail(sb);
		 } catch (Exception e) {}
       final String toBeFired = sb.toString();
 
		///send viewability tracker to server
		Thread sendViewabilityTracker = new Thread(new Runnable() {  
		        public void run() {  
		        	try {  
		        		URL targetURL = new URL(toBeFired);  
		        		   HttpURLConnection urlConnection = (HttpURLConnection)targetURL.openConnection();
		        		   // Requests carry the saved user agent.
		        		   urlConnection.setRequestProperty("User-Agent", Config.getSavedUserAgent(getContext()));
		        		   try {
		        			     // getInputStream sends the request; the body is not read.
		        			     BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
		        			   } finally {
		        			     urlConnection.disconnect();
		        			   }
		        	}catch (Exception e) {		
		        			}  
		        }  
		    });  		
		///launch background thread
		sendViewabilityTracker.start();
	}
	
	// Stops the stopwatch and records the stop time, but only while counting. The paused flag
	// makes repeated calls from the 250 ms tasks do nothing.
	private void pauseViewabilityCheck() {
		try {
			if(false==paused) {
				Config.LogDebug("viewability", "pause viewability");
				chronometerPause();
				paused = true;
				running = false;
			}
		}catch(Exception e) {
			Config.LogDebug("viewability","error with timer: "+e);
		}
	}
	
	// Starts the global clock once per load. With mGlobalLastStopTime at 0, as each load sets it,
	// the base is now; otherwise the paused span is added to the base.
	private void startGlobalTimer() {
		if(!globalTimerRunning) {
			if(mGlobalLastStopTime == 0){
				globalTimeTracker.setBase(SystemClock.elapsedRealtime());
			}else{
			     globalIntervalOnPause =(SystemClock.elapsedRealtime() - mGlobalLastStopTime);
			     globalTimeTracker.setBase(globalTimeTracker.getBase() + globalIntervalOnPause);
			}
		Config.LogDebug("viewability", "Global timer started!");
		globalTimeTracker.start();
		globalTimerRunning = true;
		globalTimerPaused = false;
	   }
	}
	
	// Starts the stopwatch if it is not counting, then compares the counted milliseconds with the
	// 1, 5, 15 and 30 second marks. Each mark fires at most once, with vat set to the mark and
	// vatt set to the time since load start. A long gap between ticks can cross several marks in
	// one call, and each of them fires. From 30 seconds on, the viewability task is cancelled, so
	// counting stops for this load. For example, viewed 4 s, hidden 10 s, then viewed 2 s gives
	// 6000 ms, so the 1 and 5 second marks have fired.
	private void startViewabilityCheck(final String impressionUrlHolder, final int vap) {
		if(false==running) {
			Config.LogDebug("viewability","starting chronometer");
			chronometerStart();
			running = true;
			paused = false;
		}
		try {
		long now = SystemClock.elapsedRealtime();
		// The base was shifted forward by every pause, so this is viewed time only.
		elapsedMillis = ( now - stopwatch.getBase());
		// va is 1 for every milestone report; only the 0-second start records send 0.
		final int va=1;
		int vatHolder = 0;
		Config.LogDebug("viewability", "view time: "+elapsedMillis);
		
		///first viewability count
		if (elapsedMillis >= 1000 && false == adControl1SecondViewed) {
			adControl1SecondViewed=true;
			vatHolder = 1;
			Config.LogDebug("viewability","1 second marked");
			fireViewabilityTracker(impressionUrlHolder, va, vatHolder, vap,SystemClock.elapsedRealtime() - globalTimeTracker.getBase());
		}
		
		///5 sec viewability count
		if (elapsedMillis >= 5000 && false == adControl5SecondsViewed) {
			adControl5SecondsViewed=true;
			vatHolder = 5;
			Config.LogDebug("viewability","5 second marked");
            fireViewabilityTracker(impressionUrlHolder, va, vatHolder, vap,SystemClock.elapsedRealtime() - globalTimeTracker.getBase());
		}
		
		///15 sec viewability count
		if (elapsedMillis >= 15000 && false == adControl15SecondsViewed) {
			adControl15SecondsViewed=true;
			vatHolder = 15;
			Config.LogDebug("viewability","15 second marked");
            fireViewabilityTracker(impressionUrlHolder, va, vatHolder, vap,SystemClock.elapsedRealtime() - globalTimeTracker.getBase());
		}
		
		///30 sec viewability count
		if (elapsedMillis >= 30000) {
			if(false==adControl30SecondsViewed) {
				adControl30SecondsViewed=true;
				vatHolder = 30;
				Config.LogDebug("viewability","30 second marked");
				fireViewabilityTracker(impressionUrlHolder, va, vatHolder, vap,SystemClock.elapsedRealtime() - globalTimeTracker.getBase());
			}
			// Past 30 seconds no further mark exists, so the 250 ms task is cancelled here.
			Log.d("viewability", "terminated");
			//terminate the timer, we dont need it anymore 
			pixelsBannerViewabilityDetector.cancel();
		}
		
		}catch(Exception e) {
			Log.d("viewability",  "error caught: "+e);
		}
		
	}	
	
  // Stores the video and see-more links and the activity tracker for the inline player. A missing
  // part of the item shows a toast instead.
  private void nativeVideoAdBannerAction(com.elmefen.CommonXMLHandler.AdRoot mrootAd) {
		try {
			setVideoLink(mrootAd.banner.banner_content_url);
			
			setSeeMoreURL(mrootAd.expended_content.expended_content_url);
			//setting activity tracker
			trimmedActivityTracker=mrootAd.tracker.activity_tracker_url;
			
		}catch(Exception ex) {
			Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
		
	}
	
  // Sends the item's comscore_url on a new thread with the saved user agent. Any failure,
  // including a null URL, is ignored.
  private void fireComscoreTracker(final com.elmefen.CommonXMLHandler.AdRoot mrootAd) {
		
		Thread fireComscore = new Thread(new Runnable() {
 			public void run() {
		try {
	        //firing comscore
	        URL comscoreURL = new URL(mrootAd.tracker.comscore_url);
	        HttpURLConnection urlConnection = (HttpURLConnection)comscoreURL.openConnection();
	        urlConnection.setRequestProperty("User-Agent", Config.getSavedUserAgent(getContext()));
	        try {
	          BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());		      
	        } finally {
	          urlConnection.disconnect();
	        }
	      } catch (Exception ex) {
	      }
 			}
		});
		fireComscore.start();
		
	}
	
  // Finds the first thirdparty_view_tracker block in the raw ad XML, wraps it in a root element
  // and parses it with DOM. Each thirdparty_view_tracker_url child is then fired on its own
  // thread. Any exception during extraction or parsing drops all of them silently.
  private void fireThirdPartyTrackers(com.elmefen.CommonXMLHandler.AdRoot mrootAd) {
		
		if(!adjxmlFile.equals("")) {
		//parse third party trackers
    	try {
			///this is to get thirdparty_view_tracker subtag from admodel
			Pattern xmlpattern = Pattern.compile("<thirdparty_view_tracker>(.+?)</thirdparty_view_tracker>");
			// Without DOTALL the dot does not cross line breaks, so the block must sit on one
			// line. Otherwise find fails and group(1) throws into the outer catch.
			Matcher match = xmlpattern.matcher(adjxmlFile);
			match.find();
			String fixedXML="<root>"+match.group(1)+"</root>";
			
	        //begin parsing third party trackers
	        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = fact.newDocumentBuilder();
	        Document doc = builder.parse(new InputSource(new ByteArrayInputStream(fixedXML.getBytes("utf-8"))));
	        Element elementAdRoot = doc.getDocumentElement();
	        NodeList nlAdRoots = elementAdRoot.getChildNodes();
	        
	        ArrayList<String> trackerUrls= new ArrayList<String>();
	        
          if(null!=nlAdRoots) {
       		int ni=nlAdRoots.getLength();
       		if(ni > 0){
       			
        	// Only element children named thirdparty_view_tracker_url count; text and other nodes
        	// are skipped. A block holding two such elements yields two requests.
        	for (int i = 0; i < ni; i++) {
        		if (nlAdRoots.item(i).getNodeType() == Node.ELEMENT_NODE) {
        			Element elementBanner = (Element)nlAdRoots.item(i);
	            	if(elementBanner.getNodeName().equals("thirdparty_view_tracker_url")){
	            		///parsing for thirdparty_view_tracker_url starts here. 
	            		String thirdParty = elementBanner.getTextContent();
	            		Log.d("thirdpartytrack", "tracker: "+thirdParty);
	            		trackerUrls.add(thirdParty);
		    }
	            	 
	            	}
        	}
       		}
          }
          
          if(!trackerUrls.isEmpty()) {
        	  for(int i=0; i<trackerUrls.size(); i++){
        		  // A final copy of the index for the anonymous Runnable.
        		  final int index=i;
        		Thread firethirdpartytrackers = new Thread(new Runnable() {  
        		        public void run() {  
        		        	try {  
        		        		URL targetURL = new URL(trackerUrls.get(index).toString());
        		        		
        		        		// The cast matches the scheme; either way the request is the same
        		        		// GET with the saved user agent.
        		        		if(targetURL.getProtocol().equals("https")){
        		        			HttpsURLConnection urlConnection = (HttpsURLConnection)targetURL.openConnection();
        		        			urlConnection.setRequestProperty("User-Agent", Config.getSavedUserAgent(getContext()));
        		        			try {
        		        				BufferedInputStream in = new BufferedInputStream (urlConnection.getInputStream());
        		        			} finally {
        		        				urlConnection.disconnect();
        		        			}
        		        		} else {
        		        			HttpURLConnection urlConnection = (HttpURLConnection)targetURL.openConnection();
        		        			urlConnection.setRequestProperty("User-Agent", Config.getSavedUserAgent(getContext()));
        		        			try {
        		        				BufferedInputStream in = new BufferedInputStream (urlConnection.getInputStream());
        		        			} finally {
        		        				urlConnection.disconnect();
        		        			}
        		        		}

        		        		
        		        	} catch (Exception e) {  
        		        		Config.LogDebug("thirdpartytrack","thirdpartytrack fire failed." + e.toString());	
        		        	}  
        		        }  
        		    });  		
        		///launch background threads
        		firethirdpartytrackers.start();
        	  }
          } 
        	}
    	 catch (Exception e) {
	    	}
		}
	}
	
	// Read on the next setSID.
	public void setUserAttributes(Bundle attributes) {
		userAttributes = attributes;
	}
	
	// Builds the overlay browser. With user_interaction YES the page handles its own taps;
	// otherwise the SDK click listener is attached.
	private ClassicBrowser overlayBannerBrowser(final com.elmefen.CommonXMLHandler.AdRoot mrootAd, final OnClickListener onDialogKilledListener) {
		return	mrootAd.banner.user_interaction.equals("YES") ? new TransparentBrowser(context, language, mrootAd, onDialogCreateListener, adRequestNanoTime):
		        new TransparentBrowser(context,language,mrootAd,onDialogKilledListener, onDialogCreateListener, adRequestNanoTime);
	}
	
	// Same choice, for the full-screen interstitial browser.
	private ClassicBrowser crazyBannerBrowser(final com.elmefen.CommonXMLHandler.AdRoot mrootAd, final OnClickListener onDialogKilledListener) {
		return	mrootAd.banner.user_interaction.equals("YES") ? new FullScreenBrowser(context, language, mrootAd, onDialogCreateListener, adRequestNanoTime):
		        new FullScreenBrowser(context,language,mrootAd,onDialogKilledListener, onDialogCreateListener, adRequestNanoTime);
	}
	
	private ClassicBrowser splashBannerBrowser(final com.elmefen.CommonXMLHandler.AdRoot mrootAd, final OnClickListener onDialogKilledListener) {
		// Forced on the item, so splashBannerInit's NO check never hides the close button of a
		// splash.
		mrootAd.banner.close_button="YES";
		
		return	mrootAd.banner.user_interaction.equals("YES") ? new ClassicBrowser(context, language, mrootAd, onDialogCreateListener, adRequestNanoTime):
		        new ClassicBrowser(context,language,mrootAd,onDialogKilledListener, onDialogCreateListener, adRequestNanoTime);
	}
	
	// Configures a browser dialog for splash, overlay or full-screen ads: close button and logo
	// visibility, click forwarding, close and load callbacks, and then the content. Image content
	// is wrapped in an img tag at a fixed scale of 0.5. HTML content uses the display width, or
	// CustomWidth, over banner_width. Anything else is loaded as a URL. Failures are reported
	// through onFailedToLoad.
	private void splashBannerInit(final com.elmefen.CommonXMLHandler.AdRoot adItem, final ClassicBrowser adBroswer) {
		try {
			
			if(adItem.banner.close_button.equals("NO")) {
				adBroswer.setCloseButtonVisibility(View.GONE);
			}
			adBroswer.setImageLogoVisibility(View.GONE);
			adBroswer.setAdMobDFPClickListener(new AdMobDFPClickListener() {
				
				@Override
				public void onClick() {
					Config.LogDebug("AdControl", "AdMob/DFP onClick");
					if(adMobDFPClickListener != null){
						adMobDFPClickListener.onClick();
					}
				}
			});
			
			adBroswer.setOnPMAdListener(new OnPMAdListener() {
				
				@Override
				public void onFeedCompleted() {
					
				}
				
				@Override
				public void onFailedToLoad(Exception e) {
					
				}
				
				@Override
				public void onBrowserClosed() {
					// Closing the browser stops any pending auto-dismiss before the app is
					// notified.
					try {
					    autoDismissScheduler.cancel();
					}catch(Exception ex) {
						
					}
					if(onPMAdListener != null){
						onPMAdListener.onBrowserClosed();
					}
				}
				
				@Override
				public void onAdLoadCompleted() {
					Config.LogDebug("AdControl", "Regular crazy ad is READY");
					// On the non-MRAID path, readiness for showAd comes from here.
					interstitialIsReady = true;
					if(onPMAdListener != null){
						onPMAdListener.onAdLoadCompleted();
					}
					// autodismiss is in seconds: 5 schedules dismissal after 5000 ms, after which
					// the dialog is dismissed and the control destroyed on the UI thread. A value
					// of 0 or less disables it.
					if(adItem.banner.autodismiss>0) {
						Config.LogDebug("AdControl", "autodismiss: "+adItem.banner.autodismiss);
						// A new Timer, since an earlier one may have been cancelled.
						autoDismissScheduler = new Timer();
						autoDismissScheduler.schedule(new TimerTask() {
						
						@Override
						public void run() {
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									//dismiss dialog because its time lapse reach
									Config.LogDebug("AdControl", "Dismissing using autodismiss");
									adBroswer.dismiss();
									try {
									 //destroy ad control
									 destroyAd();
									}catch(Exception ae) {
										Config.LogDebug("AdControl", "autodismiss destroyad: "+ae);
									}
					     	  }
				       });
						}
						
					},
					//autodismiss is given in seconds
						adItem.banner.autodismiss*1000);
					}
				}
				
			});
			
			//default interstitial width
			int b_width = CustomWidth > 0 ? CustomWidth : display.getWidth() ;
			// Example: 1080 px over a 320 banner gives 3.375. The page divides this by a
			// devicePixelRatio of 3.0 and rounds up to hundredths, giving 1.13.
			float scaleBy = (float) b_width/adItem.banner.banner_width;
			
			if (adItem.banner.banner_content_type.equals("image")) {
				Config.LogDebug("AdControl", "Interstitial Resource is Image");
				// The image is scaled to the full page width.
				String interstitialImageData = "<img style=\"width:100%\" src=\""+adItem.banner.banner_content_url+"\"/>";
				adBroswer
						.loadDataWithBaseURL(
								String
										.format(
												"<!DOCTYPE><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv='X-UA-Compatible' content='chrome=1'><meta name='viewport' content='width=device-width' />"
														+ "<script>var _scale = %f/window.devicePixelRatio;_scale = Math.ceil(_scale*100)/100;document.querySelector('meta[name=\"viewport\"]').content = \"width=device-width, initial-scale=\"+_scale+\", maximum-scale=\"+_scale;</script>"
														+ "</head>"
														+ "<body style='text-align: center;margin: 0px;padding: 0px'>%s</body></html>",
												0.5,
												"<script>"+OMID_JS_SERVICE_CONTENT+"</script>"+"<script>"+OMID_JS_VERIFICATIONSCRIPT+"</script>"+"<script>function sdkVersion(){var "+"jsonData = {platform: \"android\",version: \"4.1.0.8\"};return jsonData;}</script>"+
														"<script type=\"text/javascript\">document.addEventListener(\"DOMContentLoaded\", function() {JSInterface.domContentLoaded();});</script>" +
														interstitialImageData) );
			} else if (adItem.banner.banner_content_type.equals("html")) {
				Config.LogDebug("AdControl", "Interstitial Resource is Html");
				String htmlData = adItem.banner.banner_content_url;
				adBroswer
						.loadDataWithBaseURL(
								String
										.format(
												"<!DOCTYPE><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv='X-UA-Compatible' content='chrome=1'><meta name='viewport' content='width=device-width' />"
														+ "<script>var _scale = %f/window.devicePixelRatio;_scale = Math.ceil(_scale*100)/100;document.querySelector('meta[name=\"viewport\"]').content = \"width=device-width, initial-scale=\"+_scale+\", maximum-scale=\"+_scale;</script>"
														+ "</head>"
														+ "<body style='text-align: center;margin: 0px;padding: 0px'>%s</body></html>",
												scaleBy,
												"<script>"+OMID_JS_SERVICE_CONTENT+"</script>"+"<script>"+OMID_JS_VERIFICATIONSCRIPT+"</script>"+"<script>function sdkVersion(){var "+"jsonData = {platform: \"android\",version: \"4.1.0.8\"};return jsonData;}</script>"+
												"<script type=\"text/javascript\">document.addEventListener(\"DOMContentLoaded\", function() {JSInterface.domContentLoaded();});</script>" +
												htmlData) );
			} else {
				Config.LogDebug("AdControl", "Interstitial Resource is Link");
				// Neither image nor html, so the content URL is opened directly.
				adBroswer.loadUrl(adItem.banner.banner_content_url);
			}
			
			adBroswer.setAdMobDFPClickListener(adMobDFPClickListener);
		}catch(Exception ex) {
 			 // Under mediation the failure is posted to the UI thread; otherwise it is reported
 			 // directly.
 			 ex.printStackTrace();
 			 if(onPMAdListener!= null)
             {
                if(adMobDFPClickListener != null)
                {
                	try {
                		((Activity) context).runOnUiThread(new Runnable() {
                			@Override
        					public void run() {
        						onPMAdListener.onFailedToLoad(ex);
        					}
        				});
                	}catch(Exception e) {
                		Config.LogDebug("AdControl", "mediation onfailedtoload error: "+e);
                	}
                } else {
               	    onPMAdListener.onFailedToLoad(ex);
                }
             }
 		}
	}
	
	// Opens one media dialog at a time. The static isShown flag blocks a second dialog while one
	// is up, and both cancel and dismiss clear the flag and report the browser closed.
	private void audioBannerAction(final com.elmefen.CommonXMLHandler.AdRoot mrootAd) {
		if(MediaPlayerDialog.isShown.get()) {
			Config.LogDebug("Commons", "Banner double Clicked");
			///DO NOTHING				
		} else {
			//set status to true
			MediaPlayerDialog.isShown.set(true);
			
			try {
				MediaPlayerDialog playerDialog = new MediaPlayerDialog(context, null);
				playerDialog.setMediaPath(mrootAd.banner.banner_content_url);
				playerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						MediaPlayerDialog.mediaDialog = null;
						MediaPlayerDialog.isShown.set(false);
						if(onPMAdListener != null){
							onPMAdListener.onBrowserClosed();
						}
						
					}
				});
				
				playerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						MediaPlayerDialog.mediaDialog = null;
						MediaPlayerDialog.isShown.set(false);
						if(onPMAdListener != null){
							onPMAdListener.onBrowserClosed();
						}	
					}
				});
				
				// Playback starts before the dialog is shown.
				playerDialog.startPlay();
				playerDialog.show();
			}catch(Exception ex) {
				Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
				ex.printStackTrace();
			}
			
		}	
	}
	
	private void videoBannerAction(final com.elmefen.CommonXMLHandler.AdRoot intentAd) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(intentAd.banner.banner_content_url), "video/*");
            Commons.justPlayVideoBanner = true;
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}catch(Exception ex) {
			Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}

    // Renders a non-MRAID banner in a fresh webview. Without user interaction, a click layer
    // covers the webview. bannerRatio becomes adHeight over adWidth, and when sizes are obeyed the
    // control is measured to the dp size. Image content is wrapped in HTML with the OMID scripts,
    // HTML content is loaded with a viewport fix, and a link is fetched by FetchURLSourceBanner.
    // onPageFinished then shows the control, starts an OMID session and reports load completion.
    private void standardBannerAction(final CommonXMLHandler.AdRoot adItem, final View.OnClickListener onClickListener)
    {
        initWebView();

        if (!adItem.banner.user_interaction.equals("YES"))
        {
            clickLayer = new FrameLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Aligning all four edges to the webview makes the layer cover it exactly.
            params.addRule(ALIGN_LEFT, webview.getId());
            params.addRule(ALIGN_RIGHT, webview.getId());
            params.addRule(ALIGN_TOP, webview.getId());
            params.addRule(ALIGN_BOTTOM, webview.getId());
            clickLayer.setClickable(true);
            clickLayer.setOnClickListener(onClickListener);

            addView(clickLayer, params);
        }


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
            float height = adHeight;
            float width = adWidth;
            // Float division, so 50 over 320 is 0.15625.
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
                    int width_pixel = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, adWidth,
                            r.getDisplayMetrics());
                    int height_pixel = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, adHeight,
                            r.getDisplayMetrics());
                    // Exact measure to the dp size: 320 by 50 dp at density 2.0 is 640 by 100 px.
                    measure(MeasureSpec.makeMeasureSpec(width_pixel, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height_pixel, MeasureSpec.EXACTLY));
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // 0 unless setCustomWidth was called.
        int webViewWidth=0;
        if (CustomWidth > 0)
        {
            webViewWidth = CustomWidth;
        }

        short layoutWidth = adItem.banner.banner_width;

        if (adItem.banner.banner_content_type.equals("image"))
        {
            Config.LogDebug("AdControl", "Banner Resource is Image");

            // Mediated image banner: a fixed viewport at device width, with no scaling.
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

                webview.loadDataWithBaseURL(null,
                        "<head><style>*{ -webkit-tap-highlight-color: rgba(0,0,0,0.0);} "
                                + "body { background-color:transparent; margin:0px; padding:0px;}</style>"
                                + "<meta name=\"viewport\" "
                                + "content=\"width=device-width,user-scalable=no,initial-scale=1,maximum-scale=1\">"
                                + "</head><script>" + OMID_JS_SERVICE_CONTENT + "</script><script>" + OMID_JS_VERIFICATIONSCRIPT + "</script>"
                                + "<body><div align=\"center\">" + htmlForAdMobMediation + jsForAdMobMediationClickLayer,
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
                // Page scale for the image. CustomWidth 960 over a 320 banner gives 3.0, which the
                // page divides by devicePixelRatio; at 3.0 the viewport scale becomes 1.00.
                double scale = (double) webViewWidth / layoutWidth;

                webview.loadDataWithBaseURL(null,
                        "<script>" + OMID_JS_SERVICE_CONTENT + "</script><script>" + OMID_JS_VERIFICATIONSCRIPT + "</script>" + String.format(html,  scale, htmlImage), "text/html", "utf8", null);
            }
        }
        else if (adItem.banner.banner_content_type.equals("html"))
        {
            Config.LogDebug("AdControl", "Banner Resource is Html");

            // The HTML content is inserted unchanged inside a centred div, followed by the
            // viewport script.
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
            // Link content: the page is fetched in the background and loaded with a computed base
            // URL.
            new FetchURLSourceBanner().execute(adItem.banner.banner_content_url);
        }

        // Replaced on every standard load, so the session created below belongs to this load.
        webview.setWebViewClient(new CustomWebViewClient(context, language,
                                                            adItem, onDialogCreateListener, adRequestNanoTime)
        {

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // The control has been hidden since init; it becomes visible only once the page
                // has loaded.
                setVisibility(VISIBLE);

                Config.LogDebug("AdControl", "onPageFinished");
                // Within this class this is the only place a live session is stored in the map,
                // which releases every impression thread waiting on this request key.
                if (enableOMSDK) {
					try {
						// An empty custom reference string is passed.
						adsessionContext = AdSessionContext.createHtmlAdSessionContext(partner, webview, "");
					}
					catch (IllegalArgumentException iargex)
					{
						Log.d("omsdk", "error adsession context: " + iargex);
					}
					
					try {
						// Owner.NATIVE lets this Java code report the impression through AdEvents.
						adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, null, false);
					}
					catch (IllegalArgumentException iargex)
					{
						Log.d("omsdk", "error adsession config: " + iargex);
					}
					
					// new ad session to measure this impression
					AdSession newSession = AdSession.createAdSession(adSessionConfiguration, adsessionContext);
					Log.d("omsdk", "creating new ad session...." + newSession.getAdSessionId());
					try {
						newSession.addFriendlyObstruction(clickLayer);
						Log.d("omsdk", "added friendly obstruction.");
					}
					catch (IllegalArgumentException iargex)
					{
						Log.d("omsdk", "problem adding friendly obstruction.");
					}
							
							
					try {
						newSession.registerAdView(webview);
					}
					catch (IllegalArgumentException iargex)
					{
						Log.d("omsdk", "error adcontrol registration: " + iargex);
					}
					newSession.start();


					Log.d("omsdk", "AdControl putting (" + adRequestNanoTime + ", " + newSession.getAdSessionId() + " into hashmap.");
					// Storing the session here releases the waiting impression threads.
					nanoTimeadSessionMap.put(adRequestNanoTime, newSession);
                }

                try
                {
                    // Load completion is reported after the session exists.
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

    // Must be an Activity, because many paths cast it.
    public void setContext(Context context)
    {
        this.context = context;
    }

    // Returns the feed width in dp, not pixels; it is 0 before any sized feed.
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
        // This converts dp to pixels. 320 at density 3.0 gives 960, and the result is truncated. It
        // needs context to be set first.
        CustomWidth = (int) (width * context.getResources().getDisplayMetrics().density);
    }

    public void setOnPreCacheCompletedListener(OnPreCacheCompletedListener onPreCacheCompletedListener)
    {
        this.onPreCacheCompletedListener = onPreCacheCompletedListener;
    }

    public void setOnPreCacheFailedListener(OnPreCacheFailedListener onPreCacheFailedListener)
    {
        this.onPreCacheFailedListener = onPreCacheFailedListener;
    }

    // Stores "latitude,longitude" in the static Commons.gpsLocation, for example "1.3,103.8", and
    // then requests as usual.
    public void setSID(String SID, double latitude, double longitude)
    {
        Config.LogDebug("AdControl", "set SID with GPS, latitude:" + latitude + " longitude:" + longitude);
        Commons.gpsLocation = latitude + ","
                + longitude;
        setSID(SID);
    }

    // Drops exactly one call when an MRAID interstitial has been shown and the window went GONE
    // since. Both flags are then cleared, and adCallWasBlocked makes showAd skip the MRAID
    // interstitial. Any other case, or onResumeAd false, goes straight to setSID.
    public void setSID(String SID, boolean onResumeAd)
    {
        Config.LogDebug("AdControl", "onResumeAd: " + onResumeAd);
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
    // Loads a VAST document from the URL. vastReady reports readiness, starts playback and sets
    // the view flag that the rewarded viewability task reads. Other events map to the rewarded
    // listener. Error codes 0 to 6 map to fixed messages, and other codes produce no callback.
    private void playRewardedVideo(String url, CommonXMLHandler.AdRoot adItem)
    {
        vastPlayer = new VASTPlayer(context, new VASTPlayer.VASTPlayerListener() {
            @Override
            public void vastReady() {
                if (onPMRewardedVideoListener != null)
                    onPMRewardedVideoListener.rewardedVideoReady();

                vastPlayer.play();

                context.getSharedPreferences(adItem.banner.bannerid + adRequestNanoTime, Context.MODE_PRIVATE).edit().putBoolean("view", true).apply();
            }

            @Override
            public void vastError(int errorCode) {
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

    // Starts a new request. It resets the destroy preference and milestones and cancels the
    // timers. A null or non-numeric SID is rejected through onFailedToLoad with an empty exception
    // when a listener is set. The call is skipped without any callback while a media login stamp
    // is under 60 seconds old. An accepted SID is stored, its per-SID entries are created once,
    // and CommonXMLHandler.update runs on the executor, with the result posted to the handler for
    // onFeedCompleted. Errors in the fetch report "Return item is empty" on the UI thread.
    public void setSID(final String SID)
    {
        SharedPreferences destroy = context.getSharedPreferences("destroy" + adRequestNanoTime, Context.MODE_PRIVATE);
        destroy.edit().putBoolean("destroy",
                false).apply();
        adControl1SecondViewed = false;
        adControl5SecondsViewed = false;
        adControl15SecondsViewed = false;
        adControl30SecondsViewed = false;
        try
        {
            pixelsBannerViewabilityDetector.cancel();
            mraidBannerVisibilityDetector.cancel();
            autoDismissScheduler.cancel();
        }
        catch (Exception e)
        {
        }

        // Digits only: "0045" passes, while "", "12a" and null fail.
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

        // Example: a stamp of 1000 and a current time of 1030 seconds is 30 seconds apart, so the
        // call returns. At 1060 or later the stamp resets to 0 and the request goes on.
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

        // The per-SID orientation and dialog list are created only the first time a SID is seen.
        if (!Commons.containSID(SID))
        {
            Commons.setOrientationBySID(SID, display.getOrientation());
            Commons.setOpenedDialogsBySID(SID,
                    new ArrayList<String>());
        }

        singleTp.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {

                        final CommonXMLHandler xmlHandler = new CommonXMLHandler();

                        // Blocking fetch and parse, which is why it runs on the executor.
                        final AdRootAndAdjxml result = xmlHandler.update(context, SID, userAttributes);

                        try{
                            // Written on the executor thread and read later on the UI thread.
                            adjxmlFile = result.getAdjxmlValue();
                            adRootAdItem = ((CommonXMLHandler.AdRoot)result.getAdrootValue());
                        }catch(Exception e){
                            Config.LogDebug("AdControl", "passing result: " + result.getAdrootValue());
                        }

                        try{
                            // 0 when the item has no banner.
                            bannerID = adRootAdItem.banner.bannerid;
                        } catch (Exception e){
                            bannerID = 0;
                        }

						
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

                                        // After rendering, banner_type is rewritten to the enum
                                        // name, so later string checks such as onMeasure's see a
                                        // canonical value.
                                        if (((CommonXMLHandler.AdRoot)result.getAdrootValue()).banner == null) return;
                                        String b_type = ((CommonXMLHandler.AdRoot)result.getAdrootValue()).banner.getBannerType().toString();
                                        Config.LogDebug("AdControl", "adrootaditem bannertype = " + b_type);
                                        adRootAdItem.banner.banner_type = b_type;

                                        if (((CommonXMLHandler.AdRoot)result.getAdrootValue()).banner.getBannerType() == CommonXMLHandler.AdRoot.Banner.ContentType.nativevideoad)
                                        {
                                            // Native video needs KitKat; older devices get a
                                            // failure callback.
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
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
                        // Both branches post the failure to the UI thread, since this code runs on
                        // the executor.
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

	// Clears the media login stamp so the first setSID is not throttled; the other arguments are
	// unused.
	protected static void onCreate(Activity activity, Bundle savedInstanceState, String versionPrefix) {
		Config.MediaLoginTimeStamp = 0;
	}

	protected static void onDestroy() {
		SocialMediaUtil.onDestroy();
	}

	// Stores the key and secret in SocialMediaUtil and derives the callback from the key.
	public static void setTwitterKey(String key, String secret) {
		SocialMediaUtil.twitter_appkey = key;
		SocialMediaUtil.twitter_appsecret = secret;
		SocialMediaUtil.TWITTER_CALLBACK_URL = "oauth://" + key; 
	}
	
	// Marks the player unprepared so the periodic check does not drive it until it prepares again,
	// and re-enables the one-second video timers.
	public void handleVideoResume() {
		Log.d("vidstate", "videoAd handle resume");
		AdControl.PREPARED = false;
		AdControl.runIntersectChecker.set(true);
	}

	// Zeroes the saved playback state for the current banner and stops the one-second video timers
	// of every control.
	public void handleVideoCleanup() {
		Log.d("vidstate", "videoAd cleanup:" + bannerID + "pixels.mediaplayer");
		// BELOW WILL ONLY CLEAR THE ANALYTICS VALUES PER BANNER:
		SharedPreferences prefs = context.getSharedPreferences(bannerID + "pixels.mediaplayer", Context.MODE_PRIVATE);
		prefs.edit().putInt("position", 0).apply();
		prefs.edit().putInt("resume", 0).apply();
		prefs.edit().putBoolean("completion25", false).apply();
		prefs.edit().putBoolean("completion50", false).apply();
		prefs.edit().putBoolean("completion75", false).apply();
		prefs.edit().putBoolean("completion100", false).apply();
		prefs.edit().putBoolean("threesecs", false).apply();
		AdControl.runIntersectChecker.set(false);
	}

	// Same reset of the saved playback state, but the timers keep running.
	public void clearVideoLogs() {
		Log.d("vidstate", "clearing video logs: " + bannerID + "pixels.mediaplayer");
		// BELOW WILL ONLY CLEAR THE ANALYTICS VALUES PER BANNER:
		SharedPreferences prefs = context.getSharedPreferences(bannerID + "pixels.mediaplayer", Context.MODE_PRIVATE);
		prefs.edit().putInt("position", 0).apply();
		prefs.edit().putInt("resume", 0).apply();
		prefs.edit().putBoolean("completion25", false).apply();
		prefs.edit().putBoolean("completion50", false).apply();
		prefs.edit().putBoolean("completion75", false).apply();
		prefs.edit().putBoolean("completion100", false).apply();
		prefs.edit().putBoolean("threesecs", false).apply();
	}

	// With THRESHOLD 15, 80 is landscape and 120 is not.
	private boolean isLandscape(int orientation) {
		return (orientation >= 90 - THRESHOLD && orientation <= 90 + THRESHOLD);
	}

	@SuppressWarnings("unused")
	private boolean isPortrait(int orientation) {
		// Covers both sides of zero: 350 and 10 are portrait, 20 is not.
		return (orientation >= 360 - THRESHOLD && orientation <= 360) || (orientation >= 0 && orientation <= THRESHOLD);
	}

	// Builds the inline video view: a frame sized from the shorter screen side, a SurfaceView, a
	// spinner overlay shown at first, and a replay overlay shown after playback ends. Taps on the
	// replay overlay replay the video; taps elsewhere open full screen and reach the mediation
	// listener. Registering this control as the surface callback makes surfaceCreated start the
	// player.
	private void setupMediaControlLayout(final Context context, Commons.Language language) {
		Log.d("PixelMediaControl", "init media control");
		AdControl.runIntersectChecker.set(true);
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		videoSurfaceFrameLayoutContainer = new FrameLayout(context);
		getVideoScalingFactor(adRootAdItem.banner.banner_width);
		// The video frame takes the shorter screen side as its width:
		int videoWidth;
		if (metrics.widthPixels < metrics.heightPixels) {
			videoWidth = metrics.widthPixels;
		} else {
			videoWidth = metrics.heightPixels;
		}
		// The width is the shorter screen side and the height is that width over 1.8, so 1080
		// becomes 1080 by 600.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(videoWidth, (int) (videoWidth / 1.8));
		videoSurfaceFrameLayoutContainer.setLayoutParams(layoutParams);
		SurfaceView videoSurfaceView = new SurfaceView(context);
		videoSurfaceView.setLayoutParams( new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		videoSurfaceView.setVisibility(SurfaceView.VISIBLE);
		videoSurfaceFrameLayoutContainer.addView(videoSurfaceView);    

		relativeLayoutReplayOverlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams relativeReplayLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayoutReplayOverlay.setLayoutParams(relativeReplayLayoutParams);
		relativeLayoutReplayOverlay.setBackgroundColor(Color.parseColor("#80000000"));
		relativeLayoutReplayOverlay.setGravity(Gravity.CENTER);
		relativeLayoutReplayOverlay.setVisibility(View.GONE);
		replayOverlayImageView = new ImageView(context);
		RelativeLayout.LayoutParams overlayParams;

		// Icon sizes are raw pixels chosen per density bucket; unknown buckets get 150.
		switch(getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_LOW:  	// lowdpi
		Log.d("isTabletDevice","DENSITY_LOW");
		overlayParams = new RelativeLayout.LayoutParams(60, 60);
		break;
		case DisplayMetrics.DENSITY_MEDIUM:   // mdpi (default)
		Log.d("isTabletDevice","DENSITY_MEDIUM");
		overlayParams = new RelativeLayout.LayoutParams(70, 70);
		break;
		case DisplayMetrics.DENSITY_HIGH:	// hdpi
		Log.d("isTabletDevice","DENSITY_HIGH");
		overlayParams = new RelativeLayout.LayoutParams(80, 80);
		break;
		case DisplayMetrics.DENSITY_XHIGH:	// xhdpi
		Log.d("isTabletDevice","DENSITY_XHIGH");
		overlayParams = new RelativeLayout.LayoutParams(110, 110);
		break;
		case DisplayMetrics.DENSITY_XXHIGH:	// xxhdpi
		Log.d("isTabletDevice","DENSITY_XXHIGH");
		overlayParams = new RelativeLayout.LayoutParams(150, 150);
		break;
		case DisplayMetrics.DENSITY_XXXHIGH:	// xxxHDPI
		Log.d("isTabletDevice","DENSITY_XXXHIGH");
		overlayParams = new RelativeLayout.LayoutParams(150, 150);
		break;
		default:
			Log.d("isTabletDevice","DENSITY_DEFAULT");
			overlayParams = new RelativeLayout.LayoutParams(150, 150);
		}

		overlayParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		replayOverlayImageView.setLayoutParams(overlayParams);
		relativeLayoutReplayOverlay.addView(replayOverlayImageView);

		TextView replayTextView = new TextView(context);
		RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		replayTextView.setText("Replay");
		replayTextView.setTextSize(20f);
		replayTextView.setTextColor(Color.parseColor("#FFFFFF"));
		textViewParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		textViewParams.addRule(RelativeLayout.RIGHT_OF,replayOverlayImageView.getId());
		// Left margins in pixels per density bucket, placing the text beside the icon.
		switch(getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_LOW:  	// lowdpi
		Log.d("isTabletDevice","DENSITY_LOW");
		textViewParams.setMargins(70, 0, 0, 0);
		break;
		case DisplayMetrics.DENSITY_MEDIUM:   // mdpi (default)
		Log.d("isTabletDevice","DENSITY_MEDIUM");
		textViewParams.setMargins(80, 0, 0, 0);
		break;
		case DisplayMetrics.DENSITY_HIGH:	// hdpi
		Log.d("isTabletDevice","DENSITY_HIGH");
		textViewParams.setMargins(130, 0, 0, 0);
		break;
		case DisplayMetrics.DENSITY_XHIGH:	// xhdpi
		Log.d("isTabletDevice","DENSITY_XHIGH");
		textViewParams.setMargins(140, 0, 0, 0);
		break;
		case DisplayMetrics.DENSITY_XXHIGH:	// xxhdpi
		Log.d("isTabletDevice","DENSITY_XXHIGH");
		textViewParams.setMargins(170, 0, 0, 0);
		break;
		case DisplayMetrics.DENSITY_XXXHIGH:	// xxxHDPI
		Log.d("isTabletDevice","DENSITY_XXXHIGH");
		textViewParams.setMargins(170, 0, 0, 0);
		break;
		default:
			Log.d("isTabletDevice","DENSITY_DEFAULT");
			textViewParams.setMargins(170, 0, 0, 0);
		}

		replayTextView.setLayoutParams(textViewParams);    		
		relativeLayoutReplayOverlay.addView(replayTextView);

		relativeLayoutProgressSpinnerOverlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams progressSpinnerOverlayParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayoutProgressSpinnerOverlay.setLayoutParams(progressSpinnerOverlayParams);
		relativeLayoutProgressSpinnerOverlay.setBackgroundColor(Color.parseColor("#80000000"));
		relativeLayoutProgressSpinnerOverlay.setGravity(Gravity.CENTER);

		ProgressBar mediaProgressBar = new ProgressBar(context);
		RelativeLayout.LayoutParams progressSpinnerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressSpinnerParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);                   
		mediaProgressBar.setLayoutParams(progressSpinnerParams);
		relativeLayoutProgressSpinnerOverlay.addView(mediaProgressBar);

		// Added after the spinner, so the replay overlay draws on top.
		videoSurfaceFrameLayoutContainer.addView(relativeLayoutProgressSpinnerOverlay);
		videoSurfaceFrameLayoutContainer.addView(relativeLayoutReplayOverlay);
		this.addView(videoSurfaceFrameLayoutContainer);
		this.setVisibility(View.VISIBLE);
		this.invalidate();
		
		Log.d("PixelMediaControl","setContentView!!!");
		relativeLayoutReplayOverlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				replayVideo();
			}
		});	
		// Taps anywhere on the control outside the replay overlay open full screen.
		AdControl.this.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Log.d("state", "videoTouched");
				toggleFullScreen();
				if(AdControl.this.adMobDFPClickListener != null){
					AdControl.this.adMobDFPClickListener.onClick();
				}
			}
		});
		SurfaceHolder videoHolder = videoSurfaceView.getHolder();
		videoHolder.addCallback(this);
	}
	
	
	/*============================================================ INLINE VIDEO CONTROLLER: */	


	public void setVideoLink(String theLink) {
		this.videoLink = theLink;
	}

	public void setSeeMoreURL(String theLink) {
		this.seeMoreURL = theLink;
	}	

	// Without a link, retries every second on a Timer thread until setVideoLink supplies one. With
	// a link, builds a muted MediaPlayer on the surface and prepares it asynchronously. It then
	// starts two one-second timers: periodicPlayerCheck drives playback from visibility, and
	// trackerFireHandler fires the progress trackers. Both stop once runIntersectChecker is false.
	public void initMediaPlayer(final SurfaceHolder surfaceholder) {
		if (!videoLink.equals("")) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				// Errors setting the source are only logged.
				player.setDataSource(context, Uri.parse(videoLink));
			} catch (IllegalArgumentException e) {
				Log.d("MediaPlayer", e.toString());
			} catch (SecurityException e) {
				Log.d("MediaPlayer", e.toString());
			} catch (IllegalStateException e) {
				Log.d("MediaPlayer", e.toString());
			} catch (IOException e) {
				Log.d("MediaPlayer", e.toString());
			}
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					PREPARED = true;
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					try {
						// Position 0 means no playback happened, so the replay overlay stays
						// hidden.
						if (PREPARED==true && player.getCurrentPosition()!=0) {
							Log.d("overlay","onCompletion and Prepared: "+player.getCurrentPosition());
							player.pause();
							Log.d("overlay","visible");
							if (relativeLayoutReplayOverlay.getVisibility()==View.GONE || relativeLayoutReplayOverlay.getVisibility()==View.INVISIBLE) {									
								((Activity) context).runOnUiThread(new Runnable() {
									public void run() {
										relativeLayoutReplayOverlay.setVisibility(View.VISIBLE);
										player.pause();
									}
								});
							}
						}
					} catch (Exception e) {
						Log.d("overlay","error: "+e);
					}
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// On the first error in any 2-second window, the player is released and
					// rebuilt, which also starts another pair of one-second timers. Errors during
					// that window are ignored.
					if(AdControl.rebootPlayer.get() != true) {
						player.release();
						initMediaPlayer(surfaceholder);
						AdControl.rebootPlayer.set(true); 
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								AdControl.rebootPlayer.set(false); 
							}
						}, 2000);
					}
					// Returning true marks the error as handled, so the MediaPlayer does not also
					// call onCompletion.
					return true;
				}
			});
			player.setDisplay(surfaceholder);
			// Muted, with left and right volume at 0.
			player.setVolume(0, 0);
			try {
			    player.prepareAsync();
			} catch (Exception e) {
			    Log.d("PixelsMediaControl", "async: "+e);
			}
            // Each run of initMediaPlayer makes its own Timer.
            final java.util.Timer t = new java.util.Timer();
            t.scheduleAtFixedRate(new java.util.TimerTask() {
                public void run() {
                	try {
						ViewGroup parent = (ViewGroup) AdControl.this.getParent();
						periodicPlayerCheck(parent, videoSurfaceFrameLayoutContainer);
						if (runIntersectChecker.get()==false) {
							Log.d("intersect","cancelling intersection check.");
							t.cancel();
						}
                	} catch (Exception e) {
					    Log.d("PixelsMediaControl", "player check error: "+e);
					}
                }
            }, 0, 1000);  	          
            
            // track ad view times... until the visibility check above stops too.
            final java.util.Timer trackerTimer = new java.util.Timer();
            trackerTimer.scheduleAtFixedRate(new java.util.TimerTask() {
    			public void run() {
    				trackerFireHandler();
    				if (runIntersectChecker.get()==false)
    					trackerTimer.cancel();
    			}
    		}, 0, 1000);
		} else {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d("MediaPlayer", "Video url not recieved yet. Waiting...");
					try { 
						initMediaPlayer(surfaceholder);
					} catch (Exception e) {
					    Log.d("PixelsMediaControl", "Timer task error: "+e);
					}
				}
			}, 1000);
		}
	}
	
	// Synchronized on the control, so overlapping timer runs cannot fire a tracker twice. Once
	// playback has moved and the duration is known, it hides the spinner and fires each progress
	// tracker once. The trackers are 3 seconds, 25, 50 and 75 percent, and 100 percent from one
	// second before the end. For 20000 ms the marks are 5000, 10000, 15000 and 19000.
	synchronized private void trackerFireHandler() {
		try {
			Log.d("inlineVideo","current pos: "+player.getCurrentPosition());
			Log.d("inlineVideo","player duration: "+player.getDuration());
			// Integer arithmetic happens before conversion, so 10003 ms gives 2500, not 2500.75.
			// An unknown duration is negative, which fails the check below, so nothing fires.
			double progressReferenceBreakpoint25 = player.getDuration()*25/100;
			double progressReferenceBreakpoint50 = player.getDuration()*50/100;
			double progressReferenceBreakpoint75 = player.getDuration()*75/100;
			double progressReferenceBreakpoint100 = player.getDuration();
			if (player.getCurrentPosition()!=0 && progressReferenceBreakpoint25>0 && progressReferenceBreakpoint50>0 && progressReferenceBreakpoint75>0) {
				// The spinner is hidden on the UI thread, and loadingIsGone then enables full
				// screen.
				if(relativeLayoutProgressSpinnerOverlay.getVisibility() == View.VISIBLE){
					Log.d("overlay","loading GONE");
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							relativeLayoutProgressSpinnerOverlay.setVisibility(View.GONE);
							loadingIsGone = true;
						}
					});
				}
				if (threeSecondTrackerFired == false && player.getCurrentPosition()>=3000) {
					threeSecondTrackerFired = true;
					Log.d("thatracker","threeSecondTracker Fired");
					Date now = new Date();
					Commons.logAdEvent(trimmedActivityTracker + "2/" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now), "3 Second Activity Tracker", getContext());
				}
				if (completion25Fired == false && player.getCurrentPosition()>=progressReferenceBreakpoint25) {
					completion25Fired = true;
					Log.d("thatracker","completion25Fired Fired");
					Date now = new Date();
					Commons.logAdEvent(trimmedActivityTracker + "4/" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now), "Activity Tracker 25%", getContext());
				}
				if (completion50Fired == false && player.getCurrentPosition()>=progressReferenceBreakpoint50) {
					completion50Fired = true;
					Log.d("thatracker","completion50Fired Fired");
					Date now = new Date();
					Commons.logAdEvent(trimmedActivityTracker + "5/" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now), "Activity Tracker 50%", getContext());
				}
				if (completion75Fired == false && player.getCurrentPosition()>=progressReferenceBreakpoint75) {
					completion75Fired = true;
					Log.d("thatracker","completion75Fired Fired");
					Date now = new Date();
					Commons.logAdEvent(trimmedActivityTracker + "6/" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now), "Activity Tracker 75%", getContext());
				} 
				// Fires from one second before the end, so a 20000 ms video fires at 19000.
				if (completion100Fired == false && player.getCurrentPosition()>=(progressReferenceBreakpoint100-1000)) {
					completion100Fired = true;
					Log.d("thatracker","completion100Fired Fired");
					Date now = new Date();
					Commons.logAdEvent(trimmedActivityTracker + "7/" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now), "Activity Tracker 100%", getContext());
				}
			}	            			
		} catch (Exception e){
			Log.d("PixelsMediaControl", "player check error: "+e);
		}
	}

	// Builds the full-screen video browser from the current links, the playback second, the click
	// tracker and the replay flag; the instance is not kept here.
	private void inlineVideoBannerBrowser(CommonXMLHandler.AdRoot adRoot, OnClickListener sharedOnClickListener, String videoLink, String seeMoreURL, double currentPlayerTime, String clickThroughURL, String trimmedActivityTracker){
		new VideoAdBrowser(context, language, adRoot, null, onDialogCreateListener, videoLink, seeMoreURL, currentPlayerTime, clickThroughURL, trimmedActivityTracker, bannerID, replayAlreadyClicked, adRequestNanoTime);
	}

	// Passes the inverse of mFullScreen, which setFullScreen does not read.
	public void toggleFullScreen() {
		Log.v("FullScreen", "-----------------click toggleFullScreen-----------");
		this.setFullScreen(this.isFullScreen());
	}
	
	public boolean isFullScreen() {
		if (this.mFullScreen) {
			Log.v("FullScreen", "--set icon full screen--");
			return false;
		} else {
			Log.v("FullScreen", "--set icon small full screen--");
			return true;
		}
	}
	
	// Acts only when both links are set and the spinner is gone. It reads the position in whole
	// seconds, fires tracker code 3 and opens the full-screen browser.
	public void setFullScreen(boolean fullScreen) {
		if (!videoLink.equals("") && !seeMoreURL.equals("") && loadingIsGone) {	    	
			try {
				currentPlayerTime = player.getCurrentPosition()/1000;
				Date now = new Date();
				Commons.logAdEvent(trimmedActivityTracker + "3/" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now), "Fullscreen Activity Tracker", getContext());
				inlineVideoBannerBrowser(adRootAdItem, sharedOnClickListener, videoLink, seeMoreURL, currentPlayerTime, adRootAdItem.tracker.click_tracker_url, trimmedActivityTracker);
			} catch (Exception e) {
			    Log.d("PixelMediaControl", "player time error: "+e);
			}
        }
	}

	// The replay flag is set on every call. The tracker and the restart only happen while the
	// overlay is visible, and the overlay is hidden and the player started on the UI thread.
	public void replayVideo() {
		this.replayAlreadyClicked = true;
		try {
			if (relativeLayoutReplayOverlay.getVisibility()==View.VISIBLE) {
				Log.d("overlay","replayVideo()");	
				Date now = new Date();
				Commons.logAdEvent(trimmedActivityTracker + "1/" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now), "Replay Activity Tracker", getContext());
				Log.d("overlay","GONE");
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						relativeLayoutReplayOverlay.setVisibility(View.GONE);
						player.start();
					}
				});	    			
			}
		} catch (Exception e) {
			Log.d("overlay","error 2: "+e);
		}
	}
	
	/*==============================================================================================================*/
	
	public static void setWeiboKey(String _key){
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}


    // Starts the player on the new surface, then polls every 500 ms on the UI thread until
    // bannerID is known. At that point it restores the saved position and tracker flags from the
    // banner's preference file and clears the stored position and resume values, so they are used
    // only once.
    @Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		
		Log.d("vidstate","initial surfaceCreated value:"+bannerID+"pixels.mediaplayer");
		
		initMediaPlayer(surfaceHolder);
		
		final Timer timerResume = new Timer();
		
		// poll until the banner ID is known, then restore the saved playback state
        timerResume.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            	((Activity)context).runOnUiThread(new Runnable() {
	    			public void run() {
	    				// bannerID is set on the executor thread after the fetch, so the surface
	    				// can exist before it.
	    				if (bannerID!=0) {
	    					Log.d("vidstate","surfaceCreated:"+bannerID+"pixels.mediaplayer");
	    					SharedPreferences snapshotPosition = context.getSharedPreferences(bannerID+"pixels.mediaplayer", Context.MODE_PRIVATE);
	    	    			stopPosition = snapshotPosition.getInt("position",0);
	    	    			snapshotPosition.edit().putInt("resume",0).apply();
	    	    			snapshotPosition.edit().putInt("position",0).apply();
	    	    			completion25Fired = snapshotPosition.getBoolean("completion25",false);
	    					completion50Fired = snapshotPosition.getBoolean("completion50",false);
	    					completion75Fired = snapshotPosition.getBoolean("completion75",false);
	    					completion100Fired = snapshotPosition.getBoolean("completion100",false);
	    					threeSecondTrackerFired = snapshotPosition.getBoolean("threesecs",false);
	    					Log.d("vidstate","read position: "+stopPosition);
	    					Log.d("vidstate","read completion25: "+completion25Fired);
	    					Log.d("vidstate","read completion50: "+completion50Fired);
	    					Log.d("vidstate","read completion75: "+completion75Fired);
	    					Log.d("vidstate","read completion100: "+completion100Fired);
	    					Log.d("vidstate","read threesecs: "+threeSecondTrackerFired);
	    					timerResume.cancel();
		    			} else Log.d("vidstate","bannerID not valid, re-checking...");
		    		}
            	});
            }
        }, 0, 500);
	}

    @Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		
	}

    @Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// PREPARED is cleared first so the timer checks stop driving the player. The state is
		// saved before release because a released player cannot report its position.
		PREPARED = false;
		Log.d("vidstate","surface save state:"+bannerID+"pixels.mediaplayer");
		try {
			SharedPreferences snapshotPosition = context.getSharedPreferences(bannerID+"pixels.mediaplayer", Context.MODE_PRIVATE);
			int currentPosition = player.getCurrentPosition();
			snapshotPosition.edit().putInt("resume",0).apply();
			snapshotPosition.edit().putInt("position",currentPosition).apply();
			snapshotPosition.edit().putBoolean("completion25",completion25Fired).apply();
			snapshotPosition.edit().putBoolean("completion50",completion50Fired).apply();
			snapshotPosition.edit().putBoolean("completion75",completion75Fired).apply();
			snapshotPosition.edit().putBoolean("completion100",completion100Fired).apply();
			snapshotPosition.edit().putBoolean("threesecs",threeSecondTrackerFired).apply();
			Log.d("vidstate","commited position: "+currentPosition);
			Log.d("vidstate","commited completion25: "+completion25Fired);
			Log.d("vidstate","commited completion50: "+completion50Fired);
			Log.d("vidstate","commited completion75: "+completion75Fired);
			Log.d("vidstate","commited completion100: "+completion100Fired);
			Log.d("vidstate","commited threesecs: "+threeSecondTrackerFired);
		} catch (Exception e) {
			Log.d("vidstate","save state error: "+e);
		}
		try {
			player.release();
		} catch (Exception e) {
			Log.d("state","surface destroyed error caught: "+e);
		}
	}
	
	
	// Downloads the link banner's page text off the UI thread and loads it into the webview with a
	// base URL, so relative links in the page resolve.
	class FetchURLSourceBanner extends AsyncTask<String, Void, HashMap<Integer, String>> {
		
		@Override
	    protected HashMap<Integer, String> doInBackground(String... params) {
			
			// Key 0 holds the page text, or "" on failure; key 1 holds the requested URL.
			HashMap<Integer, String> urlSource = new HashMap<Integer, String>();
			
			StringBuilder sb = null;
			
			try {
		        
				URL url = new URL(params[0]);
		        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		        BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
		        sb = new StringBuilder();
		        String line = null;
		        while ((line = r.readLine()) != null)
		        {
		            // readLine drops line breaks, so one is added back after each line.
		            sb.append(line + "\n");
		        }
		        
		        r.close();
		            
			} catch (Exception e) {
				Config.LogDebug("FetchURLSourceBanner","retrieve error: "+e);
				sb = null;
			}
			
			urlSource.put(0, (sb!=null?sb.toString():""));
			urlSource.put(1, params[0]);
	        return urlSource;
	    }
	 
	     @SuppressLint("NewApi")
		@Override
	    protected void onPostExecute(HashMap<Integer, String> urlSource) {
	    	 
	    	// A failed fetch falls back to loading the URL itself.
	    	if (urlSource.get(0).equals("")) {
	    		Config.LogDebug("FetchURLSourceBanner","post fallback");
	    		try{
	    			webview.loadUrl(urlSource.get(1));
	    		} catch (Exception e) {
	    			Config.LogDebug("FetchURLSourceBanner","error caught onPostExecute 1");
	    		}
	    	} else {
	    		String baseUrlRaw = "";
	    		if (urlSource.get(1)!=null && urlSource.get(1).length()>0) {
	    			// The base is the URL up to its last slash, so a page inside a directory
	    			// resolves relative to that directory.
	    			int urlPathEnd = urlSource.get(1).lastIndexOf("/");
	    			if (urlPathEnd!=-1) {
	    				baseUrlRaw = urlSource.get(1).substring(0, urlPathEnd);
	    			}
	    		}
	    		if (!baseUrlRaw.equals("")) {
	    			// For a bare scheme and host, the text before the last slash is only the
	    			// scheme and one slash, "http:/" or "https:/". In that case the full URL plus
	    			// a slash is used as the base instead.
	    			if (baseUrlRaw.equals("http:/")) {
		    			Config.LogDebug("FetchURLSourceBanner","1 base url:"+urlSource.get(1));
		    			try{
		    				webview.loadDataWithBaseURL(urlSource.get(1)+"/","<script>"+OMID_JS_SERVICE_CONTENT+"</script>"+"<script>"+OMID_JS_VERIFICATIONSCRIPT+"</script>"+urlSource.get(0),"text/html","UTF-8",null);
		    			} catch (Exception e) {
		    				Config.LogDebug("FetchURLSourceBanner","error caught onPostExecute 2");
		    			}
		    		} else if (baseUrlRaw.equals("https:/")) {
		    			Config.LogDebug("FetchURLSourceBanner","2 base url:"+urlSource.get(1));
		    			try{
		    				webview.loadDataWithBaseURL(urlSource.get(1)+"/","<script>"+OMID_JS_SERVICE_CONTENT+"</script>"+"<script>"+OMID_JS_VERIFICATIONSCRIPT+"</script>"+urlSource.get(0),"text/html","UTF-8",null);
		    			} catch (Exception e) {
		    				Config.LogDebug("FetchURLSourceBanner","error caught onPostExecute 3");
		    			}
		    			
		    		} else {
		    			Config.LogDebug("FetchURLSourceBanner","3 base url:"+baseUrlRaw);
		    			try{
		    				// Otherwise the directory plus a trailing slash is the base.
		    				webview.loadDataWithBaseURL(baseUrlRaw+"/","<script>"+OMID_JS_SERVICE_CONTENT+"</script>"+"<script>"+OMID_JS_VERIFICATIONSCRIPT+"</script>"+urlSource.get(0),"text/html","UTF-8",null);
		    			} catch (Exception e) {
		    				Config.LogDebug("FetchURLSourceBanner","error caught onPostExecute 4");
		    			}
		    		}
	    		} else {
	    			// use the original URL to refer to base URL
	    			Config.LogDebug("FetchURLSourceBanner","base url fallback:"+urlSource.get(1));
		    		// With no slash at all, the URL itself is the base.
		    		try{
		    			webview.loadDataWithBaseURL(urlSource.get(1),"<script>"+OMID_JS_SERVICE_CONTENT+"</script>"+"<script>"+OMID_JS_VERIFICATIONSCRIPT+"</script>"+urlSource.get(0),"text/html","UTF-8",null);
		    		} catch (Exception e) {
		    			Config.LogDebug("FetchURLSourceBanner","error caught onPostExecute 5");
		    		}
	    		}
	    	}
	     }
	 
	 }
	 

	// Runs every second on a Timer thread. When the player is prepared, it honours a stored resume
	// second, and once the player is playing it clears the stored position and tracker flags. A
	// non-zero stopPosition is sought and playback started, then rewound and paused if the replay
	// overlay is up. Finally visibility decides. Above 50 percent the player starts unless the
	// replay overlay is showing, and the overlay is shown at the end of playback. Otherwise the
	// player pauses. It always returns false.
	public boolean periodicPlayerCheck(View root, FrameLayout mainBanner){
		Log.d("state","periodicPlayerCheck():"+bannerID+"pixels.mediaplayer");
		try {
			if (player!=null) {
				if (PREPARED) {
						SharedPreferences snapshotPosition = context.getSharedPreferences(bannerID+"pixels.mediaplayer", Context.MODE_PRIVATE);
		    			int resumePosition = snapshotPosition.getInt("resume",0);
		    			if (resumePosition!=0) {
		    				player.pause();
			    			try {
		    					if (relativeLayoutReplayOverlay.getVisibility()==View.VISIBLE){
		        					((Activity)context).runOnUiThread(new Runnable() {
		    	    					public void run() {
		    	    						
		    	    						Log.d("overlay","Visible");
		    	    						
		    	    						relativeLayoutReplayOverlay.setVisibility(View.GONE);
		    	    					}
		    	    				});
		        				}
			    				// resume is stored in seconds, so 12 seeks to 12000 ms.
			    				player.seekTo(resumePosition*1000);
			    				Log.d("inlineresume","resumed successfully.");
			    				snapshotPosition.edit().putInt("resume",0).apply();
		    				} catch (Exception ee1) {
			    				try {
			    					player.pause();
			    		    		new Handler().postDelayed(new Runnable() {
			    		    		    @Override
			    		    		    public void run() {
			    		    		    	if (relativeLayoutReplayOverlay.getVisibility()==View.VISIBLE){
	    				        					((Activity)context).runOnUiThread(new Runnable() {
	    				    	    					public void run() {
	    				    	    						
	    				    	    						Log.d("overlay","Visible");
	    				    	    						
	    				    	    						relativeLayoutReplayOverlay.setVisibility(View.GONE);
	    				    	    					}
	    				    	    				});
	    				        				}
			    		    		    	player.seekTo(resumePosition*1000);
			    		    				Log.d("inlineresume","resumed successfully.");
			    		    				snapshotPosition.edit().putInt("resume",0).apply();
			    		    		    }
			    		    		}, 500);
			    	    			
			    				} catch (Exception ee2) { 
			    					Log.d("inlineresume","error seeking to RESUME position: "+ee1);
			    					snapshotPosition.edit().putInt("resume",0).apply();
			    				}
		    				}
		    			}
		    			// Once the player is playing, the saved state is cleared, so a later
		    			// restore starts clean unless surfaceDestroyed saves again.
		    			if (player.isPlaying()) {
		    				stopPosition = 0;
			    			snapshotPosition.edit().putInt("position",0).apply();
			    			snapshotPosition.edit().putBoolean("completion25",false).apply();
			    			snapshotPosition.edit().putBoolean("completion50",false).apply();
			    			snapshotPosition.edit().putBoolean("completion75",false).apply();
			    			snapshotPosition.edit().putBoolean("completion100",false).apply();
			    			snapshotPosition.edit().putBoolean("threesecs",false).apply();
		    			}
				}
				if (stopPosition!=0) {
					Log.d("state","attempting to seek to: "+stopPosition);
						try{
							player.seekTo(stopPosition);
							player.start();	
							if (relativeLayoutReplayOverlay.getVisibility()==View.VISIBLE){
								player.seekTo(0);
								player.pause();
							}
						} catch (Exception e1){
							Log.d("state","error seeking to stop position: "+e1);
							try{ player.pause(); }catch(Exception e2){}
						}
				}
						
				// handle video checks
						
						
						Rect scrollBounds = new Rect();
						root.getHitRect(scrollBounds);
						
						Log.d("intersect","get visible percent: "+AdControl.getVisiblePercent(mainBanner));
						
						int percentVisible = AdControl.getVisiblePercent(mainBanner);
						
						if (mainBanner.getLocalVisibleRect(scrollBounds)){
						
							// Strictly more than half, so exactly 50 percent pauses.
							if (percentVisible>50) {
								try{
									// play the video if it is more than 50% in view
									 
									Log.d("intersect",">50% IN VIEW - STARTING PLAYER");
									if(PREPARED) 
			    		    		{
			    						if (relativeLayoutReplayOverlay.getVisibility()==View.GONE){
			    							player.start();
			    						}
			    						if (relativeLayoutProgressSpinnerOverlay.getVisibility()==View.GONE)
			    						{
			    							// Playback has ended when the position equals the
			    							// duration.
			    							if (player.getDuration()==player.getCurrentPosition()) {
			    								if (relativeLayoutReplayOverlay.getVisibility()==View.GONE || relativeLayoutReplayOverlay.getVisibility()==View.INVISIBLE) {
			    									// playback has finished: show the replay overlay
			    									((Activity)context).runOnUiThread(new Runnable() {
					    		    					public void run() {
					    		    						Log.d("overlay","Visible 2");
					    		    						relativeLayoutReplayOverlay.setVisibility(View.VISIBLE);
					    		    						player.pause();
					    		    					}
					    		    				});
			    								}
			    							}
			    						}
			    		    		} // end if (PREPARED)	
			    		    	} catch (Exception e) {
			    		    		Log.d("overlay","error 3: "+e);
			    		    	}
								
							} else {
								// pause the video if it is 50% or less in view
								Log.d("intersect","<50% IN VIEW - PAUSE PLAYER");				
								try{
									if(PREPARED)
			    			    	{
										player.pause();
			    			    	}
								} catch (Exception e){}
							}
							
						} else {
							// pause the video if it is not visible at all
	    					Log.d("intersect","NOT VISIBLE - PAUSE PLAYER");			
	    					
	    					if(PREPARED)
			    	    	{
	    					try{
								player.pause();
	    					} catch (Exception e) {}
	    					}
						}
					
		}
		
		} catch (IllegalStateException e) {
			
		}
		return false;
	}
	
	// Returns -1 when the view is not shown, otherwise the visible area as a truncated percentage.
	// A 1080 by 600 view with 1080 by 299 visible gives 49. A view of zero size gives 0, because
	// NaN converts to 0.
	public static int getVisiblePercent(View v) {
	    if (v.isShown()) {
	        Rect r = new Rect();
	        v.getLocalVisibleRect(r);
	        double sVisible = r.width()*r.height();
	        double sTotal = v.getWidth()*v.getHeight();
	        return  (int) (100*sVisible/sTotal);
	    } else {
	        return -1;
	    }
	}
	
	@SuppressLint("NewApi") 
	private void setImage (Drawable drawable) {
		
		// Sets the icon as the background; null clears it.
		replayOverlayImageView.setBackgroundDrawable((drawable));
		
	}
	
	@SuppressLint("NewApi") 
	private void chronometerStart () {
		
		// The first start sets the base to now. After a pause the base moves forward by the length
		// of the pause, so elapsed time leaves it out. With base 1000, a pause at 5000 and a
		// restart at 9000, the base becomes 5000 and the elapsed time at 9000 is 4000.
		if(mLastStopTime==0) {
		    stopwatch.setBase(SystemClock.elapsedRealtime());
		} else {
		    intervalOnPause = SystemClock.elapsedRealtime() - mLastStopTime;
		    stopwatch.setBase(stopwatch.getBase() + intervalOnPause);
		}
		
		stopwatch.start();
	}
	
	@SuppressLint("NewApi") 
	private void chronometerPause () {
		// The stop time is used by the next chronometerStart.
		stopwatch.stop();
	    mLastStopTime = SystemClock.elapsedRealtime();
	}
	
	private void initPrecacheHandler(String _domainName) {
		
	}

	protected static void onResume() {
	}

	public void clearTimeStamp() {
	}
	
	public void preCacheFileOperation(String _method) {
		
	}
	
	protected static void onSaveInstanceState(Bundle outState) {
		
	}
	
	public void enablePreCache(boolean _allow) {
		
	}
	
	public void stopPreCache(boolean _forceShow) {
		
	}
	
	
}
