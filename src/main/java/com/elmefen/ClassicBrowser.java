/*
 * Shows web ad content in a full-screen, cancelable dialog. A constructor that receives an AdRoot
 * calls init, which builds the layout, configures and attaches a WebView, wires the close button
 * and dismiss handling, and then shows the dialog. Content is loaded afterwards through loadUrl or
 * loadDataWithBaseURL, and finished pages are reported to the OnPMAdListener. Dismissing the
 * dialog by any route destroys the WebView, sets it to null, clears the static isShown flag and
 * reports onBrowserClosed. The constructor without an AdRoot needs a separate init call before any
 * other method, because webview, btnCloseLayout and imageLogo are only created in init.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elmefen.AdControl.AdMobDFPClickListener;
import com.elmefen.AdControl.OnDialogCreateListener;
import com.elmefen.AdControl.OnPMAdListener;
import com.elmefen.CommonXMLHandler.AdRoot;
import com.elmefen.Commons.Language;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClassicBrowser extends CustomDialog {

	/**
	 * Static, so one flag is shared by every instance in the process; the dismiss listener resets
	 * it to false.
	 */
	public static AtomicBoolean isShown = new AtomicBoolean(false);
	/**
	 * Holds the last URL passed to this browser's loadUrl.
	 */
	String urlToLoad;
	protected final CountDownLatch showAdLatch = new CountDownLatch(1);
	public WebView webview;
	/**
	 * While true, the next onPageFinished only clears the flag instead of reporting
	 * onAdLoadCompleted; init replaces it with a fresh false flag.
	 */
	protected AtomicBoolean isLoadingDefaultPage = new AtomicBoolean(false);
	protected String pendingURL = null;
	/**
	 * May stay null; both call sites check it before notifying load completion or browser close.
	 */
	protected OnPMAdListener onPMAdListener;
	protected AtomicBoolean requestShowAd = new AtomicBoolean(false);
	protected Language language;
	protected AdMobDFPClickListener adMobClickListener;
	boolean pageSourceComplete = false;
	protected LinearLayout btnCloseLayout;
	protected ImageView imageLogo;
	/**
	 * Kept only to be handed unchanged to the CustomWebViewClient that init creates.
	 */
	private String adRequestNanoTime;
	protected AtomicBoolean hasAuthPopup;

	/**
	 * Does not call init, so webview and the other views stay null until init runs; calling a load
	 * or visibility method before that throws a NullPointerException.
	 */
	public ClassicBrowser(Context context, Language language,
			OnDialogCreateListener onDialogCreateListener,
			String adRequestNanoTime) {
		super(context, onDialogCreateListener);
		this.language = language;
		this.adRequestNanoTime = adRequestNanoTime;
	}

	/**
	 * Uses language.SKIP as the close caption; because init ends with show, constructing the
	 * browser already displays it.
	 */
	public ClassicBrowser(Context context, Language language, AdRoot adRoot,
			View.OnClickListener onClickListener,
			OnDialogCreateListener onDialogCreateListener,
			String adRequestNanoTime) {
		super(context, onDialogCreateListener);
		this.language = language;
		this.adRequestNanoTime = adRequestNanoTime;
		init(adRoot, onClickListener, this.language.SKIP);
	}

	public ClassicBrowser(Context context, Language language, AdRoot adRoot,
			View.OnClickListener onClickListener, String closeButtonCaption,
			OnDialogCreateListener onDialogCreateListener,
			String adRequestNanoTime) {
		super(context, onDialogCreateListener);
		this.language = language;
		this.adRequestNanoTime = adRequestNanoTime;
		init(adRoot, onClickListener, closeButtonCaption);
	}

	public ClassicBrowser(Context context, Language language, AdRoot adRoot,
			OnDialogCreateListener onDialogCreateListener,
			String adRequestNanoTime) {
		super(context, onDialogCreateListener);
		this.language = language;
		this.adRequestNanoTime = adRequestNanoTime;
		init(adRoot, null, this.language.SKIP);
	}

	public ClassicBrowser(Context context, Language language, AdRoot adRoot,
			String closeButtonCaption,
			OnDialogCreateListener onDialogCreateListener,
			String adRequestNanoTime) {
		super(context, onDialogCreateListener);
		this.language = language;
		this.adRequestNanoTime = adRequestNanoTime;
		init(adRoot, null, closeButtonCaption);
	}

	public void setAdMobDFPClickListener(
			AdMobDFPClickListener adMobClickListener) {
		this.adMobClickListener = adMobClickListener;
	}

	public void setOnPMAdListener(OnPMAdListener onPMAdListener) {
		this.onPMAdListener = onPMAdListener;
	}

	/**
	 * Requires language to be set, which every constructor does before it could call init.
	 */
	public void init(AdRoot adRoot, View.OnClickListener onClickListener) {
		init(adRoot, onClickListener, language.SKIP);
	}

	/*
	 * Builds the dialog layout with the web view and the close button, then
	 * shows it. When an onClickListener is given, it is attached to a
	 * clickable overlay covering the web view.
	 */
	@SuppressLint("NewApi")
	public void init(AdRoot adRoot, View.OnClickListener onClickListener,
			String closeButtonCaption) {

		// params is for the web view and paramsForBottomAction is for the close bar; their
		// concrete class is chosen per branch because layout params must match the parent's layout
		// type.
		LayoutParams params = null;
		MarginLayoutParams paramsForBottomAction = null;

		ViewGroup viewgroup;
		RelativeLayout relativeLayoutRoot = new RelativeLayout(context);
		// No default page is loaded before the ad, so the first onPageFinished after init
		// already reports onAdLoadCompleted.
		isLoadingDefaultPage = new AtomicBoolean(false);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		// Without a click listener, the web view and close bar stack vertically; weight 1 gives
		// the web view all the height left after the WRAP_CONTENT close bar.
		if (onClickListener == null) {
			viewgroup = new LinearLayout(context);
			((LinearLayout) viewgroup).setOrientation(LinearLayout.VERTICAL);
			params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			((LinearLayout.LayoutParams) params).weight = 1;
			paramsForBottomAction = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		} else {
			// With a listener, a RelativeLayout lets an overlay sit exactly on the web view and
			// pins the close bar to the bottom edge, where it covers the lower part of the web
			// view.
			viewgroup = new RelativeLayout(context);
			params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			paramsForBottomAction = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			((RelativeLayout.LayoutParams) paramsForBottomAction).addRule(
					RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);

		}
		LayoutParams adParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Minimum sizes from the display keep the content from shrinking to the size of the loaded
		// page.
		viewgroup.setMinimumWidth(display.getWidth());
		viewgroup.setMinimumHeight(display.getHeight());
		setContentView(viewgroup, adParams);
		// A dialog window otherwise wraps its content; MATCH_PARENT stretches the window across
		// the screen.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

		// Create webview
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			// Only on KitKat or later, where this API exists, and only when the app's debuggable
			// flag is set.
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// The WebView is built on the application context, not the dialog's context.
		webview = new WebView(context.getApplicationContext());

		Config.LogDebug("ClassicBrowser", "init classic browser");

		// set autofit content
		webview.setInitialScale(0);

		// Define some settings...

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP subresources instead of
            // blocking all of them.
            webview.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptEnabled(true);

        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);

		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setLoadsImagesAutomatically(true);

        webview.getSettings().setDomStorageEnabled(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Media may start without a user gesture, which the autoplay script run in
            // onPageFinished relies on.
            webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

		// Make scrollbar stick in the side of the webview, rather than
		// on webview (which cause layout problem when set as overlap)
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// setLoadWithOverviewMode is only available from API version 7
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			webview.getSettings().setLoadWithOverviewMode(true);
		}
		if (onClickListener != null) {

			// The web view is added before the overlay, so the overlay is drawn on top and
			// receives the touches.
			viewgroup.addView(webview, params);

			FrameLayout frameLayout = new FrameLayout(context);
			frameLayout.setClickable(true);

			Config.LogDebug("ClassicBrowser", "EnterSetOnClickListener");
			frameLayout.setOnClickListener(onClickListener);

			// RelativeLayout alignment rules refer to views by id, so the hash code is set as an
			// id and the overlay copies all four of the web view's edges.
			webview.setId(webview.hashCode());
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.ALIGN_LEFT, webview.getId());
			relativeParams.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
			relativeParams.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
			relativeParams
					.addRule(RelativeLayout.ALIGN_BOTTOM, webview.getId());
			viewgroup.addView(frameLayout, relativeParams);

		} else {

			// Only this branch attaches relativeLayoutRoot, so the logo added to it later appears
			// only when no click listener is given.
			relativeLayoutRoot.addView(webview, params);
			viewgroup.addView(relativeLayoutRoot, params);
		}

		// always load from the network, never from the cache
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webview.setWebViewClient(new CustomWebViewClient(context, language,
				adRoot, onDialogCreateListener, adRequestNanoTime) {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				try {
					Config.LogDebug("ClassicBrowser", "onPageFinished: " + url);
					// Runs before the listener is notified, so the dialog handles the content
					// change first.
					onContentChanged();

					// Clears the default-page flag where it is set (init leaves it false). Every
					// other finish notifies the listener.
					if (isLoadingDefaultPage.get()) {
						isLoadingDefaultPage.set(false);

					} else {
                        Config.LogDebug("ClassicBrowser", "onPageFinished");
						// After the first page, every later finished page, such as a redirect or
						// navigation, reports onAdLoadCompleted again.
						if (onPMAdListener != null) {
							onPMAdListener.onAdLoadCompleted();
						}

					}
                    //it is safe to call javascript on webview now
                    webview.loadUrl("javascript:(function() { if(document.getElementsByTagName('video')[0] && document.getElementsByTagName('video')[0].attributes['autoplay']){document.getElementsByTagName('video')[0].play(); }})()");
				} catch (Exception e) {
                    // Any exception, including one thrown by the listener, is logged and swallowed
                    // so it does not leave the WebView callback; the video script is then skipped
                    // for that page.
                    Config.LogDebug("ClassicBrowser", "onPageFinished Error");
					e.printStackTrace();
				}

			}
		});
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.setWebChromeClient(new CustomWebChromeClient(context, webview));

		btnCloseLayout = new LinearLayout(context);
		Button closeButton = new Button(context);

		closeButton.setText(closeButtonCaption);
		btnCloseLayout.addView(closeButton, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		btnCloseLayout.setBackgroundResource(android.R.color.background_light);
		// Added last, so in the vertical layout the close bar sits below the web view.
		viewgroup.addView(btnCloseLayout, paramsForBottomAction);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs the dismiss listener below, just like a back-key cancel or a touch outside
				// the dialog.
				ClassicBrowser.this.dismiss();
			}
		});

		imageLogo = new ImageView(context);
		// The logo is only built on Froyo or later; on older versions imageLogo exists but is
		// never attached.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {

			imageLogo.setImageBitmap(Commons
					.getImageBitmap(Base64Images.getBase64Image(context,
							"mobileLogo")));
			RelativeLayout.LayoutParams reParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			reParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			reParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			relativeLayoutRoot.addView(imageLogo, reParams);

		}

		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Config.LogDebug("ClassicBrowser", "dismisslistener invoked.");
				// The view is paused before it is destroyed, then nulled, so any later load call
				// fails instead of using a destroyed view.
				webview.onPause();
				webview.destroy();
				webview = null;
				ClassicBrowser.isShown.set(false);

				// call onBrowserClosed when ad is closed
				if (onPMAdListener != null) {
					onPMAdListener.onBrowserClosed();
				}
			}
		});
		// Every init call ends by displaying the dialog, so a second init on the same instance
		// rebuilds the content and shows it again.
		this.show();

	}

	/**
	 * Valid only after init has created btnCloseLayout.
	 */
	public void setCloseButtonVisibility(int visibility) {
		btnCloseLayout.setVisibility(visibility);
	}

	protected void loadDataWithBaseURL(String data) {
		// With a null base URL and null history URL, relative references in the markup have
		// nothing to resolve against.
		webview.loadDataWithBaseURL(null, data, "text/html", "utf-8",
				null);
	}

	protected void loadDataWithBaseURL(String baseUrl, String html) {
		webview.loadDataWithBaseURL(baseUrl, html, "text/html",
				"utf-8", null);
	}


	public void setImageLogoVisibility(int visibility) {
		imageLogo.setVisibility(visibility);
	}

	/**
	 * Also updates this browser's urlToLoad.
	 */
	protected void loadUrl(String url) {
		Config.LogDebug("FetchURLSource", "Loading URL:" + url);
		urlToLoad = url;
		// The result arrives asynchronously through onPageFinished, which then notifies the
		// listener.
		webview.loadUrl(urlToLoad);

	}

}
