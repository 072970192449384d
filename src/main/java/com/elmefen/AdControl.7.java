package com.elmefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})

public class AdControl extends RelativeLayout implements 
SurfaceHolder.Callback {
	
	public interface OnPreCacheCompletedListener {
		void OnPreCacheCompleted();
	}
	
	public interface OnPreCacheFailedListener {
		void OnPreCacheFailed(Exception ex);
	}
	
	public interface AdMobDFPClickListener {
		void onClick();
	}
	
	public interface OnPMAdListener {
		void onAdLoadCompleted();
		void onFailedToLoad(Exception ex);
		void onBrowserClosed();
		void onFeedCompleted();
	}
	
	public interface OnPMRewardedVideoListener {
		void rewardedVideoClick();
		void rewardedVideoComplete();
		void rewardedVideoDismiss();
		void rewardedVideoError(String error);
		void rewardedVideoReady();
	}
	
	public interface OnDialogCreateListener {
		void onDialogCreate(Dialog dialog);
	}
	
	MediaPlayer player = null;
		
	RelativeLayout relativeLayoutReplayOverlay = null;
	RelativeLayout relativeLayoutProgressSpinnerOverlay = null;
	ImageView replayOverlayImageView = null;
	
	private Context context;
	
	public static void setWeiboKey(String _key){
	}

	protected static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	static public enum BannerType {
		BannerAd, SplashAd, CrazyAd, AudioAd, VideoAd, OverlayAd, NativeVideoAd, RewardedVideo,
		Unknown;
	}

	
	public static String OMID_JS_SERVICE_CONTENT = "";
	public static String OMID_JS_VERIFICATIONSCRIPT = "";
	
	
	private WebView webview;
	
	// mLastStopTime is 0 until the chronometer is first paused. Both values are
	// SystemClock.elapsedRealtime() milliseconds.
	private long intervalOnPause=0, mLastStopTime=0;
	
	private boolean threeSecondTrackerFired=false, completion25Fired=false, completion50Fired=false,
			completion75Fired=false, completion100Fired=false;
	
	// 0 means the banner ID is not yet known. surfaceCreated keeps polling until it changes.
	private int bannerID = 0;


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
	    				if (bannerID!=0) {
	    					Log.d("vidstate","surfaceCreated:"+bannerID+"pixels.mediaplayer");
	    					SharedPreferences snapshotPosition = context.getSharedPreferences(bannerID+"pixels.mediaplayer", 0);
	    	    			stopPosition = snapshotPosition.getInt("position",0);
	    	    			// "resume" and "position" are reset right after reading, so a saved
	    	    			// state is restored once and not again on the next surface creation.
	    	    			snapshotPosition.edit().putInt("resume",0).apply();
	    	    			snapshotPosition.edit().putInt("position",0).apply();
	    	    			// The tracker flags are restored so quartile and three-second events
	    	    			// already fired before the surface was lost do not fire again.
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
		// PREPARED is static, so clearing it here stops periodicPlayerCheck from using the player
		// in every AdControl, not only this one. It is cleared before release so no check touches
		// a released player.
		PREPARED = false;
		Log.d("vidstate","surface save state:"+bannerID+"pixels.mediaplayer");
		try {
			SharedPreferences snapshotPosition = context.getSharedPreferences(bannerID+"pixels.mediaplayer", 0);
			// The position is read before player.release() below, because a released MediaPlayer
			// can no longer report it.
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

	static boolean     PREPARED = false;
	
	// Playback position in milliseconds to restore once the player is usable. 0 means no restore.
	int stopPosition = 0;
	
	
	class FetchURLSourceBanner extends AsyncTask<String, Void, HashMap<Integer, String>> {
		
		@Override
	    protected HashMap<Integer, String> doInBackground(String... params) {
			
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
		            sb.append(line + "\n");
		        }
		        
		        r.close();
		            
			} catch (Exception e) {
				Config.LogDebug("FetchURLSourceBanner","retrieve error: "+e);
				sb = null;
			}
			
			// Key 0 holds the page body, or "" if the fetch failed. Key 1 holds the requested URL.
			urlSource.put(0, (sb!=null?sb.toString():""));
			urlSource.put(1, params[0]);
	        return urlSource;
	    }
	 
	     @SuppressLint("NewApi")
		@Override
	    protected void onPostExecute(HashMap<Integer, String> urlSource) {
	    	 
	    	// An empty body, whether from a failed fetch or an empty page, falls back to loading
	    	// the URL directly in the WebView.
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
	    			int urlPathEnd = urlSource.get(1).lastIndexOf("/");
	    			if (urlPathEnd!=-1) {
	    				baseUrlRaw = urlSource.get(1).substring(0, urlPathEnd);
	    			}
	    		}
	    		if (!baseUrlRaw.equals("")) {
	    			if (baseUrlRaw.equals("http:/")) {
		    			Config.LogDebug("FetchURLSourceBanner","1 base url:"+urlSource.get(1));
		    			try{
		    				// The two OMID scripts are put ahead of the fetched markup so they run
		    				// before the ad's own content.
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
		    				webview.loadDataWithBaseURL(baseUrlRaw+"/","<script>"+OMID_JS_SERVICE_CONTENT+"</script>"+"<script>"+OMID_JS_VERIFICATIONSCRIPT+"</script>"+urlSource.get(0),"text/html","UTF-8",null);
		    			} catch (Exception e) {
		    				Config.LogDebug("FetchURLSourceBanner","error caught onPostExecute 4");
		    			}
		    		}
	    		} else {
	    			// use the original URL to refer to base URL
	    			Config.LogDebug("FetchURLSourceBanner","base url fallback:"+urlSource.get(1));
		    		try{
		    			// This is reached only when the URL contains no "/" at all. The URL is
		    			// then passed as the base unchanged.
		    			webview.loadDataWithBaseURL(urlSource.get(1),"<script>"+OMID_JS_SERVICE_CONTENT+"</script>"+"<script>"+OMID_JS_VERIFICATIONSCRIPT+"</script>"+urlSource.get(0),"text/html","UTF-8",null);
		    		} catch (Exception e) {
		    			Config.LogDebug("FetchURLSourceBanner","error caught onPostExecute 5");
		    		}
	    		}
	    	}
	     }
	 
	 }
	 

	public boolean periodicPlayerCheck(View root, FrameLayout mainBanner){
		Log.d("state","periodicPlayerCheck():"+bannerID+"pixels.mediaplayer");
		try {
			if (player!=null) {
				if (PREPARED) {
						SharedPreferences snapshotPosition = context.getSharedPreferences(bannerID+"pixels.mediaplayer", 0);
		    			// "resume" is in seconds: seekTo takes milliseconds, so a stored 12
		    			// becomes seekTo(12000). A value of 0 means there is nothing to resume.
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
			    				player.seekTo(resumePosition*1000);
			    				Log.d("inlineresume","resumed successfully.");
			    				// Resetting "resume" to 0 makes each resume request take effect
			    				// once.
			    				snapshotPosition.edit().putInt("resume",0).apply();
		    				} catch (Exception ee1) {
			    				try {
			    					player.pause();
			    		    		// If the first seek throws, it is tried once more after 500
			    		    		// ms. The Handler binds to the calling thread's Looper.
			    		    		Handler h = new Handler();
			    		    		h.postDelayed(new Runnable() {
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
		    			// Once playback is actually running, the saved position and tracker flags
		    			// are cleared, so a later surface recreation starts from a clean state.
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
				// stopPosition is in milliseconds, as read from getCurrentPosition. If the replay
				// overlay is showing, the seek is undone and the player stays paused at 0.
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
						
							// The player runs only when more than 50% of the banner's area is on
							// screen. Exactly 50% pauses it.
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
			    							// Playback counts as finished only when the current
			    							// position equals the duration exactly.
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
		// Always returns false.
		return false;
	}
	
	Chronometer stopwatch;
	
	public static int getVisiblePercent(View v) {
	    if (v.isShown()) {
	        Rect r = new Rect();
	        v.getLocalVisibleRect(r);
	        double sVisible = r.width()*r.height();
	        double sTotal = v.getWidth()*v.getHeight();
	        // This is the ratio of visible area to full area. A 100x100 view with a 100x50 visible
	        // rect gives 50. If both areas are 0, the double division yields NaN, which the int
	        // cast turns into 0.
	        return  (int) (100*sVisible/sTotal);
	    } else {
	        // -1 means the view or an ancestor is not shown, which is distinct from 0% visible.
	        return -1;
	    }
	}
	
	@SuppressLint("NewApi") 
	private void setImage (Drawable _d) {
		
		replayOverlayImageView.setBackgroundDrawable((_d));
		
	}
	
	public class DownloadImage extends AsyncTask<String,Integer,Drawable> {
		
		    @Override
		    protected Drawable doInBackground(String... _imgUrl) {
		           return downloadImage(_imgUrl [0]);
		         }
		    @Override
		    protected void onPostExecute(Drawable result) {
		    	 // On a failed download, result is null and the replay overlay's background is
		    	 // cleared.
		    	 setImage(result);
		         }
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
	
	@SuppressLint("NewApi") 
	private void chronometerStart () {
		
		// mLastStopTime is 0 only before the first pause, so this branch starts the stopwatch
		// fresh.
		if(mLastStopTime==0) {
		    stopwatch.setBase(SystemClock.elapsedRealtime());
		} else {
		    intervalOnPause = SystemClock.elapsedRealtime() - mLastStopTime;
		    // The base is shifted forward by the paused time so the shown elapsed time excludes
		    // pauses. Stopped at 10 s and restarted at 15 s moves the base by 5000 ms.
		    stopwatch.setBase(stopwatch.getBase() + intervalOnPause);
		}
		
		stopwatch.start();
	}
	
	@SuppressLint("NewApi") 
	private void chronometerPause () {
		stopwatch.stop();
	    // Records when the pause began, which chronometerStart uses to work out how long it
	    // lasted.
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
