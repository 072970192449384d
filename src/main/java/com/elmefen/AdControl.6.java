package com.elmefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.elmefen.socialmedia.SocialMediaUtil;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class AdControl extends RelativeLayout implements SurfaceHolder.Callback {
	private CommonXMLHandler.AdRoot adRootAdItem;
	private Context context;
	@SuppressWarnings("unused")
	private Commons.Language language;
	private OnDialogCreateListener onDialogCreateListener;
	private boolean mFullScreen = true;
	public static AtomicBoolean rebootPlayer = new AtomicBoolean(false);

	String seeMoreURL = "";
	static boolean PREPARED = false;
	public static AtomicBoolean runIntersectChecker = new AtomicBoolean(true);
	RelativeLayout relativeLayoutReplayOverlay;
	RelativeLayout relativeLayoutProgressSpinnerOverlay;
	ImageView replayOverlayImageView;
	String adRequestNanoTime;
	private double currentPlayerTime = 0;
	MediaPlayer player;
	FrameLayout videoSurfaceFrameLayoutContainer;
	@SuppressLint("SimpleDateFormat")
	String trimmedActivityTracker;
	private boolean threeSecondTrackerFired = false;
	private boolean completion25Fired = false;
	private boolean completion50Fired = false;
	private boolean completion75Fired = false;
	private boolean completion100Fired = false;
	private int bannerID = 0;
	private boolean replayAlreadyClicked = false;
	OnClickListener sharedOnClickListener;
	private AdMobDFPClickListener adMobDFPClickListener;
	private boolean loadingIsGone = false;

	protected static void onCreate(Activity activity, Bundle savedInstanceState, String versionPrefix) {
		// This resets the login timestamp held in Config whenever the host activity is created.
		Config.MediaLoginTimeStamp = 0;
	}

	protected static void onDestroy() {
		SocialMediaUtil.onDestroy();
	}

	public static void setTwitterKey(String key, String secret) {
		SocialMediaUtil.twitter_appkey = key;
		SocialMediaUtil.twitter_appsecret = secret;
		// The Twitter callback URL is built from the key, so the two always match.
		SocialMediaUtil.TWITTER_CALLBACK_URL = "oauth://" + key; 
	}
	
	public void handleVideoResume() {
		Log.d("vidstate", "videoAd handle resume");
		// PREPARED is static and shared by every instance, so it is reset here and set again by
		// the next onPrepared.
		AdControl.PREPARED = false;
		AdControl.runIntersectChecker.set(true);
	}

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
		// This stops the periodic visibility check in every instance, because the flag is static.
		AdControl.runIntersectChecker.set(false);
	}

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

	private int THRESHOLD = 15;

	private boolean isLandscape(int orientation) {
		// With THRESHOLD 15 this accepts 75 to 105 degrees.
		return (orientation >= 90 - THRESHOLD && orientation <= 90 + THRESHOLD);
	}

	@SuppressWarnings("unused")
	private boolean isPortrait(int orientation) {
		// With THRESHOLD 15 this accepts 345 to 360 or 0 to 15 degrees.
		return (orientation >= 360 - THRESHOLD && orientation <= 360) || (orientation >= 0 && orientation <= THRESHOLD);
	}

	private void setupMediaControlLayout(final Context context, Commons.Language language) {
		Log.d("PixelMediaControl", "init media control");
		AdControl.runIntersectChecker.set(true);
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		videoSurfaceFrameLayoutContainer = new FrameLayout(context);
		// This is called with the banner width, and its return value is not used here.
		getVideoScalingFactor(adRootAdItem.banner.banner_width);
		// The video frame takes the shorter screen side as its width:
		int videoWidth;
		if (metrics.widthPixels < metrics.heightPixels) {
			videoWidth = metrics.widthPixels;
		} else {
			videoWidth = metrics.heightPixels;
		}
		// The frame's height is its width divided by 1.8. For a 1080-pixel short side that gives
		// 600.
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

		// The icon sizes are raw pixels picked per density bucket. Densities not listed fall back
		// to 150.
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

		overlayParams.addRule(RelativeLayout.CENTER_VERTICAL,-1);
		replayOverlayImageView.setLayoutParams(overlayParams);
		relativeLayoutReplayOverlay.addView(replayOverlayImageView);

		TextView replayTextView = new TextView(context);
		RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		replayTextView.setText("Replay");
		replayTextView.setTextSize(20f);
		replayTextView.setTextColor(Color.parseColor("#FFFFFF"));
		textViewParams.addRule(RelativeLayout.CENTER_VERTICAL,-1);
		textViewParams.addRule(RelativeLayout.RIGHT_OF,replayOverlayImageView.getId());
		// The left margins, like the icon sizes, are raw pixels per density bucket.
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
		// Half-transparent black, the same as the replay overlay. The spinner shows from the start
		// until the first tick with progress.
		relativeLayoutProgressSpinnerOverlay.setBackgroundColor(Color.parseColor("#80000000"));
		relativeLayoutProgressSpinnerOverlay.setGravity(Gravity.CENTER);

		ProgressBar mediaProgressBar = new ProgressBar(context);
		RelativeLayout.LayoutParams progressSpinnerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressSpinnerParams.addRule(RelativeLayout.CENTER_VERTICAL,-1);                   
		mediaProgressBar.setLayoutParams(progressSpinnerParams);
		relativeLayoutProgressSpinnerOverlay.addView(mediaProgressBar);

		// The replay overlay is added after the spinner, so it draws on top of it.
		videoSurfaceFrameLayoutContainer.addView(relativeLayoutProgressSpinnerOverlay);
		videoSurfaceFrameLayoutContainer.addView(relativeLayoutReplayOverlay);
		this.addView(videoSurfaceFrameLayoutContainer);
		this.setVisibility(View.VISIBLE);
		this.invalidate();
		
		Log.d("PixelMediaControl","setContentView!!!");
		// The overlay's listener consumes taps while it is visible. Taps anywhere else reach the
		// control's listener and open fullscreen.
		relativeLayoutReplayOverlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				replayVideo();
			}
		});	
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
		// This is registered last, so the surface callbacks find the overlays already built.
		videoHolder.addCallback(this);
	}
	
	
	/*============================================================ INLINE VIDEO CONTROLLER: */	

	String videoLink = "";

	public void setVideoLink(String theLink) {
		this.videoLink = theLink;
	}

	public void setSeeMoreURL(String theLink) {
		this.seeMoreURL = theLink;
	}	

	public void initMediaPlayer(final SurfaceHolder surfaceholder) {
		// While no video link is set, this retries every second until setVideoLink supplies one.
		if (!videoLink.equals("")) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				// A failure here is only logged. Setup carries on, and the error listener handles
				// whatever the player reports later.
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
						// A completion before preparing, or at position 0, leaves the replay
						// overlay hidden.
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
					} catch (Exception e1) {
						Log.d("overlay","error: "+e1);
					}
				}
			});
			// Only one rebuild is allowed per 2 seconds. The flag is static, so this holds across
			// all instances. Returning true marks the error as handled, so the completion listener
			// is not called for it.
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// The old player is released before the recursive call replaces the player
					// field.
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
					return true;
				}
			});
			player.setDisplay(surfaceholder);
			// Playback starts muted.
			player.setVolume(0, 0);
			try {
			    player.prepareAsync();
			} catch (Exception e) {
			    Log.d("PixelsMediaControl", "async: "+e);
			}
            // This is the visibility check, run every second. It cancels itself on the tick after
            // runIntersectChecker turns false. That flag is static, so clearing it stops the
            // checker in every instance.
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
            
            // track ad view times...
            new java.util.Timer().scheduleAtFixedRate(new java.util.TimerTask() {
    			public void run() {
    				trackerFireHandler();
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
	
	// Called once per second by the timer set up in initMediaPlayer. An error restart calls
	// initMediaPlayer again and adds more timers, and synchronized keeps their ticks from
	// interleaving, so each tracker still fires at most once.
	synchronized private void trackerFireHandler() {
		try {
			Log.d("inlineVideo","current pos: "+player.getCurrentPosition());
			Log.d("inlineVideo","player duration: "+player.getDuration());
			// The breakpoints use int arithmetic before widening. For a 30000 ms video they are
			// 7500, 15000 and 22500, and 100% fires from 29000 on.
			double progressReferenceBreakpoint25 = player.getDuration()*25/100;
			double progressReferenceBreakpoint50 = player.getDuration()*50/100;
			double progressReferenceBreakpoint75 = player.getDuration()*75/100;
			double progressReferenceBreakpoint100 = player.getDuration();
			// Nothing fires until playback has moved and the duration is at least 4 ms, since
			// 3*25/100 is 0. Because ticks are one second apart, each tracker fires on the first
			// tick at or past its breakpoint.
			if (player.getCurrentPosition()!=0 && progressReferenceBreakpoint25>0 && progressReferenceBreakpoint50>0 && progressReferenceBreakpoint75>0) {
				// The first tick with real progress hides the spinner and sets loadingIsGone,
				// which setFullScreen requires before it does anything.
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
					// The tracker URL is trimmedActivityTracker plus an event code, a slash and a
					// yyyyMMddHHmmss timestamp. Locale.ENGLISH keeps the digits ASCII. The codes
					// are 1 replay, 2 three seconds, 3 fullscreen and 4 to 7 the quartiles.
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
				// This fires one second before the reported end, because a tick can land up to a
				// second after the true end.
				if (completion100Fired == false && player.getCurrentPosition()>=(progressReferenceBreakpoint100-1000)) {
					completion100Fired = true;
					Log.d("thatracker","completion100Fired Fired");
					Date now = new Date();
					Commons.logAdEvent(trimmedActivityTracker + "7/" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now), "Activity Tracker 100%", getContext());
				}
			}	            			
		} catch (Exception f){
			Log.d("PixelsMediaControl", "player check error: "+f);
		}
	}

	private void inlineVideoBannerBrowser(CommonXMLHandler.AdRoot adRoot, OnClickListener sharedOnClickListener, String videoLink, String seeMoreURL, double currentPlayerTime, String clickThroughURL, String trimmedActivityTracker){
		new VideoAdBrowser(context, language, adRoot, null, onDialogCreateListener, videoLink, seeMoreURL, currentPlayerTime, clickThroughURL, trimmedActivityTracker, bannerID, replayAlreadyClicked, adRequestNanoTime);
	}

	public void toggleFullScreen() {
		Log.v("FullScreen", "-----------------click toggleFullScreen-----------");
		// The control's click listener always ends up here.
		this.setFullScreen(this.isFullScreen());
	}
	
	// This returns the inverse of mFullScreen.
	public boolean isFullScreen() {
		if (this.mFullScreen) {
			Log.v("FullScreen", "--set icon full screen--");
			return false;
		} else {
			Log.v("FullScreen", "--set icon small full screen--");
			return true;
		}
	}
	
	public void setFullScreen(boolean fullScreen) {
		// Nothing happens until both URLs are set and the spinner has been hidden.
		if (!videoLink.equals("") && !seeMoreURL.equals("") && loadingIsGone) {	    	
			try {
				// Integer division gives whole seconds, so 7450 ms becomes 7.0.
				currentPlayerTime = player.getCurrentPosition()/1000;
				Date now = new Date();
				Commons.logAdEvent(trimmedActivityTracker + "3/" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now), "Fullscreen Activity Tracker", getContext());
				inlineVideoBannerBrowser(adRootAdItem, sharedOnClickListener, videoLink, seeMoreURL, currentPlayerTime, adRootAdItem.tracker.click_tracker_url, trimmedActivityTracker);
			} catch (Exception e) {
			    Log.d("PixelMediaControl", "player time error: "+e);
			}
        }
	}

	public void replayVideo() {
		this.replayAlreadyClicked = true;
		try {
			// Taps only count while the replay overlay is showing. replayAlreadyClicked is still
			// set either way and is passed on to VideoAdBrowser.
			if (relativeLayoutReplayOverlay.getVisibility()==View.VISIBLE) {
				Log.d("overlay","replayVideo()");	
				Date now = new Date();
				Commons.logAdEvent(trimmedActivityTracker + "1/" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now), "Replay Activity Tracker", getContext());
				Log.d("overlay","GONE");
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						relativeLayoutReplayOverlay.setVisibility(View.GONE);
						// This runs on the UI thread together with hiding the overlay, so the
						// overlay never stays up over a playing video.
						player.start();
					}
				});	    			
			}
		} catch (Exception g) {
			Log.d("overlay","error 2: "+g);
		}
	}
	
	/*==============================================================================================================*/
}
