package com.elmefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Chronometer;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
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

@SuppressLint( { "NewApi", "SetJavaScriptEnabled" })
public class AdControl extends RelativeLayout implements SurfaceHolder.Callback {
	
	public int CustomWidth = 0; //overrides the display width when greater than zero
	public static String OMID_JS_SERVICE_CONTENT = "";
	public static String OMID_JS_VERIFICATIONSCRIPT = "";
	private Context context;
	private Commons.Language language;
	private boolean adControl1SecondViewed=false;
	private boolean adControl5SecondsViewed=false;
	private boolean adControl15SecondsViewed=false;
	private boolean adControl30SecondsViewed=false;
	private boolean running = false;
	private Display display;
	String trimmedActivityTracker;
	private com.elmefen.CommonXMLHandler.AdRoot adRootAdItem;
	private String adjxmlFile="";
	private Bundle userAttributes;
	private  Timer autoDismissScheduler;
	private boolean globalTimerRunning=false;
	private long globalIntervalOnPause = 0;
	private long elapsedMillis = 0;
	private long mGlobalLastStopTime = 0;
    String adRequestNanoTime;
	Chronometer globalTimeTracker;
	Chronometer stopwatch;
	Timer pixelsBannerViewabilityDetector;
	private OnDialogCreateListener onDialogCreateListener;
	private OnPMAdListener onPMAdListener;
	boolean paused = true;
	boolean globalTimerPaused = true;
	private boolean interstitialIsReady = false;

	public interface AdMobDFPClickListener {
		public void onClick();
	}
	
	private AdMobDFPClickListener adMobDFPClickListener;
	
	private void fireViewabilityTracker(String impressionUrlHolder, final int va, final int vat, final int vap,long vatt) {
		
       double duration =  vatt/1000;
        
		final Map<String,String> values = new HashMap<String,String>() {{
		      put("va", "" + va);
		      put("vat", "" + vat);
		      put("vap", "" + vap);
		      put("vatt", ""+duration);
		   }};
		   
		 StringBuffer sb = new StringBuffer();
		 
		 try {
         Pattern p = Pattern.compile("__(.+?)__");
         final Matcher m = p.matcher(impressionUrlHolder);

         while(m.find())
         {
             String url = values.get(m.group(1));
             if(url != null)
                 m.appendReplacement(sb, url);
         }
         m.appendTail(sb);
		 } catch (Exception e) {}
       final String toBeFired = sb.toString();
 
		///send viewability tracker to server
		Thread sendViewabilityTracker = new Thread(new Runnable() {  
		        public void run() {  
		        	try {  
		        		URL targetURL = new URL(toBeFired);  
		        		   HttpURLConnection urlConnection = (HttpURLConnection)targetURL.openConnection();
		        		   urlConnection.setRequestProperty("User-Agent", Config.getSavedUserAgent(getContext()));
		        		   try {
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
	
	private void startViewabilityCheck(final String impressionUrlHolder, final int vap) {
		if(false==running) {
			Config.LogDebug("viewability","starting chronometer");
			chronometerStart();
			running = true;
			paused = false;
		}
		try {
		long now = SystemClock.elapsedRealtime();
		elapsedMillis = ( now - stopwatch.getBase());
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
			Log.d("viewability", "terminated");
			//terminate the timer, we dont need it anymore 
			((Timer)pixelsBannerViewabilityDetector).cancel();
		}
		
		}catch(Exception e) {
			Log.d("viewability",  "error caught: "+e);
		}
		
	}	
	
  private void nativeVideoAdBannerAction(com.elmefen.CommonXMLHandler.AdRoot mrootAd) {
		try {
			setVideoLink(mrootAd.banner.banner_content_url);
			
			setSeeMoreURL(mrootAd.expended_content.expended_content_url);
			//setting activity tracker
			trimmedActivityTracker=adRootAdItem.tracker.activity_tracker_url;
			
		}catch(Exception ex) {
			Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
		
	}
	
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
	
  private void fireThirdPartyTrackers(com.elmefen.CommonXMLHandler.AdRoot mrootAd) {
		
		if(!adjxmlFile.equals("")) {
		//parse third party trackers
    	try {
			///this is to get thirdparty_view_tracker subtag from admodel
			Pattern xmlpattern = Pattern.compile("<thirdparty_view_tracker>(.+?)</thirdparty_view_tracker>");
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
        		  final int index=i;
        		Thread firethirdpartytrackers = new Thread(new Runnable() {  
        		        public void run() {  
        		        	try {  
        		        		URL targetURL = new URL(trackerUrls.get(index).toString());
        		        		
        		        		if(targetURL.toString().contains("https")){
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
	
	public void setUserAttributes(Bundle attributes) {
		userAttributes = attributes;
	}
	
	private ClassicBrowser overlayBannerBrowser(final com.elmefen.CommonXMLHandler.AdRoot mrootAd, final OnClickListener onDialogKilledListener) {
		return	mrootAd.banner.user_interaction.equals("YES") ? new TransparentBrowser(context, language, mrootAd, onDialogCreateListener, adRequestNanoTime):
		        new TransparentBrowser(context,language,mrootAd,onDialogKilledListener, onDialogCreateListener, adRequestNanoTime);
	}
	
	private ClassicBrowser crazyBannerBrowser(final com.elmefen.CommonXMLHandler.AdRoot mrootAd, final OnClickListener onDialogKilledListener) {
		return	mrootAd.banner.user_interaction.equals("YES") ? new FullScreenBrowser(context, language, mrootAd, onDialogCreateListener, adRequestNanoTime):
		        new FullScreenBrowser(context,language,mrootAd,onDialogKilledListener, onDialogCreateListener, adRequestNanoTime);
	}
	
	private ClassicBrowser splashBannerBrowser(final com.elmefen.CommonXMLHandler.AdRoot mrootAd, final OnClickListener onDialogKilledListener) {
		mrootAd.banner.close_button="YES";
		
		return	mrootAd.banner.user_interaction.equals("YES") ? new ClassicBrowser(context, language, mrootAd, onDialogCreateListener, adRequestNanoTime):
		        new ClassicBrowser(context,language,mrootAd,onDialogKilledListener, onDialogCreateListener, adRequestNanoTime);
	}
	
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
					interstitialIsReady = true;
					if(onPMAdListener != null){
						onPMAdListener.onAdLoadCompleted();
					}
					if(adItem.banner.autodismiss>0) {
						Config.LogDebug("AdControl", "autodismiss: "+adItem.banner.autodismiss);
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
			float scaleBy = (float) b_width/(float) adItem.banner.banner_width;
			
			if (adItem.banner.banner_content_type.equals("image")) {
				Config.LogDebug("AdControl", "Interstitial Resource is Image");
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
				adBroswer.loadUrl(adItem.banner.banner_content_url);
			}
			
			adBroswer.setAdMobDFPClickListener(adMobDFPClickListener);
		}catch(Exception ex) {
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
}
