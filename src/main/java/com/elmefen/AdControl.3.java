package com.elmefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.RelativeLayout;
import com.iab.omid.library.davinci11.adsession.AdEvents;
import com.iab.omid.library.davinci11.adsession.AdSession;
import com.elmefen.mraid.MRAIDBanner;
import com.elmefen.mraid.MRAIDBannerListener;
import com.elmefen.mraid.MRAIDInterstitial;
import com.elmefen.mraid.MRAIDInterstitialListener;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <h1>Pixel Media Ad library</h1> The library provides functions for displaying various type of banner
 */
@SuppressWarnings("CanBeFinal")
@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class AdControl extends RelativeLayout implements SurfaceHolder.Callback {
    private static CommonXMLHandler.AdRoot.Banner.ContentType bannerType;
    public static boolean enableOMSDK;
    // Shared by every AdControl and keyed by the request's nano-time string. A null value means
    // the session is not registered yet or has already been finished. The impression threads wait
    // in both cases.
    public static HashMap<String,AdSession> nanoTimeadSessionMap;
    private AdMobDFPClickListener adMobDFPClickListener;
    // The key into nanoTimeadSessionMap and the second half of the per-request preferences file
    // name.
    String adRequestNanoTime;
    private Context context;
    private CommonXMLHandler.AdRoot crazyAdItem;
    Chronometer globalTimeTracker;
    private Commons.Language language;
    Timer mraidBannerVisibilityDetector;
    private MRAIDInterstitial mraidInterstitial;
    private OnDialogCreateListener onDialogCreateListener;
    private OnPMAdListener onPMAdListener;
    Timer pixelsBannerViewabilityDetector;
    Chronometer stopwatch;

    // Passed to FrequencyCapHandler.update for every capped banner.
    private String SID = "";
    // Ad size in dp as given by the feed. It is converted to px when an MRAID banner is measured.
    private int adWidth = 0;
    private int adHeight = 0;
    private long mLastStopTime = 0;
    private long mGlobalLastStopTime = 0;
    // Read by the timer threads on every tick. When true, the splash, native video and standard
    // banner paths count the ad as not visible.
    boolean appIsInBackground = false;

    boolean mraidInterstitialShowing = false;
    private boolean mraidInterstitialShown = false;
    // One-shot guard for the view tracker, reset for each feed in onFeedCompleted.
    private boolean impressionTrackerFired = false;

    private boolean interstitialIsReady = false;
    private boolean interstitialIsMRAID = false;
    private FullScreenBrowser crazyAdBrowser = null;

    // Fetches one image URL off the UI thread and passes the drawable to setImage. Any exception
    // is logged and yields null.
    public class DownloadImage extends AsyncTask<String, Integer, Drawable> {
        @Override
        protected Drawable doInBackground(String... params) {
            Drawable result = downloadImage(params[0]);
            return result;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            setImage(result);
        }

        private Drawable downloadImage(String url) {
            try {
                InputStream is = new URL(url).openStream();
                BufferedInputStream bufis = new BufferedInputStream(is);
                Bitmap bitmap = BitmapFactory.decodeStream(bufis);
                if (is != null) {
                    is.close();
                }
                bufis.close();
                return new BitmapDrawable(bitmap);

            } catch (Exception e) {
                Log.e("Error reading file", e.toString());
            }

            return null;
        }
    }

    // Handles one parsed ad feed. It rejects empty feeds and applies the media-player and
    // just-played gates. Then, by banner type, it builds the view, fires the trackers, updates the
    // frequency cap and starts the viewability timers.
    private void onFeedCompleted(final CommonXMLHandler.AdRoot adItem){
        Config.LogDebug("AdControl", "XML Data Feed Completed");

        if (adItem.banner != null && adItem.banner.banner_content_url != null && !"".equals(adItem.banner.banner_content_url)) {
            // This static is overwritten before the two early returns below. It reflects this feed
            // even when the feed is then dropped, and it is shared by all instances.
            AdControl.bannerType = adItem.banner.getBannerType();

            // While the media player dialog is up, only standard banners go on. Other types return
            // without any listener callback.
            if (MediaPlayerDialog.isShown.get() && !adItem.banner.banner_type.equals("bannerad")) {
                Config.LogDebug("AdControl", "Media Player is Shown, Only Starndard Banner will be executed");
                return;
            }

            // The flag is cleared here, so only the first audio or video banner after playback is
            // skipped.
            if (Commons.justPlayVideoBanner && (adItem.banner.banner_type.equals("audioad") || adItem.banner.banner_type.equals("videoad"))) {
                Config.LogDebug("AdControl", "Video Player is just played, Media Banner will not be executed");
                Commons.justPlayVideoBanner = false;
                return;
            }

            OnClickListener clickListener = new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Config.LogDebug("AdControl", "Banner Clicked");
                    try {
                        // This rewrites the shared adItem, so "video" stays "media" for every
                        // later click. A null expended_content throws here and is only logged by
                        // the catch below.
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
            // Called for every non-empty feed that passes the gates above, before the type switch.
            // This includes tracking-only and unknown types.
            if (onPMAdListener != null) {
                onPMAdListener.onFeedCompleted();
            }

            // A height of 0 or 1 on a non-media banner makes this a tracking-only placement. The
            // view tracker fires at once and load is reported complete without building any view.
            if (adItem.banner.banner_height <= 1 && !adItem.banner.banner_type.equals("audioad") && !adItem.banner.banner_type.equals("videoad")) {
                Config.LogDebug("impression", "9 impression hit");
                Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker", this.getContext());

                if(onPMAdListener != null){
                    onPMAdListener.onAdLoadCompleted();
                }

                if(enableOMSDK){
                    // A worker thread waits for this request's session. It then creates AdEvents,
                    // records the impression and finishes the session on the UI thread.
                    new Thread(new Runnable() {
                        public void run() {

                            // Spins without sleep or timeout until a session is stored under this
                            // request's key. It runs on its own thread so the UI thread stays
                            // free, and the impression is sent only once the entry is non-null.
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
                                            // Storing null marks the session as finished so it is
                                            // not finished twice. A later poll for the same key
                                            // would wait again until a new session is stored.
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
                // The default of "" means nothing has been cached yet.
                SharedPreferences cachePrefs = context.getSharedPreferences("pixel_preCachePref", 0);
                String downloadedZips = cachePrefs.getString("downloaded", "");

                String banner_content_zip = adItem.banner.banner_content_zip;
                // Null or whitespace-only names skip the cache check, and isCached keeps its
                // current value.
                if (banner_content_zip != null && !banner_content_zip.trim().equals("")) {
                    // A substring test against one stored string. Any stored text containing this
                    // zip name marks the banner cached, so an entry whose name contains a shorter
                    // name also matches it.
                    if (downloadedZips.indexOf(banner_content_zip) >= 0) {
                        Config.LogDebug("AdControl", "Cached Item: " + adItem.banner.banner_content_zip);
                        adItem.banner.isCached = true;
                    }
                }

                Config.LogDebug("AdControl", "Banner Type: " + adItem.banner.banner_type);
                // Removes every "$$" pair from the content URL. The backslashes make the match
                // literal, so "a$$b$$c" becomes "abc" and "$$$" leaves "$".
                adItem.banner.banner_content_url = adItem.banner.banner_content_url.replaceAll("\\$\\$","");

                // Reset for each feed so the timers below can fire the view tracker once. The
                // timer threads set it back to true.
                impressionTrackerFired = false;
                switch (adItem.banner.getBannerType()) {
                    case splashad:
                        adWidth = adItem.banner.banner_width;
                        adHeight = adItem.banner.banner_height;
                        final ClassicBrowser theSplashAdBrowser = splashBannerBrowser(adItem, clickListener);
                        splashBannerInit(adItem, theSplashAdBrowser);
                        fireComscoreTracker(adItem);
                        fireThirdPartyTrackers(adItem);
                        FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

                        // Each ad gets fresh chronometers with last-stop times set to zero, so
                        // time from an earlier ad is not carried over.
                        stopwatch = new Chronometer(context);
                        mLastStopTime = 0;

                        globalTimeTracker = new Chronometer(context);
                        mGlobalLastStopTime = 0;

                        startGlobalTimer();

                        //fire a 0sec rate count
                        Log.d("viewability", "Fire 0 second visibility tracker");
                        // Sent before the detector starts, so it goes out even if the ad is never
                        // seen.
                        fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

                        pixelsBannerViewabilityDetector = new Timer();
                        final int TIME_PERIOD2 = 250;
                        // The task runs on the Timer's own thread every 250 ms, starting at once,
                        // and keeps running until this Timer is cancelled.
                        pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                            public void run() {

                                try {
                                    // The splash ad counts as seen only while its browser is
                                    // showing and the app is in the foreground.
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
                                        // Viewability is reported at a fixed 100% while the splash
                                        // is showing. No pixel share is measured.
                                        startViewabilityCheck(adItem.tracker.viewability_tracker_url, 100);
                                    } else {
                                        pauseViewabilityCheck();
                                    }

                                } catch (Exception ee) {
                                    // Catching everything stops one failed check from ending the
                                    // Timer thread, which would stop all later ticks.
                                    Log.d("viewability", "checking viewability: " + ee);
                                }


                            }
                        }, 0, TIME_PERIOD2);

                        break;
                    case crazyad:
                        try {
                            Config.LogDebug("mraid", "mraid? " + adItem.banner.mraid);

                            crazyAdItem = adItem;
                            // An mraid value of 0 selects the plain full-screen browser. Any other
                            // value loads an MRAID interstitial.
                            if (adItem.banner.mraid == 0) {
                                interstitialIsMRAID = false;
                                crazyAdItem = adItem;
                                adWidth = adItem.banner.banner_width;
                                adHeight = adItem.banner.banner_height;
                                crazyAdBrowser = (FullScreenBrowser) crazyBannerBrowser(adItem, clickListener);
                                splashBannerInit(adItem, crazyAdBrowser);

                                //fire a 0 sec count:
                                Log.d("viewability", "Fire 0 second visibility tracker");
                                fireViewabilityTracker(crazyAdItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

								fireComscoreTracker(adItem);
                                fireThirdPartyTrackers(adItem);
                                FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

                                // The browser is built and initialised here but left hidden. The
                                // trackers above have already fired.
                                crazyAdBrowser.hide();
                            } else {
                                Config.LogDebug("mraid", "mraid interstitial detected!");
                                interstitialIsMRAID = true;

                                adWidth = adItem.banner.banner_width;
                                adHeight = adItem.banner.banner_height;
                                String sessionId = adRequestNanoTime;
                                mraidInterstitial = new MRAIDInterstitial();
                                // Readiness comes from onInterstitialLoaded, not from this call.
                                // interstitialIsReady stays false until that callback runs.
                                mraidInterstitial.loadInterstitial(context, new MRAIDInterstitialListener.InterstitialListener() {
                                    @Override
                                    public void onLeaveApplication() {
                                        Config.LogDebug("mraid", "interstitial onLeaveApplication");
                                    }

                                    @Override
                                    public void onInterstitialShown() {
                                        Config.LogDebug("mraid", "interstitial onInterstitialShown");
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

                                        // The preferences file name is bannerid followed directly
                                        // by the request nano-time. For example, bannerid 12 and
                                        // "3456" give "123456". After this write, any read of this
                                        // file sees the ad as not in view.
                                        context.getSharedPreferences(adItem.banner.bannerid + adRequestNanoTime, 0).edit().putBoolean("view", false).apply();

                                        if (enableOMSDK) {
                                            try{
                                                // Ends the OM session when the interstitial closes.
                                                // If no session is stored, the exception is
                                                // swallowed.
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
                                        Commons.logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker", AdControl.this.getContext());
                                        if (adMobDFPClickListener != null) {
                                            adMobDFPClickListener.onClick();
                                        }
                                    }
                                }, adItem, sessionId);

                                //fire a 0 sec count:
                                Log.d("viewability", "Fire 0 second visibility tracker");
                                // Fires as soon as loading starts, before onInterstitialLoaded or
                                // onInterstitialFailed.
                                fireViewabilityTracker(crazyAdItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

								fireComscoreTracker(adItem);
                                fireThirdPartyTrackers(adItem);
                                FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);


                            }
                        } catch (Exception ee) {
                            Log.d("AdControl", "interstitial error: " + ee);
                        }
                        break;
                    case overlayad:
                        adWidth = adItem.banner.banner_width;
                        adHeight = adItem.banner.banner_height;
                        splashBannerInit(adItem, overlayBannerBrowser(adItem, clickListener));
                        fireComscoreTracker(adItem);
                        fireThirdPartyTrackers(adItem);
                        FrequencyCapHandler.update(context, SID, "" + adItem.banner.bannerid, adItem.banner.fc_dura);

                        Config.LogDebug("impression", "6 impression hit");
                        // Overlay, video and audio banners fire the view tracker straight away,
                        // with no visibility timer.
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

                        pixelsBannerViewabilityDetector = new Timer();
                        final int TIME_PERIOD3 = 250;
                        pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                            public void run() {

                                try {
                                    // For rewarded video, visibility comes only from the "view"
                                    // flag in the per-request preferences file. The flag reads
                                    // false until something has written it.
                                    if (context.getSharedPreferences(adItem.banner.bannerid + adRequestNanoTime, 0).getBoolean("view", false)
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
                    case nativevideoad:
                        // Load completion is reported before the media controls, the image and the
                        // video are set up.
                        if (onPMAdListener != null) {
                            onPMAdListener.onAdLoadCompleted();
                        }

                        setupMediaControlLayout(context, language);
                        adWidth = adItem.banner.banner_width;
                        adHeight = adItem.banner.banner_height;

                        // The replay icon loads on a background thread. setImage runs on the UI
                        // thread and receives null if the download throws.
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

                        pixelsBannerViewabilityDetector = new Timer();
                        final int TIME_PERIOD4 = 250;
                        pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                            public void run() {

                                try {
                                    // getParent returns null while the view is detached.
                                    // getHitRect then throws a NullPointerException, the catch
                                    // below logs it, and the tick does nothing.
                                    ViewGroup parent = (ViewGroup) getParent();
                                    Rect yourRect = new Rect();
                                    parent.getHitRect(yourRect);


                                    int visibleRate = getVisiblePercent(AdControl.this);
                                    // getLocalVisibleRect overwrites yourRect with this view's own
                                    // visible area and returns false when none of it is on screen.
                                    // The parent's hit rect is only scratch space here.
                                    if (getLocalVisibleRect(yourRect) && !appIsInBackground) {
                                        // A visible share of 1% or more fires the one-time
                                        // impression, but viewability time needs 50% or more. At
                                        // 30% the impression fires and the check stays paused.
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
                                        // At 50% or more, the measured share is passed on rather
                                        // than a fixed 100.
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

                                        // Runs every 250 ms from the first tick and writes the
                                        // "view" flag of the per-request preferences file on the
                                        // UI thread. The pixel detector scheduled below reads that
                                        // same flag, so both must build the file name from
                                        // bannerid and adRequestNanoTime in the same way.
                                        mraidBannerVisibilityDetector = new Timer();
                                        final int TIME_PERIOD1 = 250;
                                        mraidBannerVisibilityDetector.scheduleAtFixedRate(new TimerTask() {

                                            public void run() {

                                                try {
                                                    ViewGroup parent = (ViewGroup) AdControl.this.getParent();
                                                    Rect yourRect = new Rect();
                                                    parent.getHitRect(yourRect);
                                                    if (AdControl.this.getLocalVisibleRect(yourRect)) {
                                                        AdControl.this.post(new Runnable() {
                                                            public void run() {
                                                                banner.setVisibility(View.VISIBLE);

                                                                if (banner.getVisibility() == View.VISIBLE) {

                                                                    //check if it is visible....
                                                                    context.getSharedPreferences(adItem.banner.bannerid + adRequestNanoTime, 0).edit().putBoolean("view", true).apply();
                                                                }

                                                            }
                                                        });
                                                    } else {
                                                        AdControl.this.post(new Runnable() {
                                                            public void run() {

                                                                context.getSharedPreferences(adItem.banner.bannerid + adRequestNanoTime, 0).edit().putBoolean("view", false).apply();
                                                            }
                                                        });
                                                    }
                                                } catch (Exception ee) {
                                                    Log.d("viewability", "checking viewability: " + ee);
                                                }


                                            }
                                        }, 0, TIME_PERIOD1);


                                        // Only the pair 0/0 falls back to a 320x50 dp box, which
                                        // is 640x100 px at density 2.0. A width of 0 with a
                                        // non-zero height goes to the other branch and measures 0
                                        // px wide.
                                        if (adWidth == 0 && adHeight == 0) {
                                            Config.LogDebug("AdControl", "case 2 width: " + adWidth + ". Height: + " + adHeight);
                                            final Resources r = AdControl.this.getResources();
                                            final int TABLET_BANNER_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, r.getDisplayMetrics());
                                            final int TABLET_BANNER_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
                                            AdControl.this.measure(MeasureSpec.makeMeasureSpec(TABLET_BANNER_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(TABLET_BANNER_HEIGHT, MeasureSpec.EXACTLY));
                                        } else {
                                            Config.LogDebug("AdControl", "case 1 width: " + adWidth + ". Height: " + adHeight);
                                            final Resources r = AdControl.this.getResources();
                                            // Sizes are in dp, converted to px and truncated by
                                            // the cast. For example, 300 dp at density 1.5 gives
                                            // 450 px.
                                            final int TABLET_BANNER_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, r.getDisplayMetrics());
                                            final int TABLET_BANNER_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, r.getDisplayMetrics());
                                            AdControl.this.measure(MeasureSpec.makeMeasureSpec(TABLET_BANNER_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(TABLET_BANNER_HEIGHT, MeasureSpec.EXACTLY));
                                        }

                                        if (onPMAdListener != null) {
                                            onPMAdListener.onAdLoadCompleted();
                                        }
                                        // The listener receives onAdLoadCompleted before the
                                        // banner view is added to this layout.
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

                                // This setup runs as soon as loadBanner returns, without waiting
                                // for onBannerLoaded. Until the flag is written, the detector
                                // counts nothing.
                                stopwatch = new Chronometer(context);
                                mLastStopTime = 0;

                                globalTimeTracker = new Chronometer(context);
                                mGlobalLastStopTime = 0;

                                startGlobalTimer();

                                //fire a 0sec rate count
                                Log.d("viewability", "Fire 0 second visibility tracker");
                                fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);
                                Log.d("viewability", "requestID: " + adItem.banner.bannerid + adRequestNanoTime);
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
                                            // Only the MRAID visibility timer writes this flag.
                                            // Until its first write getBoolean returns false, so
                                            // no impression or viewability time is counted.
                                            isVisible = context.getSharedPreferences(adItem.banner.bannerid + adRequestNanoTime, 0).getBoolean("view", false);

                                            // This path needs both a visible local rect and the
                                            // flag. It does not check appIsInBackground.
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
                                standardBannerAction(adItem, clickListener);
								fireComscoreTracker(adItem);
                                fireThirdPartyTrackers(adItem);


                                stopwatch = new Chronometer(context);
                                mLastStopTime = 0;

                                globalTimeTracker = new Chronometer(context);
                                mGlobalLastStopTime = 0;

                                startGlobalTimer();

                                //fire a 0sec rate count
                                Log.d("viewability", "Fire 0 second visibility tracker");
                                fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

                                pixelsBannerViewabilityDetector = new Timer();
                                final int TIME_PERIOD7 = 250;
                                pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                                    public void run() {

                                        try {
                                            ViewGroup parent = (ViewGroup) AdControl.this.getParent();
                                            Rect yourRect = new Rect();
                                            parent.getHitRect(yourRect);

                                            int visibleRate = getVisiblePercent(AdControl.this);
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
                    // Unknown banner types are reported as a load failure.
                    default:
                        if (onPMAdListener != null) {
                            // Mediation callers receive the failure on the UI thread through the
                            // Activity, and others on the calling thread. If the cast fails, the
                            // error is only logged and the listener is not told.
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
            // Reached when there is no banner or its content URL is null or empty.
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
}
