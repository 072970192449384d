/*
 * Shows an ad page full screen in a dialog built around a WebView, sizes the window to the
 * banner's aspect ratio, and lets the page call native features through URL-style commands: voice
 * click (speech recognition and text-to-speech) and the selfie mission (camera preview, capture,
 * crop, share, save). On the first page finish, either FetchURLSource downloads the ad URL's raw
 * HTML and reloads it with injected scripts, or an ad measurement session is created at once. Both
 * paths start a thread that calls pixelsSdkIsReady() once JSInterface has reported
 * DOMContentLoaded and requestShowAd is set. The close button, back press and dismissal each
 * finish the session stored under adRequestNanoTime and release speech, TTS, the WebView and the
 * camera. isShown, mAdItem and stopSpeech are static, so every instance shares them.
 */
package com.elmefen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.iab.omid.library.davinci11.adsession.AdSession;
import com.iab.omid.library.davinci11.adsession.AdSessionConfiguration;
import com.iab.omid.library.davinci11.adsession.AdSessionContext;
import com.iab.omid.library.davinci11.adsession.Owner;
import com.elmefen.camera.CameraPreview;
import com.elmefen.camera.ResizableCameraPreview;
import com.elmefen.socialmedia.SocialMediaUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/**
 * Implements RecognitionListener so it receives the speech callbacks of the recognizer made in
 * launchSpeechRecognition, and OnInitListener so the TextToSpeech made in init reports back to
 * onInit.
 */
public class FullScreenBrowser extends ClassicBrowser implements RecognitionListener, TextToSpeech.OnInitListener{
	
	/**
	 * Made by initCamera; onComplete of its picture listener kills the camera, and so do the
	 * dismiss and back-press cleanups. It stays null until a selfie preview command runs.
	 */
	private ResizableCameraPreview mPreview;
	/**
	 * Added to browserLayout before the WebView, so it lies underneath it; the WebView is made
	 * transparent so the camera preview and still image show through. initCamera resizes and moves
	 * it to the selfie frame.
	 */
	private RelativeLayout previewContainer;
	private RelativeLayout browserLayout = null;
	private ImageButton imgBtnClose;
	/**
	 * Created only when a click listener is given. It covers the WebView's bounds to catch taps,
	 * and it is also registered as a friendly obstruction on the ad session.
	 */
	private View clickLayer;
	/**
	 * Key into AdControl.nanoTimeadSessionMap; the session started for this dialog is stored and
	 * later finished under this key.
	 */
	String adRequestNanoTime;

	Timer timerTaskCrazyAdVisibilityDetector;
	Chronometer stopwatch;
	
	private boolean adControl1SecondViewed = false;
	private boolean adControl5SecondsViewed = false;
	private boolean adControl15SecondsViewed = false;
	private boolean adControl30SecondsViewed = false;
	private boolean running = false;
	private boolean stopwatchIsRunning = false;
	private long timeWhenStopped = 0;
	private boolean recordedStopPosition = false;
	private long intervalOnPause = 0;
	private long elapsedMillis = 0;
	private long mLastStopTime = 0;
	boolean paused = true;
	private Thread sdkThread;
	/**
	 * Set on the first onPageFinished so the fetch-or-create-session branch runs only once per
	 * dialog; later finishes take the other branch.
	 */
	private boolean executedOnce = false;
	/**
	 * Guards the ad session setup so that at most one session is created for each dialog,
	 * whichever onPageFinished branch reaches it first.
	 */
	private boolean omInjected = false;
	/**
	 * Set to true on the UI thread by JavaScriptInterface.domContentLoaded and polled by sdkThread
	 * on another thread; the atomic type makes the write visible across threads.
	 */
	protected AtomicBoolean pmDOMContentLoaded = new AtomicBoolean(false);
	
	/**
	 * Static and shared by all instances. While it is false, the landscape and portrait sizing
	 * rules in init, getScale and onAttachedToWindow apply. Each close path sets it back to false.
	 */
	public static AtomicBoolean isShown = new AtomicBoolean(false);
	
	/**
	 * Shows the captured picture stretched over the camera preview; takePreviewScreen re-adds it
	 * to fill previewContainer.
	 */
	private ImageView previewImage = null;
	
	private SocialMediaUtil socialMediaUtil = new SocialMediaUtil();
	/**
	 * Bound to the thread that builds the dialog; used for the delayed progress-dialog dismissal
	 * and for the selfie screen grab.
	 */
	private Handler handler = new Handler();
	ProgressDialog pd = null;
	/**
	 * Static, so it outlives the instance. init replaces it only when the incoming item has a
	 * banner, so an item without one leaves the previous value in place. getScale,
	 * onAttachedToWindow and initCamera read this field, not the constructor argument.
	 */
	private static CommonXMLHandler.AdRoot mAdItem;
	/**
	 * Created in init with the application context; the close button and the dismiss listener stop
	 * it and shut it down.
	 */
	private TextToSpeech tts;
	
	/**
	 * init builds the whole layout and ends by calling show(), so constructing the object displays
	 * the dialog. This form passes the click listener that creates clickLayer.
	 */
	public FullScreenBrowser(Context context, Commons.Language lang, CommonXMLHandler.AdRoot mAdItem,
			View.OnClickListener onClickListener,  AdControl.OnDialogCreateListener onDialogCreateListener, String adRequestNanoTime) {
		super(context,lang,mAdItem, onClickListener, onDialogCreateListener, adRequestNanoTime);
		language = lang;
		this.adRequestNanoTime = adRequestNanoTime;
		init(mAdItem,onClickListener);
	}

	/**
	 * Same as the other constructor, but with a null click listener, so no click layer is placed
	 * over the WebView.
	 */
	public FullScreenBrowser(Context context, Commons.Language lang, CommonXMLHandler.AdRoot mAdItem, 
			AdControl.OnDialogCreateListener onDialogCreateListener, String adRequestNanoTime) {
		super(context,lang,mAdItem, onDialogCreateListener, adRequestNanoTime);
		language = lang;
		this.adRequestNanoTime = adRequestNanoTime;
		init(mAdItem,null);
	}
	
	/**
	 * The whole body runs inside one try block with show() as its last step. Any exception along
	 * the way is logged and the dialog is never shown; a null mAdItem, for example, fails at the
	 * first banner check.
	 */
	@Override
	public void init(CommonXMLHandler.AdRoot mAdItem, View.OnClickListener onClickListener) {
		// Requests hardware acceleration for this dialog's window before any view is attached.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		pmDOMContentLoaded.set(false);
		// TextToSpeech starts its engine asynchronously; onInit logs the result. The voice
		// commands later use tts, and the close paths shut it down.
		tts = new TextToSpeech(context.getApplicationContext(), this);
		 try{
			 if(mAdItem.banner!=null){
				 FullScreenBrowser.mAdItem = mAdItem;
			 }
		 
		Config.LogDebug("FullScreenBrowser","Enter Init, SDK VERSION:"+Build.VERSION.SDK_INT);
		
		// Fresh flag for this page load, read by the inherited browser code.
		isLoadingDefaultPage = new AtomicBoolean(true);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		browserLayout = new RelativeLayout(context);
		browserLayout.setBackgroundResource(android.R.color.white);
		ViewGroup.LayoutParams browserLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// Minimum size is the raw display size, so the layout fills the screen before
		// onAttachedToWindow adjusts the window.
		browserLayout.setMinimumWidth(display.getWidth());
		browserLayout.setMinimumHeight(display.getHeight());
		setContentView(browserLayout, browserLayoutParams);
		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		// The preview image is created here but added to previewContainer only by initCamera and
		// takePreviewScreen.
		previewContainer = new RelativeLayout(context);
		previewImage = new ImageView(context);
		previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
		browserLayout.addView(previewContainer, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		// Remote WebView debugging is switched on only on KitKat and later, and only when the app
		// is built debuggable.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
			WebView.setWebContentsDebuggingEnabled(true);
		}
		
		webview = new WebView(context);

		// In landscape with isShown false, the initial zoom is a percentage from getScale so the
		// banner's height fits the usable screen height. Otherwise it asks for the smallest
		// initial zoom, and the wide-viewport and overview settings fit the page.
		if (display.getWidth() > display.getHeight() && !isShown.get()) {
			webview.setInitialScale(getScale());
		} else {
			webview.setInitialScale(1);
		}
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setDomStorageEnabled(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// Lets http resources load inside https pages on Lollipop and later.
			webview.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setLoadsImagesAutomatically(true);
		JavaScriptInterface jsInterface = new JavaScriptInterface(context);
		// Exposes JavaScriptInterface to page scripts under the name JSInterface; the script
		// injected by FetchURLSource calls JSInterface.domContentLoaded().
		webview.addJavascriptInterface(jsInterface, "JSInterface");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	    	webview.getSettings().setMediaPlaybackRequiresUserGesture(false); 
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
			webview.getSettings().setLoadWithOverviewMode(true);
		}
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		browserLayout.addView(webview, layoutParams);
		//clickLayer
		if (onClickListener != null) {
			Config.LogDebug("FullScreenBrowser", "clickLayer");
			clickLayer = new FrameLayout(context);
			clickLayer.setClickable(true);
			Config.LogDebug("FullScreenBrowser", "EntersetOnClickListener");
			clickLayer.setOnClickListener(onClickListener);

			// RelativeLayout alignment rules need a view id, so the WebView's hash code is used as
			// its id.
			webview.setId(webview.hashCode());

			// The starting size depends on the rotation, but the four ALIGN rules below pin every
			// edge of the click layer to the WebView, so it ends up covering the WebView either
			// way.
			int rotation = display.getRotation();
			RelativeLayout.LayoutParams layoutclickParams = null;
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
				layoutclickParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			else
				layoutclickParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutclickParams.addRule(RelativeLayout.ALIGN_LEFT, webview.getId());
			layoutclickParams.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
			layoutclickParams.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
			layoutclickParams.addRule(RelativeLayout.ALIGN_BOTTOM, webview
					.getId());

			browserLayout.addView(clickLayer, layoutclickParams);
		}

		// Every load goes to the network, never to the WebView cache.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Downloads are not handled in the WebView; the URL is handed to whatever app answers
		// ACTION_VIEW. context must be able to start activities.
		webview.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Config.LogDebug("FullScreenBrowser","handling download...");
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				context.startActivity(i);
			}
		});
		// Subclass whose onPageFinished drives the page-source fetch and the ad session setup.
		CustomWebViewClient webViewClient = new CustomWebViewClient(context,language,mAdItem, onDialogCreateListener, adRequestNanoTime){
			@Override
			public void onPageFinished(WebView view, String url) {
				// Passes the webview field rather than the callback's view; the two are the same
				// object here, since this client is set only on that WebView.
				super.onPageFinished(webview, url);
				// Transparent so that previewContainer, which lies beneath the WebView, can show
				// through.
				webview.setBackgroundColor(Color.TRANSPARENT);
        		try{
        			Config.LogDebug("FetchURLSource","1 onPageFinished: "+url);
					//omsdk
					onContentChanged();
					// First finish only. If urlToLoad is pending, FetchURLSource re-fetches it and
					// reloads it with the injected scripts, and that reload's finish takes the
					// else branch below to create the session. With no pending URL, the session is
					// created here and the ready-wait thread is started directly.
					if(executedOnce==false){
						Config.LogDebug("FetchURLSource","pending: "+urlToLoad);
						executedOnce=true;
						if(urlToLoad!=null){
							new FetchURLSource().execute(urlToLoad);
						} else{
							if(AdControl.enableOMSDK){
								Config.LogDebug("omsdk","starting the new thread 2...");
								// Spins until the page reports DOMContentLoaded and then until
								// requestShowAd is set, then asks the UI thread to call
								// pixelsSdkIsReady() in the page. The cast requires context to be
								// an Activity.
								sdkThread = new Thread(new Runnable(){
								    public void run(){
								    	Config.LogDebug("omsdk","2 pmDOMContentLoaded.get() currently: "+pmDOMContentLoaded.get());
								    	Config.LogDebug("omsdk","2 requestShowAd.get() currently: "+requestShowAd.get());
								        while(pmDOMContentLoaded.get()==false){
								        }
								        Config.LogDebug("omsdk","2 pmDOMContentLoaded.get() became "+pmDOMContentLoaded.get());
								        while(requestShowAd.get()==false){
								        }
								        Config.LogDebug("omsdk","2 requestShowAd.get() became "+requestShowAd.get());
										Config.LogDebug("omsdk", "2 requestShowAd received.");	
										Config.LogDebug("omsdk", "2 DOMContentLoaded and requestShowAd recieved, fire sdkIsReady()");
										((Activity)context).runOnUiThread(new Runnable(){
										    @Override
										    public void run(){
										    	try{
										    		webview.loadUrl("javascript:pixelsSdkIsReady()");
										    	} catch(Exception e){
											    	Config.LogDebug("omsdk","2 error cought pixelsSdkIsReady");
										    	}
										    }
										});
								    }
								});
								sdkThread.start();
								// After 60000 ms a timer interrupts sdkThread.
								new Timer().schedule(new TimerTask() {
									@Override
									public void run() {
										sdkThread.interrupt();
										Config.LogDebug("omsdk","2 sdkIsReady thread interrupt.");
									}
								}, 60000);
								
								// Builds an HTML ad session context for this WebView and a
								// configuration with a native impression owner, then creates and
								// starts the session on the UI thread. Each step's failure is only
								// logged, so a failed context or configuration still reaches
								// createAdSession.
								if(omInjected==false){
									Config.LogDebug("omsdk", "proceeding with injection 1");
									omInjected=true;
				    				try{
				    					AdControl.adsessionContext =  AdSessionContext.createHtmlAdSessionContext(AdControl.partner, webview, "");
				    					Log.d("omsdk","value adsession: "+AdControl.adsessionContext.getPartner().getName());
				    				} catch (Exception e) {
				    					Log.d("omsdk","error 1: "+e);
				    				}
				    				
				    				
				    				Owner impressionOwner = Owner.NATIVE;
				    				try{
				    					// Native impression owner, a null second owner, and false
				    					// for the last flag.
				    					AdControl.adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(impressionOwner, null, false);
				    					Log.d("omsdk","value adsessionconfig: "+AdControl.adSessionConfiguration.isNativeImpressionOwner());
				    				} catch (Exception e) {
				    					Log.d("omsdk","error 2: "+e);	
				    				}
				    				
									// Posted to the WebView's queue so the session is created on
									// the UI thread. The close button and click layer are marked
									// as friendly obstructions, so their overlap with the ad view
									// is declared rather than treated as hiding it.
									webview.post(new Runnable() {
										@Override
										public void run() {
		    								
		    								AdSession ampAdSession = AdSession.createAdSession(AdControl.adSessionConfiguration, AdControl.adsessionContext);
		    								Log.d("omsdk","new fullscreenbrowser adsession: "+ampAdSession.getAdSessionId());
		    								try{
		    									ampAdSession.addFriendlyObstruction(imgBtnClose);
		    									Log.d("omsdk","added friendly obstruction 1.");
		    								} catch (IllegalArgumentException iae){
		    									Log.d("omsdk","problem adding friendly obstruction.");
		    								}

		    								try{
		    									ampAdSession.addFriendlyObstruction(clickLayer);
		    									Log.d("omsdk","added friendly obstruction 2.");
		    								} catch (IllegalArgumentException iae){
		    									Log.d("omsdk","problem adding friendly obstruction.");
		    								}
				    						
		    								try{
		    									ampAdSession.registerAdView(webview);
		    								} catch (Exception e) {
		    									Log.d("omsdk","error 3: "+e);								
		    								}
		    								
		    								ampAdSession.start();

											// Stored under this dialog's request key so the close
											// button, back press and dismiss listener can look it
											// up and finish it.
											AdControl.nanoTimeadSessionMap.put(adRequestNanoTime,ampAdSession);
											Log.d("omsdk", "FSBrowser putting ("+adRequestNanoTime+", "+ampAdSession.getAdSessionId()+ " into hashmap.");
											// The listener hears that loading is complete only
											// after the session has started.
											if(onPMAdListener!=null)
												onPMAdListener.onAdLoadCompleted();
				
										}
									});
								} else {
									Config.LogDebug("omsdk", "ignoring, already injected");
								}
							}
						}
						
						
					} else {
						// Runs on later page finishes, such as the reload after FetchURLSource. It
						// creates the session here if the first finish did not.
						if(AdControl.enableOMSDK){
							if(omInjected==false){
								Config.LogDebug("omsdk", "proceeding with injection 2");
								omInjected=true;
			    				try{
			    					AdControl.adsessionContext =  AdSessionContext.createHtmlAdSessionContext(AdControl.partner, webview, "");
			    					Log.d("omsdk","value adsession: "+AdControl.adsessionContext.getPartner().getName());
			    				} catch (Exception e) {
			    					Log.d("omsdk","error 1: "+e);
			    				}
			    				
			    				
			    				Owner impressionOwner = Owner.NATIVE;
			    				try{
			    					AdControl.adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(impressionOwner, null, false);
			    					Log.d("omsdk","value adsessionconfig: "+AdControl.adSessionConfiguration.isNativeImpressionOwner());
			    				} catch (Exception e) {
			    					Log.d("omsdk","error 2: "+e);	
			    				}
			    				
								webview.post(new Runnable() {
									@Override
									public void run() {
	    								
	    								AdSession ampAdSession = AdSession.createAdSession(AdControl.adSessionConfiguration, AdControl.adsessionContext);
	    								Log.d("omsdk","new fullscreenbrowser adsession: "+ampAdSession.getAdSessionId());
	    								try{
	    									ampAdSession.addFriendlyObstruction(imgBtnClose);
	    									Log.d("omsdk","added friendly obstruction 1.");
	    								} catch (IllegalArgumentException iae){
	    									Log.d("omsdk","problem adding friendly obstruction.");
	    								}

	    								try{
	    									ampAdSession.addFriendlyObstruction(clickLayer);
	    									Log.d("omsdk","added friendly obstruction 2.");
	    								} catch (IllegalArgumentException iae){
	    									Log.d("omsdk","problem adding friendly obstruction.");
	    								}
			    						
	    								try{
	    									ampAdSession.registerAdView(webview);
	    								} catch (Exception e) {
	    									Log.d("omsdk","error 3: "+e);								
	    								}
	    								
	    								ampAdSession.start();

										AdControl.nanoTimeadSessionMap.put(adRequestNanoTime,ampAdSession);
										Log.d("omsdk", "FSBrowser putting ("+adRequestNanoTime+", "+ampAdSession.getAdSessionId()+ " into hashmap.");
										if(onPMAdListener!=null)
											onPMAdListener.onAdLoadCompleted();
			
									}
								});
							} else {
								Config.LogDebug("omsdk", "ignoring, already injected");
							}
						}
					}
        			// Plays the page's first video element if it carries an autoplay attribute;
        			// this is done for every finished page.
        			view.loadUrl("javascript:(function() { if(document.getElementsByTagName('video')[0] && document.getElementsByTagName('video')[0].attributes['autoplay']){document.getElementsByTagName('video')[0].play(); }})()");
        		}catch(Exception ex){
        			Config.LogDebug("FullScreenBrowser","onPageFinished Error");
        			ex.printStackTrace();
        		}
			}
		};
		webViewClient.setOnUnHandlePMCommandListener(new CustomWebViewClient.OnUnHandlePMCommandListener(){
			
			@SuppressLint("NewApi")
			public void onUnHandlePMCommand(String command,
					Commons.Language language) {
				Config.LogDebug("FullScreenBrowser","SET handlepmlistener "+command);
				Display myDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
				// Permissions are read once per command. A permission request made below finishes
				// later and does not change these values for the current command.
				boolean hasCameraPermission = Commons.checkGrantedPermission(context, Manifest.permission.CAMERA);
				boolean hasWriteExternalPermission = Commons.checkGrantedPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);		
				boolean hasRecordingPermission = Commons.checkGrantedPermission(context, Manifest.permission.RECORD_AUDIO);
				
				//voiceclick
				if((command.indexOf("pmvoiceclick://")>-1)){
					// On Marshmallow and later, a RECORD_AUDIO request is shown if the permission
					// is missing; the result is not awaited.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						requestRecordingPermission(context);
					}
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						 // Software layer rendering for the WebView while voice or selfie features
						 // are in use.
						 webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}
					// banner is never null here, because the static item is assigned only when its
					// banner is set.
					if(FullScreenBrowser.mAdItem!=null){
						SocialMediaUtil.bannerid = String.valueOf(FullScreenBrowser.mAdItem.banner.bannerid);
					}
						
					//now command actions:
					String[] splitCommand = command.replaceAll("pmvoiceclick://","").split("\\?");
					
					if(splitCommand[0].equals("listen")){
						Config.LogDebug("speech","listen, launching speech recog");
						launchSpeechRecognition();
					}
					
					if(splitCommand[0].equals("speak")){
						try {
							// speakOut receives the whole command and reads its phrase parameter
							// itself.
							speakOut(command);
						} catch (Exception e) {
							Config.LogDebug("speech","speakOut() exception: "+e);
						}
					}
					// Reports to the page, through voiceclickCheck(n), which voice capability is
					// missing: 0 means all are present. Later checks overwrite earlier ones, so
					// the last failing test wins. No recognizer alone gives 1; no recognizer and
					// no TTS gives 3; all three features missing gives 5; a missing recording
					// permission gives 6 regardless of the rest.
					if(splitCommand[0].equals("check")){
						boolean hasSpeechRecog = false;
						try{
							// If the availability check throws, the recognizer is treated as
							// absent.
							hasSpeechRecog = SpeechRecognizer.isRecognitionAvailable(context);
						} catch (Exception e){
							 
						}
						try{
							boolean hasTTS = !tts.getEngines().isEmpty();
							boolean hasMicrophoneFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
							int hasCapabilities = -1;
							
							if(hasSpeechRecog && hasTTS && hasMicrophoneFeature && hasRecordingPermission){
								hasCapabilities = 0;
							} else {
								if(!hasSpeechRecog){
									hasCapabilities = 1;
								}
								if(!hasTTS){
									hasCapabilities = 2;
								}
								if(!hasSpeechRecog && !hasTTS){
									hasCapabilities = 3;
								}
								if(!hasMicrophoneFeature){
									hasCapabilities = 4;
								}
								
								if(!hasSpeechRecog && !hasTTS && !hasMicrophoneFeature){
									hasCapabilities = 5;
								}
								
								if(!hasRecordingPermission){
									hasCapabilities = 6;
								}
							}
							
							webview.loadUrl("javascript:voiceclickCheck("+hasCapabilities+")");
						} catch (Exception e){
							Config.LogDebug("voicechecks","Error: "+e);
						}	
					}
				}
				//voiceclick end
				//selfie mission
				if(command.indexOf("pmselfie://")>-1 && myDisplay.getWidth() < myDisplay.getHeight() && hasWriteExternalPermission){
					// Camera and storage requests are asynchronous; hasCameraPermission below
					// still holds the value read before the request.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						requestCameraPermission(context);
						requestExtStoragePermission(context);
					}
					
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						 webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					//Check Selfie Mission
					if(FullScreenBrowser.mAdItem!=null){
						SocialMediaUtil.bannerid = String.valueOf(FullScreenBrowser.mAdItem.banner.bannerid);
					}
						
					//now command actions:
					String[] splitCommand = command.replaceAll("pmselfie://","").split("\\?");
					// preview and retry read the camera frame from the command and open the
					// camera. Without camera permission, a toast shows the page's own disabled
					// text, or the language default when that text is empty.
					if(splitCommand[0].equals("preview") || splitCommand[0].equals("retry")){//preview
						try {
							
							socialMediaUtil.initPreviewParameters(command);							
							if(hasCameraPermission)
								initCamera();
							else {
								String serviceDisabledPhotoTxt = language.SELFIE_serviceDisabledPhotoTxt;
								if(!socialMediaUtil.serviceDisabledPhotoTxt
										.equals("")) {
									serviceDisabledPhotoTxt = socialMediaUtil.serviceDisabledPhotoTxt;
								}
								Toast.makeText(context, serviceDisabledPhotoTxt, Toast.LENGTH_LONG)
										.show();
								Config.LogDebug("Selfie Problem:","Permission not granted => "+Manifest.permission.CAMERA);
							}
						} catch (Exception ex) { 
						}
					}else if(splitCommand[0].equals("capture")){//capture
						// Applies the capture parameters, then takes the picture; the listener set
						// in initCamera crops and stores the result. Without a preview, mPreview
						// is null and the exception is swallowed.
						try {
							socialMediaUtil.initCaptureParameters(command);
							mPreview.takePreviewPicture(browserLayout);
						} catch (Exception ex) {
						}
					}else if(splitCommand[0].equals("share")){//share
						// share and save both read their settings through initShareParameters,
						// then hand the stored share image to SocialMediaUtil.
						socialMediaUtil.initShareParameters(command);
						socialMediaUtil.SharePhoto(context,webview,language);
					}else if(splitCommand[0].equals("save")){//save
						socialMediaUtil.initShareParameters(command);
						if(socialMediaUtil!=null)
							socialMediaUtil.saveImagetoGallery(context,language);
					}
				}else{
					// A selfie command without storage permission requests it and shows the page's
					// unavailable text or the language default.
					if(command.indexOf("pmselfie://")>-1 && !hasWriteExternalPermission){
						requestExtStoragePermission(context);
						String serviceUnavailableTxt = language.SELFIE_serviceUnavailableTxt;
						if(!socialMediaUtil.serviceUnavailableTxt.equals("")) {
							serviceUnavailableTxt = socialMediaUtil.serviceUnavailableTxt;
						}
						Toast.makeText(context, serviceUnavailableTxt, Toast.LENGTH_LONG).show();
						Config.LogDebug("Selfie Problem:","Permission not granted => "+Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}//end selfie mission

					Config.LogDebug("FullScreenBrowser","3 onPageFinished");
					// Reached for every command the selfie branch did not handle, voice commands
					// included, so each such command tells the listener that loading is complete.
					if(onPMAdListener!=null)
						onPMAdListener.onAdLoadCompleted();
				}
			}
		});
		webview.setWebViewClient(webViewClient);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Geolocation is allowed; CustomWebChromeClient receives the page's chrome callbacks.
		webview.getSettings().setGeolocationEnabled(true);
		webview.setWebChromeClient(new CustomWebChromeClient(context, webview));
		//close image button
		imgBtnClose = new ImageButton(context);
		imageLogo = new ImageView(context);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			Resources r = context.getResources();
			imgBtnClose.setLayoutParams(new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics())));
			imgBtnClose.setScaleType(ImageView.ScaleType.FIT_XY);
			imgBtnClose.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image( context, "closeButton")));
		
		}else {
			imgBtnClose
					.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		}

		// No background and no padding, so only the bitmap shows inside the 60 dp box.
		imgBtnClose.setBackgroundDrawable(null);
		imgBtnClose.setPadding(0, 0, 0, 0);
		
		Resources r = context.getResources();
		
		RelativeLayout.LayoutParams closeBtnLayoutParams = new RelativeLayout.LayoutParams(
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics()));
		
		// Pinned to the top right of the browser layout, above the WebView and click layer because
		// it is added after them.
		closeBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		browserLayout.addView(imgBtnClose, closeBtnLayoutParams);
		// Finishes this dialog's ad session and clears its map entry, releases speech and TTS,
		// then dismisses. The dismiss listener repeats these steps; the map entry is already null
		// by then, so its finish call throws and the exception is caught.
		imgBtnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Config.MediaLoginTimeStamp = 0;
				if(AdControl.enableOMSDK){
					try{
						Config.LogDebug("omsdk","fsbrowser ended adsession.");
						AdControl.nanoTimeadSessionMap.get(adRequestNanoTime).finish();
						AdControl.nanoTimeadSessionMap.put(adRequestNanoTime, null);
					} catch (Exception e) {
						Config.LogDebug("omsdk","fsbrowser ended adsession error: "+e);
					}
				}
				
				try{
					// speech stays null until a listen command runs; the exception that causes is
					// caught.
					speech.destroy();
					Config.LogDebug("speech","destroyed speech");
				} catch (Exception e){
					
				}
				
				try{
					if(tts!=null){
						tts.stop();
						tts.shutdown();
						Config.LogDebug("TTS","destroyed TTS");
					}
				} catch(Exception e){
				}
				
				dismiss();
			}
		});
		
		//bottomMobile Logo
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){

			imageLogo
			.setImageBitmap(Commons
					.getImageBitmap(Base64Images.getBase64Image(
							context, "mobileLogo")));
			RelativeLayout.LayoutParams mobileLogoLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mobileLogoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			mobileLogoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			browserLayout.addView(imageLogo, mobileLogoLayoutParams);
		}
		
		// Final cleanup for every dismissal: the close button, a back press that dismisses, or any
		// other dismiss.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@SuppressLint("NewApi")
			public void onDismiss(DialogInterface dialog) {
				if(AdControl.enableOMSDK){
					try{
						Config.LogDebug("omsdk","1 fsbrowser ended adsession.");
						AdControl.nanoTimeadSessionMap.get(adRequestNanoTime).finish();
						AdControl.nanoTimeadSessionMap.put(adRequestNanoTime, null);
					} catch (Exception e) {
						Config.LogDebug("omsdk","1 fsbrowser ended adsession error: "+e);
					}
				}
				
				try{
					speech.destroy();
					Config.LogDebug("speech","destroyed speech");
				} catch (Exception e){
					
				}
				
				try{
					if(tts!=null){
						tts.stop();
						tts.shutdown();
						Config.LogDebug("TTS","destroyed TTS");
					}
				} catch(Exception e){
				}
							
				Config.MediaLoginTimeStamp = 0;
				// With measurement on, destroying the WebView waits 2000 ms after the session is
				// finished, so the finished session still has its view during that time. The
				// camera is killed, isShown reset, the shared bitmap recycled and onBrowserClosed
				// fired at the end of that delay.
				if(AdControl.enableOMSDK){
					new Handler().postDelayed(new Runnable(){
					    public void run() {
							Config.LogDebug("omsdk", "holding reference for omsdk cleanup.");
							try {
				                webview.onPause();                
				                webview.destroy();
				                webview = null;
				            } catch (Exception e) {
				                
				            }
							if (mPreview != null) {
								mPreview.killCamera();
							}
							isShown.set(false);
							SocialMediaUtil.recycleBitmap();
							if(onPMAdListener!=null){
								Config.LogDebug("omsdk","invoke onbrowserclosed..");
								onPMAdListener.onBrowserClosed();
							}
					        
					    }
					}, 2000);	
				} else {
					// Without measurement, the same cleanup runs at once.
					try {
		                webview.onPause();                
		                webview.destroy();
		                webview = null;
		            } catch (Exception e) {
		                
		            }
					
					if (mPreview != null) {
						mPreview.killCamera();
					}
					isShown.set(false);
					SocialMediaUtil.recycleBitmap();
					if(onPMAdListener!=null){
						Config.LogDebug("FullScreenBrowser","1 invoke onbrowserclosed..");
						onPMAdListener.onBrowserClosed();
					}
				}
			}
		});
		
		show();
		 }catch(Exception re){
			 Config.LogDebug("FullScreenBrowser",re.getMessage());
		 }
	}

	/**
	 * With measurement on, this finishes the session and schedules the delayed WebView and camera
	 * cleanup, then defers to the parent's back handling. Unlike the dismiss path, this delayed
	 * block does not call onBrowserClosed.
	 */
	@Override
	public void onBackPressed(){
		if(AdControl.enableOMSDK){
			try{
				Config.LogDebug("omsdk","2 fsbrowser ended adsession.");
				AdControl.nanoTimeadSessionMap.get(adRequestNanoTime).finish();
				AdControl.nanoTimeadSessionMap.put(adRequestNanoTime, null);
			} catch (Exception e) {
				Config.LogDebug("omsdk","2 fsbrowser ended adsession error: "+e);
			}
			
			new Handler().postDelayed(new Runnable(){
			    public void run() {
					Config.LogDebug("omsdk", "2 holding reference for omsdk cleanup.");
					try {
		                webview.onPause();                
		                webview.destroy();
		                webview = null;
		            } catch (Exception e) {
		                
		            }
					if (mPreview != null) {
						mPreview.killCamera();
					}
					isShown.set(false);
					SocialMediaUtil.recycleBitmap();
			        
			    }
			}, 2000);
			super.onBackPressed();
		} else {
			super.onBackPressed();
		}
		
	}


	/**
	 * Each permission helper casts the context to an Activity and, on Marshmallow and later,
	 * requests the single permission with request code 1 if it is missing. A non-Activity context
	 * throws a ClassCastException, which is only logged.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static void requestRecordingPermission(Context ctx){
		try{
			Activity mAct = (Activity) ctx;
			if (mAct.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					mAct.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
				}
			}
		} catch (Exception e){
			Config.LogDebug("permission","problem requesting permission: "+e);
		}	
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private static void requestCameraPermission(Context ctx){
		try{
			Activity mAct = (Activity) ctx;
			if (mAct.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					mAct.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
				}
			}
		} catch (Exception e){
			Config.LogDebug("permission","problem requesting permission: "+e);
		}	
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private static void requestExtStoragePermission(Context ctx){
		try{
			Activity mAct = (Activity) ctx;
			if (mAct.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					mAct.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			}
		} catch (Exception e){
			Config.LogDebug("permission","problem requesting permission: "+e);
		}	
	}

	
	/**
	 * Used by takePreviewScreen to hide the button during the screen grab and then restore it.
	 */
	@Override
	public void setCloseButtonVisibility(int visibility) {
		imgBtnClose.setVisibility(visibility);
	}

	/**
	 * Sizes the window to the banner's aspect ratio when isShown is false. Portrait 1080x1920 with
	 * a 320x50 banner gives width 1080, height 1080/320*50 = 168 (truncated), and dims behind at
	 * 0.8. Landscape 1920x1080 at density 3 gives bars 75+6, usable height 999; a 320x480 banner
	 * then gets width 320/480*999 = 666. Every other case uses MATCH_PARENT.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.0f;

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(metrics);
		// Bar heights are taken as 25 and 2 density-scaled pixels, rounded up.
		double actionbar= Math.ceil(25 * context.getResources().getDisplayMetrics().density); //25 is #pixels of actionbar
		double notificationBar = Math.ceil(2 * context.getResources().getDisplayMetrics().density);

		
		
		if (metrics.heightPixels > metrics.widthPixels && !isShown.get()) {

			// Reads the static mAdItem, which the constructor argument does not shadow here.
			if (mAdItem != null) {

				short bannerHeight = mAdItem.banner.banner_height;
				short bannerWidth = mAdItem.banner.banner_width;
				
				// A wide banner keeps the full screen width and scales its height; a tall or
				// square banner fills the window.
				if (bannerWidth > bannerHeight) {
					params.width = metrics.widthPixels;
					params.height = (int) ((float) metrics.widthPixels / bannerWidth
							* bannerHeight);
					params.dimAmount = 0.8f;
				} else {
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				}
			} else {
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}

		} else {
			if (metrics.widthPixels > metrics.heightPixels && !isShown.get()) {
				int newheight = metrics.heightPixels - (int)actionbar - (int)notificationBar;
				if (mAdItem != null) {
					params.width = (int) ((float) mAdItem.banner.banner_width
							/ mAdItem.banner.banner_height * newheight);
					params.height = newheight;
					params.dimAmount = 0.8f;
				} else {
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				}
			} else {
				
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}

		}
		getWindow().setAttributes(params);
		// The window background is transparent so that, when the window is smaller than the
		// screen, the dimmed app shows around it. Outside touches no longer cancel, overriding
		// init's setting.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Returns the usable screen height as a percentage of the banner height, for setInitialScale.
	 * At 1080 px tall with density 3, the usable height is 1080-75-6 = 999; with a 480-high banner
	 * that gives 999/480*100 = 208.1, truncated to 208. It reads the static mAdItem.
	 */
	private int getScale() {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(metrics);

		double actionbar= Math.ceil(25 * context.getResources().getDisplayMetrics().density); //25 is #pixels of actionbar
		double notificationBar = Math.ceil(2 * context.getResources().getDisplayMetrics().density);

		int newheight = metrics.heightPixels - (int)actionbar - (int)notificationBar;
		Double scaleValue;
		short bannerHeight = mAdItem.banner.banner_height;
		scaleValue = new Double(newheight) / new Double(bannerHeight);
		scaleValue = scaleValue * 100;
		Config.LogDebug("Resize Scale:", String.valueOf(scaleValue.intValue()));
		return scaleValue.intValue();
	}

	/**
	 * Frames the camera preview at the selfie rectangle given in banner coordinates, scaled by
	 * screen width over banner width. On a 1080-wide screen with a 320-wide banner the factor is
	 * 3.375, so a 200x150 frame at (60,40) becomes 675x506 with margins 202 and 135. -1 for x or y
	 * centres the frame on that axis.
	 */
	@SuppressLint("NewApi")
	public void initCamera() {
		((Activity) context).getWindow().setFormat(PixelFormat.UNKNOWN);

		final int imageX = socialMediaUtil.camera_x;
		final int imageY = socialMediaUtil.camera_y;
		final int imageWidth = socialMediaUtil.camera_width;
		final int imageHeight = socialMediaUtil.camera_height;

		// Language defaults, used when the page-supplied texts are empty.
		String SELFIE_UPLOADING = language.SELFIE_UPLOADING;
		String SELFIE_UPLOAD_COMPLETE = language.SELFIE_UPLOAD_COMPLETE;
		String SELFIE_UPLOAD_FAIL = language.SELFIE_UPLOAD_FAIL;
		
		
		socialMediaUtil
				.setOnSelfieRedirectResponse(new SocialMediaUtil.OnSelfieRedirectResponse() {

					// After an upload, the selfie overlay is cleared and the WebView loads the
					// redirect URL.
					public void onRedirect(String url) {						
						previewContainer.removeAllViews();
						webview.clearView();
						webview.loadUrl(url);
					}

					// Shows a progress dialog with the page's loading text or the language
					// default; touching outside closes it.
					public void onUploading() {
						Activity act = (Activity) context;
						if(socialMediaUtil.loadingTxt.equals(""))
							pd = ProgressDialog.show(act, "", SELFIE_UPLOADING);
						else
							pd = ProgressDialog.show(act, "", socialMediaUtil.loadingTxt);
						pd.setCanceledOnTouchOutside(true);
					}

					// Switches the message to success or failure, then closes the dialog 500 ms
					// later.
					public void onFinish(Boolean isFinished) {
						if (pd != null) {
							if (isFinished) {
								if(socialMediaUtil.uploadSuccessTxt.equals(""))
									pd.setMessage(SELFIE_UPLOAD_COMPLETE);
								else
									pd.setMessage(socialMediaUtil.uploadSuccessTxt);
							} else {
								if(socialMediaUtil.uploadFailureTxt.equals(""))
									pd.setMessage(SELFIE_UPLOAD_FAIL);
								else
									pd.setMessage(socialMediaUtil.uploadFailureTxt);
							}
						}

						handler.postDelayed(new Runnable() {
							public void run() {
								if (pd != null) {
									pd.dismiss();
								}
							}
						}, 500);
					}
				});
		

		
		float scalePreviewSize = (float) Commons.getSrceenWidth(context)
				/ mAdItem.banner.banner_width;
		previewContainer.removeAllViews();
		// The preview is recreated on each preview or retry command, after the container has been
		// emptied.
		mPreview = new ResizableCameraPreview((Activity) context, 1, CameraPreview.LayoutMode.FitToParent, false);

		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mPreview.setLayoutParams(layoutParam);
		previewContainer.addView(mPreview);
		// The still image is added on top of the live preview; the delayed task below removes it
		// after 500 ms.
		previewContainer.addView(previewImage);
		webview.setBackgroundColor(Color.TRANSPARENT);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		RelativeLayout.LayoutParams viewParam = new RelativeLayout.LayoutParams(
				(int) (imageWidth * scalePreviewSize), (int) (imageHeight * scalePreviewSize));
		// The size always scales; the position scales unless it is -1, which centres the frame on
		// that axis instead.
		if (imageX == -1)
			viewParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		else
			viewParam.leftMargin = (int) (imageX * scalePreviewSize);
		;

		if (imageY == -1)
			viewParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		else
			viewParam.topMargin = (int) (imageY * scalePreviewSize);

		previewContainer.setLayoutParams(viewParam);
		previewContainer.requestLayout();

		// Each picture replaces the shared bitmap, builds the share image from the screen, and
		// releases the camera, so a new preview command is needed before the next capture.
		mPreview.setTakenPictureListener(new ResizableCameraPreview.TakenPictureListener() {

			public void onComplete(Bitmap image,
					View mCurrentUrlMask) {
				SocialMediaUtil.recycleBitmap();
				takePreviewScreen(mCurrentUrlMask, image);
				if (mPreview != null) {
					mPreview.killCamera();
				}
			}
		});
		
		// 500 ms later, the still image is removed from the container so the live preview shows.
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	 Rect bounds = new Rect();
			    	previewContainer.getDrawingRect(bounds);
			    	previewContainer.removeView(previewImage);
		    }
		}, 500);
				
	}

	/**
	 * Places the captured photo over the preview, then on the handler's next turn grabs the mask
	 * view's drawing cache with the close button hidden and crops it. Crop values are in 320-wide
	 * units, scaled by screen width/320. On a 1080-wide screen (3.375), crop (10,20,100,50) gives
	 * x 33, y 67, width 337, height 168.
	 */
	@SuppressLint("NewApi")
	public void takePreviewScreen(final View mCurrentUrlMask, Bitmap image) {

		final float scale = (float) Commons.getSrceenWidth(context) / 320f;
		previewContainer.removeView(previewImage);
		previewContainer.addView(previewImage, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		previewImage.setImageBitmap(image);
		
		
		handler.post(new Runnable() {
			public void run(){
				mCurrentUrlMask.setDrawingCacheEnabled(true);
				webview.setDrawingCacheEnabled(true);
				// Remembers the button's visibility so it can be restored after the grab instead
				// of being forced visible.
				int buttonVisibility = imgBtnClose.getVisibility();
				setCloseButtonVisibility(View.GONE);
				Bitmap bitmapWebScreen = Bitmap.createBitmap(mCurrentUrlMask.getDrawingCache());
				webview.setDrawingCacheEnabled(false);
				mCurrentUrlMask.setDrawingCacheEnabled(false);
				setCloseButtonVisibility(buttonVisibility);
				
				 DisplayMetrics metrics = new DisplayMetrics();
			     WindowManager wm = (WindowManager) CustomDialog.context.getSystemService(Context.WINDOW_SERVICE);
			     Display display = wm.getDefaultDisplay();
			     display.getMetrics(metrics);
			     
			     int crop_width = (int)(scale * socialMediaUtil.crop_width);
			     int crop_height = (int)(scale * socialMediaUtil.crop_height);
			     
				// Negative crop origins are clamped to 0 in SocialMediaUtil's own fields.
				if(socialMediaUtil.crop_x<=0) {
					socialMediaUtil.crop_x=0;
				}
				
				if(socialMediaUtil.crop_y<=0) {
					socialMediaUtil.crop_y=0;
				}
				
				// A zero or negative crop size means "to the edge": the remainder of the bitmap
				// after the scaled origin is used.
				if(crop_width<=0) {
					crop_width=bitmapWebScreen.getWidth() - (int)(scale * socialMediaUtil.crop_x); 
				}
				
				if(crop_height<=0) {
					crop_height=bitmapWebScreen.getHeight() - (int)(scale * socialMediaUtil.crop_y);
				}
				
				
				Bitmap shareImage = Bitmap.createBitmap(bitmapWebScreen,
						(int)(scale * socialMediaUtil.crop_x), (int)(scale * socialMediaUtil.crop_y),
						crop_width, crop_height);
				
				socialMediaUtil.setShareImage(shareImage);
				// The full screen grab is recycled once the crop has been copied out of it.
				bitmapWebScreen.recycle(); 
				System.gc();
			}
		});
	}
	
	/**
	 * Created by launchSpeechRecognition; destroyed on the next launch and by the close paths.
	 */
	private SpeechRecognizer speech;
	private void launchSpeechRecognition(){
	    // Any earlier recognizer is destroyed before a new one is made, so only one listens at a
	    // time.
	    if (speech != null)
	        speech.destroy();
	    speech = SpeechRecognizer.createSpeechRecognizer(context);
	    speech.setRecognitionListener(FullScreenBrowser.this);
	    
	    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    
	    // Asks for US English, up to 5 results, and partial results; onPartialResults keeps the
	    // latest partial text for onError.
	    intent.putExtra("android.speech.extra.LANGUAGE_PREFERENCE", "en-US");
	    intent.putExtra("android.speech.extra.LANGUAGE", "en-US");
	    intent.putExtra("android.speech.extra.ONLY_RETURN_LANGUAGE_PREFERENCE", "en-US");
	    String[] languageArray = new String[0];
	    intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", languageArray);
	    intent.putExtra("calling_package",context.getPackageName());
	    intent.putExtra("android.speech.extra.MAX_RESULTS", 5);
	    intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);
	    
	    // The start time lets onError spot the immediate no-match error that can come before any
	    // listening.
	    mSpeechRecognizerStartListeningTime = System.currentTimeMillis();
	    speech.startListening(intent);
	    // stopSpeech is cleared and set again 3000 ms later; the next onRmsChanged then stops
	    // listening, which caps each listen at about three seconds of audio.
	    stopSpeech.set(false);
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				stopSpeech.set(true);
			}
		}, 3000);
	    Config.LogDebug("speech","Speech Recognizer Start Listening!");
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		Config.LogDebug("speech","onReadyForSpeech!");
	}

	@Override
	public void onBeginningOfSpeech() {
		Config.LogDebug("speech","onBeginningOfSpeech!");
	}

	/**
	 * RMS updates arrive often while listening, so this is where the 3 s flag takes effect. The
	 * flag is cleared first, so stopListening is called only once per launch.
	 */
	@Override
	public void onRmsChanged(float rmsdB) {
		Config.LogDebug("speech","onRmsChanged!");
		if(stopSpeech.get()){
			stopSpeech.set(false);
			try{
				Config.LogDebug("speech","halt speech input");
				speech.stopListening();
			} catch (Exception e){
				Config.LogDebug("speech","problem stopping speech: "+e);
			}			
		}
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		Config.LogDebug("speech","onBufferReceived!");
		
	}

	@Override
	public void onEndOfSpeech() {
		Config.LogDebug("speech","onEndOfSpeech!");
	}
	
	protected long mSpeechRecognizerStartListeningTime = 0;
	

	/**
	 * A no-match error within 900 ms of start is ignored. Otherwise, any pending partial text is
	 * sent to the page as the result and cleared. With no partial text, the page gets
	 * voiceclickError with the real code when online, or ERROR_NETWORK when offline.
	 */
	@Override
	public void onError(int errorCode) {
		Config.LogDebug("speech","recieved onError: "+errorCode);
	    long speechRecognizerDuration = System.currentTimeMillis() - mSpeechRecognizerStartListeningTime;
	    if (speechRecognizerDuration < 900 && errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
	        Config.LogDebug("speech", "Doesn't seem like the system tried to listen at all. duration = "
	                + speechRecognizerDuration + "ms. This might be a bug with onError and startListening methods of SpeechRecognizer");
	        Config.LogDebug("speech", "Going to ignore the error");
	        return;
	    }
	    
	    try{
	    	if(haveNetworkConnection()){
	    		if(returnedPartialResults.equals("")){
			    	Config.LogDebug("speech","sending onError: "+errorCode);
					webview.loadUrl("javascript:voiceclickError("+errorCode+")");
	    		} else {
	    			Config.LogDebug("speech","sending partial: "+returnedPartialResults);
	    			// JSONObject.quote turns the text into a quoted, escaped JavaScript string
	    			// literal.
	    			webview.loadUrl("javascript:voiceclickReturn("+JSONObject.quote(returnedPartialResults)+")");
	    			returnedPartialResults = "";
	    		}
	    	} else {
	    		if(!returnedPartialResults.equals("")){
	    			Config.LogDebug("speech","sending partial: "+returnedPartialResults);
	    			webview.loadUrl("javascript:voiceclickReturn("+JSONObject.quote(returnedPartialResults)+")");
	    			returnedPartialResults = "";
	    		} else {
	    			Config.LogDebug("speech","3sending onError: "+SpeechRecognizer.ERROR_NETWORK);
	    			webview.loadUrl("javascript:voiceclickError("+SpeechRecognizer.ERROR_NETWORK+")");
	    		}
	    	}
	    	
	    	
	    } catch(Exception e){
	    	Config.LogDebug("speech","Error: "+e);
	    }
	    
	}
	
	/**
	 * Scans every network the ConnectivityManager lists and reports true if any WIFI or MOBILE one
	 * is connected.
	 */
	private boolean haveNetworkConnection() {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}
	/**
	 * Sends the first, highest-ranked match to the page through voiceclickReturn; an empty list
	 * sends an empty string.
	 */
	@Override
	public void onResults(Bundle results) {
		ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		Config.LogDebug("speech","Speech Recognizer Results Retrieved!");
		String text = "";
		if(!matches.isEmpty()){
			text = matches.get(0);	
		}
		try{
			Config.LogDebug("speech","I heard: "+text);
			webview.loadUrl("javascript:voiceclickReturn("+JSONObject.quote(text)+")");
		} catch (Exception e){
			Config.LogDebug("speech","Error: "+e);
		}
		
	}
	
	/**
	 * Static, so all instances share it; set by the 3 s timer and read by onRmsChanged.
	 */
	public static AtomicBoolean stopSpeech = new AtomicBoolean(false);
	
	/**
	 * Latest partial transcript; onError sends it in place of an error and then clears it.
	 */
	private String returnedPartialResults = "";
	
	/**
	 * Takes the last bundle entry whose text is not "[]", not empty and not the results_language
	 * key, and strips its first and last characters, the list brackets. "[hello world]" becomes
	 * "hello world"; a bundle with no such entry stores an empty string.
	 */
	@Override
	public void onPartialResults(Bundle results) {
		Config.LogDebug("speech","onPartialResults!");
	    String matches ="";
	    for(final String key: results.keySet()){
	    	Config.LogDebug("speech","key: "+key+" value: "+results.get(key).toString());
	    	if(!(results.get(key).toString().equals("[]")) && !(results.get(key).toString().equals("")) && !key.equalsIgnoreCase("results_language")){
	    		matches = results.get(key).toString().substring(1, results.get(key).toString().length()-1);	    		
	    	}
	    }
	    returnedPartialResults = matches;
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		Config.LogDebug("speech","onEvent!");
	}
	
	//text to speech
	private void speakOut(String command){
		String spokenPhrase="";
		
		try {
	    	URI uri = new URI(command);
	    	
			List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
			for (NameValuePair param : params) {
				
				try {
					if(param.getName().equals("phrase")){
						spokenPhrase = param.getValue();
					}
				} catch (Exception ex) {}
			}
		} catch (Exception e){
			Config.LogDebug("TTS","Exception: "+e);
		}
		
		tts.speak(spokenPhrase, TextToSpeech.QUEUE_FLUSH, null);
	        
		
		
	}

	/**
	 * Only logs the engine status; speak calls do not check it.
	 */
	@Override
	public void onInit(int status) {
		if(status==TextToSpeech.SUCCESS){
			Config.LogDebug("TTS","onInit success");
		} else {
			Config.LogDebug("TTS","onInit fail");
		}
	}
	
	/**
	 * Object exposed to page scripts as JSInterface; its annotated method is called by the script
	 * that FetchURLSource prepends to the page.
	 */
	public class JavaScriptInterface {
	    Context mContext;

	    // Instantiate the interface and set the context
	    JavaScriptInterface(Context c) {
	        mContext = c;
	    }

	    // Called from the page once its DOM content has loaded
	    // @JavascriptInterface - Don't remove! (needed for SDK 17+)
	    @JavascriptInterface
	    public void domContentLoaded() {
	    	// The bridge call arrives off the UI thread, so the flag and the listener call are
	    	// posted to the WebView's queue. Without measurement, this is where the listener hears
	    	// that loading is complete; with measurement, the session setup does that.
	    	webview.post(new Runnable(){
	        	@Override
	        	public void run() {
	        		Log.d("FullScreenBrowser", "setting pmdomcontentloaded to true 1");
	    			pmDOMContentLoaded.set(true);
	    			if(AdControl.enableOMSDK==false&&onPMAdListener!=null){
	    				onPMAdListener.onAdLoadCompleted();
	    			}
	    		}
	        });
	    }
	}	
	
	JavaScriptInterface JSInterface;
	
	/**
	 * Downloads the ad page's HTML in the background and reloads it into the WebView with the
	 * bridge and measurement scripts placed in front of it.
	 */
	class FetchURLSource extends AsyncTask<String,Void,HashMap<Integer,String>>{
		protected HashMap<Integer, String> doInBackground(String...params){
			// Key 0 holds the page source, an empty string on any failure, and key 1 holds the
			// requested URL.
			HashMap<Integer, String> resultMap = new HashMap<Integer,String>();
			String currentLine;
			String result = "";
			try{
				URL url = new URL(params[0]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// The body is always decoded as UTF-8, and each line gets a newline appended.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder stringBuilder = new StringBuilder();
				
				while ((currentLine = reader.readLine()) != null){
					stringBuilder.append(currentLine + "\n");
				}
				result = stringBuilder.toString();
				reader.close();
			} catch (Exception e){
				Config.LogDebug("FetchURLSource", "retrieve error: "+e);
			}
			resultMap.put(0, result);
			resultMap.put(1, params[0]);
			// Marked complete whether or not the fetch succeeded.
			pageSourceComplete = true;
			return resultMap;
		}
	    protected void onPostExecute(HashMap<Integer, String> results){
	    	String baseUrl = "";
	    	// An empty source falls back to loading the URL normally, without the prepended
	    	// scripts.
	    	if(results.get(0).equals("")){
	    		Config.LogDebug("FetchURLSource", "post fallback");
	    		try{
	    			webview.loadUrl(results.get(1));
	    		} catch (Exception e){
	    			Config.LogDebug("FetchURLSource", "error caught onPostExecute 1");
	    		}
	    	} else {
	    		// The base URL is everything before the last '/'. For a URL with no path after the
	    		// host, the last slash is part of the scheme, leaving "http:/" or "https:/"; those
	    		// cases use the full URL plus '/' as the base instead.
	    		if(results.get(1) != null && results.get(1).length() > 0){
	    			int endIndex = results.get(1).lastIndexOf("/");
	    			if (endIndex != -1){
	    				baseUrl = results.get(1).substring(0, endIndex);
	    			}	         
	    		}
	    		//DEAL WITH FINAL "/"!
	    		if(!baseUrl.equals("")){
	    			if(baseUrl.equals("http:/")){
	    				Config.LogDebug("FetchURLSource", "1 base url:"+results.get(1));
	    				try{
	    					// Prepends a version function, a DOMContentLoaded listener that calls
	    					// JSInterface.domContentLoaded(), and the two measurement scripts from
	    					// AdControl, then the fetched page. The base URL lets the page's
	    					// relative links resolve.
	    					webview.loadDataWithBaseURL(results.get(1)+"/", "<script>function sdkVersion(){var jsonData = {platform: \"android\",version: \"4.1.0.8\"};return jsonData;}</script><script type=\"text/javascript\">document.addEventListener(\"DOMContentLoaded\", function() {JSInterface.domContentLoaded();});</script><script>"+AdControl.OMID_JS_SERVICE_CONTENT+"</script><script>"+AdControl.OMID_JS_VERIFICATIONSCRIPT+"</script>"+results.get(0), "text/html", "UTF-8", null);
	    				} catch (Exception e) {
	    					Config.LogDebug("FetchURLSource", "error caught onPostExecute 2");
	    				}
	    			} else if (baseUrl.equals("https:/")){
	    				Config.LogDebug("FetchURLSource", "2 base url:"+results.get(1));
	    				try{
	    					webview.loadDataWithBaseURL(results.get(1)+"/", "<script>function sdkVersion(){var jsonData = {platform: \"android\",version: \"4.1.0.8\"};return jsonData;}</script><script type=\"text/javascript\">document.addEventListener(\"DOMContentLoaded\", function() {JSInterface.domContentLoaded();});</script><script>"+AdControl.OMID_JS_SERVICE_CONTENT+"</script><script>"+AdControl.OMID_JS_VERIFICATIONSCRIPT+"</script>"+results.get(0), "text/html", "UTF-8", null);
	    				} catch (Exception e){
	    					Config.LogDebug("FetchURLSource", "error caught onPostExecute 3");
	    				}
	    			} else {
	    				Config.LogDebug("FetchURLSource", "3 base url:"+baseUrl);
	    				try{
	    					webview.loadDataWithBaseURL(baseUrl+"/", "<script>function sdkVersion(){var jsonData = {platform: \"android\",version: \"4.1.0.8\"};return jsonData;}</script><script type=\"text/javascript\">document.addEventListener(\"DOMContentLoaded\", function() {JSInterface.domContentLoaded();});</script><script>"+AdControl.OMID_JS_SERVICE_CONTENT+"</script><script>"+AdControl.OMID_JS_VERIFICATIONSCRIPT+"</script>"+results.get(0), "text/html", "UTF-8", null);
	    				} catch (Exception e){
	    					Config.LogDebug("FetchURLSource", "error caught onPostExecute 4");
	    				}
	    			}
	    		} else {
	    			// A URL with no '/' at all is used as its own base, without a trailing slash.
	    			Config.LogDebug("FetchURLSource", "base url fallback:"+results.get(1));
	    			try{
	    				webview.loadDataWithBaseURL(results.get(1), "<script>function sdkVersion(){var jsonData = {platform: \"android\",version: \"4.1.0.8\"};return jsonData;}</script><script type=\"text/javascript\">document.addEventListener(\"DOMContentLoaded\", function() {JSInterface.domContentLoaded();});</script><script>"+AdControl.OMID_JS_SERVICE_CONTENT+"</script><script>"+AdControl.OMID_JS_VERIFICATIONSCRIPT+"</script>"+results.get(0), "text/html", "UTF-8", null);
	    			} catch (Exception e){
	    				Config.LogDebug("FetchURLSource", "error caught onPostExecute 5");
	    			}
	    			
	    		}
	    	}	 
			// Clearing urlToLoad and starting the same ready-wait thread as the direct path. The
			// reload above finishes again and creates the ad session in onPageFinished's second
			// branch.
			urlToLoad = null;
			Config.LogDebug("FetchURLSource", "starting the new thread...");
			sdkThread = new Thread(new Runnable(){
			    public void run(){
			    	Config.LogDebug("FetchURLSource","pmDOMContentLoaded.get() currently: "+pmDOMContentLoaded.get());
			    	Config.LogDebug("FetchURLSource","requestShowAd.get() currently: "+requestShowAd.get());
			        while(pmDOMContentLoaded.get()==false){
			        }		
			        Config.LogDebug("FetchURLSource","pmDOMContentLoaded.get() became "+pmDOMContentLoaded.get());
			        while(requestShowAd.get()==false){
			        }	
			        Config.LogDebug("FetchURLSource","requestShowAd.get() became "+requestShowAd.get());
					Config.LogDebug("FetchURLSource", "requestShowAd received.");	
					Config.LogDebug("FetchURLSource", "DOMContentLoaded and requestShowAd recieved, fire sdkIsReady()");
					((Activity)context).runOnUiThread(new Runnable(){
					    @Override
					    public void run(){
					    	try{
					    		webview.loadUrl("javascript:pixelsSdkIsReady()");
					    	} catch (Exception e){
						    	Config.LogDebug("FetchURLSource","error caught onPostExecute 6");
					    	}
					    }
					});
			    }
			});
			sdkThread.start();
			// As on the direct path, a timer interrupts sdkThread after 60000 ms.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					sdkThread.interrupt();
					Config.LogDebug("FetchURLSource","sdkIsReady thread interrupt.");
				}
			}, 60000);
	    } 	
	}
}
