package com.elmefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.iab.omid.library.davinci11.Omid;
import com.iab.omid.library.davinci11.adsession.AdSession;
import com.iab.omid.library.davinci11.adsession.Partner;
import com.elmefen.CommonXMLHandler.AdRoot.Banner.ContentType;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class AdControl extends RelativeLayout implements SurfaceHolder.Callback {
	private String SID						= "";
	
	private float bannerRatio 				= 0.15f;
	private int adWidth 					= 0;
	private int adHeight 					= 0;
	private int measuredWidth				= 0;
	
	public static HashMap<String, AdSession> nanoTimeadSessionMap;
	String adRequestNanoTime;
	private boolean impressionTrackerFired	= false;
	
	private Timer autoDismissScheduler;
	Timer mraidBannerVisibilityDetector;
	Timer pixelsBannerViewabilityDetector;
	private static CommonXMLHandler.AdRoot.Banner.ContentType bannerType;
	private boolean comscoreSDKFlag;
	private static boolean BANNERSIZE_OBEY_ADJXML = false;
	public static boolean MEDIATED_SMART_BANNER;
	
	private AdMobDFPClickListener adMobDFPClickListener;
	private CommonXMLHandler.AdRoot adRootAdItem;
	private Context context;
	private Display display;
	private Commons.Language language;
	private OnDialogCreateListener onDialogCreateListener;
	private Executor singleTp;
	
	public enum BannerType {BannerAd, SplashAd, CrazyAd, AudioAd, VideoAd, OverlayAd, NativeVideoAd, RewardedVideo, Unknown};
	
	// Sets up one control. The static fields reset here (session map, size flag, OMSDK flag and
	// scripts) are shared, so each new control changes them for every existing one.
	private void init(Context ctx, AttributeSet attrs, Config.Language language, boolean enableOMSDK){
		mraidBannerVisibilityDetector = new Timer();
		pixelsBannerViewabilityDetector = new Timer();
		autoDismissScheduler = new Timer();
		comscoreSDKFlag = true;
		// A fresh map drops any sessions stored by earlier controls.
		nanoTimeadSessionMap = new HashMap<>();
		impressionTrackerFired = false;
		allowMraidExpand(true);
		BANNERSIZE_OBEY_ADJXML = false;
		
		adRequestNanoTime = "" + Math.abs(System.nanoTime());
		
		// The context must be an Activity: the location lookup below and the measuring and scaling
		// code cast it.
		context = ctx;
		
		// Retrieve last known location
		Commons.SDK_GPSLocation = LocationRetriever.getLastKnownLocation((Activity) context, 10, LocationRetriever.LocationAwareness.NORMAL);
		Commons.gpsLocation = "";
				
		Config.setUserAgent(context);
		
		Commons.checkPermission(context);
		
		Commons.isTabletDevice(context);
		
		display = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        singleTp =  Executors.newSingleThreadExecutor();
        onDialogCreateListener = new OnDialogCreateListener() {
			
			@Override
			public void onDialogCreate(Dialog dialog) {
				// SID is read when a dialog is created, not when this listener is built, so a
				// later setSID still groups dialogs under the new SID.
				Commons.getOpenedDialogsBySID(SID).add(dialog);
			}
		};
        
		// Remove padding
		this.setPadding(0, 0, 0, 0);
		
		// Hidden by default
		this.setVisibility(View.GONE);

		// If anything in this block throws, the language fallback at the end is skipped and
		// language can stay null.
		try{
			if (attrs != null){
				// The XML attribute wins and defaults to true when absent; the constructor flag is
				// used only without attributes.
				AdControl.enableOMSDK = attrs.getAttributeBooleanValue(null, "omsdk", true);
				if(AdControl.enableOMSDK){
					Log.d("omsdk", "enabling through method 1");
					initializeOMSDK();
				}else {
					OMID_JS_SERVICE_CONTENT = "";
					OMID_JS_VERIFICATIONSCRIPT = "";
				}
				
				// Matches only the lower-case enum name; any other value falls through to the
				// fallback below.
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
			// Priority is XML attribute, then the constructor argument, then English.
			if (this.language == null && language != null)
				this.language = new Commons.Language(language);
			else if (this.language == null)
				this.language = new Commons.Language(Config.Language.ENGLISH);
		}catch(Exception e){
			Config.LogDebug("AdControl", "init Error");
			e.printStackTrace();
		}
		
	}
	
	public static boolean enableOMSDK;
	public static String OMID_JS_SERVICE_CONTENT = "";
	public static String OMID_JS_VERIFICATIONSCRIPT = "";

	public static Partner partner =null;
	
	private void initializeOMSDK(){
		try{
			// A failed activation is only logged; the script fetch and partner setup still run.
			if(!Omid.activateWithOmidApiVersion(Omid.getVersion(), context.getApplicationContext())){
				Config.LogDebug("omsdk","failed to activate");
			}
		}catch (IllegalArgumentException e){
			Config.LogDebug("omsdk","illegal argument: "+e);
		}

		// The fetch is asynchronous, so the script content stays empty until the response arrives,
		// and stays empty if the request fails.
		StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://static.adnetwork.example/omsdk/omsdk-v1.js",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						OMID_JS_SERVICE_CONTENT = response;
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {}
		});
		Volley.newRequestQueue(context).add(stringRequest);

		try{
			partner = Partner.createPartner("Davinci11", "4.1.0.8");
		}catch (IllegalArgumentException e){
			Log.d("omsdk","error OM partner: " +e);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Runs first so getMeasuredWidth() has a value and so the default size stands if the code
		// below throws.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		try{
			if (adRootAdItem.banner.banner_type != ContentType.nativevideoad.toString()){
				if (adRootAdItem.banner.mraid != 0){
					Config.LogDebug("AdControl", "scale for MRAID elmefen");

					if (adMobDFPClickListener != null){
						Config.LogDebug("AdControl", "mediated mraid");
						
						try{
							if (MEDIATED_SMART_BANNER){
								Config.LogDebug("AdControl", "smart banner 1");
								Resources r = getResources();
								// Width matches the parent; adHeight is in dp, so adHeight 50 at
								// density 2.0 gives 100 px.
								FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,adHeight,r.getDisplayMetrics()));
								setLayoutParams(params);	
							}else{
								Config.LogDebug("AdControl", "regular banner 1");
								Resources r = getResources();
					            // Converts dp to px at the screen density, e.g. 320x50 dp at
					            // density 2.0 becomes exactly 640x100 px.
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
					// Unless told to obey the ad's size, a non-mediated banner ignores adWidth and
					// adHeight and uses the width ratio.
					if (!BANNERSIZE_OBEY_ADJXML && adMobDFPClickListener == null){
						Config.LogDebug("AdControl", "sizing case 3");
						// The first positive width is cached and reused on later passes, even if
						// the parent later resizes.
						if (measuredWidth <= 0)
							measuredWidth = getMeasuredWidth();
						// Height is the width times bannerRatio, e.g. 1080 px wide gives 162 px
						// high.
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

				if (Build.VERSION.SDK_INT >= 19){
					// get phone width;
					DisplayMetrics displayMetrics = new DisplayMetrics();
					((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
					int phoneWidth = 0;
					// Takes the shorter screen side so the size is the same in portrait and
					// landscape.
					if (displayMetrics.widthPixels < displayMetrics.heightPixels){
						phoneWidth = displayMetrics.widthPixels;
					}else{
						phoneWidth = displayMetrics.heightPixels;
					}
					// Fixed 1.8:1 aspect, e.g. a 1080 px short side gives 1080 x 600.
					double phoneHeight = phoneWidth/1.8;
					setMeasuredDimension(phoneWidth, (int) phoneHeight);
				}else{
					// Below API 19 native video takes no space.
					setMeasuredDimension(0, 0);
				}
			}
		}
        catch (Exception ex){
        	// Errors are swallowed, for example before an ad has been received; the size from the
        	// first super.onMeasure call then stays.
        	Config.LogDebug("AdControl", "measure error caught: " + ex);
        }	
	}
	
	
	private float getVideoScalingFactor(int videoWidth) {
		DisplayMetrics dm = new DisplayMetrics();
	    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    // Screen width over video width, e.g. 1080 / 720 = 1.5. Float division, so a zero width
	    // yields Infinity rather than an exception.
	    float scaleFactor = (float) dm.widthPixels / videoWidth;
	    
		return scaleFactor;
	}

	// Returns null, not false, while no ad has been received; any nonzero mraid value counts as
	// MRAID.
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

	public BannerType getBannerType(){
		// bannerType is static, so this reflects the last value set by any control.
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
	
	
	public interface OnDialogCreateListener{
		public void onDialogCreate(Dialog dialog);
	}
}
