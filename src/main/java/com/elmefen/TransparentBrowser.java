/*
 * A dialog that shows an ad banner in a transparent WebView, placed according to the banner's
 * adalignment value and sized from its width and height. Both constructors pass their arguments to
 * ClassicBrowser and then call init. init builds the layout, configures the WebView, installs a
 * page-finished handler, adds a close button and calls show(). The first page finish with a
 * pending urlToLoad loads that URL, and later finishes notify onPMAdListener. onAttachedToWindow
 * then sizes the window to the banner's proportions, and dismissal destroys the WebView and clears
 * isShown.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.elmefen.AdControl.OnDialogCreateListener;
import com.elmefen.CommonXMLHandler.AdRoot;
import com.elmefen.Commons.Language;

import java.util.concurrent.atomic.AtomicBoolean;

public class TransparentBrowser extends ClassicBrowser {

	private ImageButton imgBtnClose;
	/**
	 * Static flag shared by all instances. While it is true, init uses initial scale 1 and
	 * onAttachedToWindow falls back to MATCH_PARENT; the dismiss handler resets it to false.
	 */
	public static AtomicBoolean isShown = new AtomicBoolean(false);
	private String adRequestNanoTime;
	/**
	 * Static, so getScale and onAttachedToWindow read the banner most recently given to init by
	 * any instance.
	 */
	private static AdRoot mAdItem;

	public TransparentBrowser(final Context context,
			final Language BannerLanguage, final AdRoot mAdItem,
			OnDialogCreateListener dialogCreateListener, String adRequestNanoTime) {
		super(context, BannerLanguage, mAdItem, dialogCreateListener,
				adRequestNanoTime);

		this.language = BannerLanguage;
		this.adRequestNanoTime = adRequestNanoTime;
		// init ends with show(), so constructing the dialog also displays it.
		init(mAdItem, null);
	}

	public TransparentBrowser(final Context context,
			final Language BannerLanguage, final AdRoot mAdItem,
			View.OnClickListener onClickListener,
			OnDialogCreateListener dialogCreateListener, String adRequestNanoTime) {
		super(context, BannerLanguage, mAdItem, onClickListener,
				dialogCreateListener, adRequestNanoTime);

		this.language = BannerLanguage;
		this.adRequestNanoTime = adRequestNanoTime;
		init(mAdItem, onClickListener);
	}

	@SuppressLint("NewApi")
	@Override
	public void init(final AdRoot mAdItem, View.OnClickListener onClickListener) {
		CommonXMLHandler.AdRoot.Banner mAdItem_banner = mAdItem.banner;
		if (mAdItem != null) {
			this.mAdItem = mAdItem;
		}
		// Starts true so that the first onPageFinished, for the default page, triggers loading of
		// urlToLoad.
		isLoadingDefaultPage = new AtomicBoolean(true);

		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);

		String adalignment = "center";
		int positionxinpixel = 0;
		int positionyinpixel = 0;
		String[] splitString;

		try
		{
			// advanced options, control the window alignment
			splitString = mAdItem_banner.adalignment.split(",");

			adalignment = splitString[0];
			positionxinpixel = Integer.parseInt(splitString[1]);
			positionyinpixel = Integer.parseInt(splitString[2]);
		}
		catch(Exception e)
		{
			Config.LogDebug(
					"TransparentBrowser",
					"Not valid adalignment format: "
							+ mAdItem_banner.adalignment);
			adalignment = "center";
			positionxinpixel = 0;
			positionyinpixel = 0;
		}

		Config.LogDebug("TransparentBrowser", "Corner:" + adalignment
				+ ", offset X:" + positionxinpixel + ", offset Y:"
				+ positionyinpixel);

		RelativeLayout relativeLayout = new RelativeLayout(context);

		WindowManager wm = (WindowManager) context
				.getSystemService(context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				display.getWidth(), display.getHeight());

		// "center" ignores the offsets. A corner name not listed here matches no branch, so
		// gravity keeps its default and the margins stay 0.
		if(adalignment.equals("center"))
		{
			params.gravity = Gravity.CENTER;
		}
		else if(adalignment.equals("topleft"))
		{
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.topMargin = positionyinpixel;
			params.leftMargin = positionxinpixel;
		}
		else if(adalignment.equals("topright"))
		{
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			params.topMargin = positionyinpixel;
			params.rightMargin = positionxinpixel;
		}
		else if(adalignment.equals("bottomleft"))
		{
			params.gravity = Gravity.BOTTOM | Gravity.LEFT;
			params.bottomMargin = positionyinpixel;
			params.leftMargin = positionxinpixel;
		}
		else if(adalignment.equals("bottomright"))
		{
			params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			params.bottomMargin = positionyinpixel;
			params.rightMargin = positionxinpixel;
		}

		this.setContentView(relativeLayout, params);
		// The window is first stretched to the full screen; onAttachedToWindow later replaces this
		// width and height.
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// WebView content debugging is switched on only for debuggable app builds on KitKat and
		// newer.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		{
			WebView.setWebContentsDebuggingEnabled(true);
		}
		webview = new WebView(context.getApplicationContext());
		// In landscape the initial scale comes from getScale, so the banner height fits the
		// screen. In every other case a scale of 1 percent is passed.
		if(display.getWidth() > display.getHeight() && !isShown.get())
		{
			webview.setInitialScale(getScale());
		}
		else
		{
			webview.setInitialScale(1);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			webview.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setVerticalScrollBarEnabled(false);
		webview.getSettings().setLoadsImagesAutomatically(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			webview.getSettings().setMediaPlaybackRequiresUserGesture(
					false);
		webview.setBackgroundColor(Color.TRANSPARENT);
		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
		{
			webview.getSettings().setLoadWithOverviewMode(true);
		}
		ViewGroup.LayoutParams webviewParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayout.addView(webview, webviewParams);

		// add a click-catching overlay on top of the web view
		if(onClickListener != null)
		{
			FrameLayout frameLayout = new FrameLayout(context);
			frameLayout.setClickable(true);
			Config.LogDebug("TransparentBrowser", "EntersetOnClickListener");
			frameLayout.setOnClickListener(onClickListener);
			webview.setId(webview.hashCode());

			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rl.addRule(RelativeLayout.ALIGN_LEFT, webview.getId());
			rl.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
			rl.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
			rl.addRule(RelativeLayout.ALIGN_BOTTOM, webview.getId());

			relativeLayout.addView(frameLayout, rl);
		}
		// Caching is disabled, so every load fetches content afresh.
		webview.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);
		webview.setWebViewClient(new CustomWebViewClient(context,
				language, mAdItem, onDialogCreateListener,
				adRequestNanoTime) {
			@Override
			public void onPageFinished(WebView view, String source) {
				super.onPageFinished(view, source);
				try
				{
					Config.LogDebug("TransparentBrowser", "onPageFinished: "
							+ source);
					onContentChanged();
					// urlToLoad is used once: it is cleared after loading, and
					// isLoadingDefaultPage is turned off. The finish of that URL therefore takes
					// the else branch and reports onAdLoadCompleted.
					if(isLoadingDefaultPage.get() && urlToLoad != null)
					{
						isLoadingDefaultPage.set(false);
						if(urlToLoad != null)
						{
							view.loadUrl(urlToLoad);
							urlToLoad = null;
						}
					}
					else
					{
						Config.LogDebug("TransparentBrowser", "onPageFinished");
						if(onPMAdListener != null)
						{
							onPMAdListener.onAdLoadCompleted();
						}
					}

					// Start the first video if it is marked autoplay
					view.loadUrl("javascript:(function() { if(document.getElementsByTagName('video')[0] && document.getElementsByTagName('video')[0].attributes['autoplay']){document.getElementsByTagName('video')[0].play(); }})()");
				}
				catch(Exception e)
				{
					Config.LogDebug("TransparentBrowser",
							"onPageFinished Error");
					e.printStackTrace();
				}
			}

		});
		// On Froyo and newer the icon is decoded from the Base64 image named closeButton; older
		// versions use the platform close icon. The button sits at the parent's right edge.
		imgBtnClose = new ImageButton(context);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			imgBtnClose.setImageBitmap(Commons
					.getImageBitmap(Base64Images.getBase64Image(context,
							"closeButton")));
		}
		else
		{
			imgBtnClose
					.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		}
		imgBtnClose.setBackgroundDrawable(null);
		imgBtnClose.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams paramsImgBtnClose = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsImgBtnClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		relativeLayout.addView(imgBtnClose, paramsImgBtnClose);
		imgBtnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});

		// The dismiss handler releases the WebView and sets it to null, so any later use of
		// webview in this dialog sees null.
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				webview.onPause();
				webview.destroy();
				webview = null;
				isShown.set(false);

				if(onPMAdListener != null)
				{
					onPMAdListener.onBrowserClosed();
				}
			}
		});

		show();
	}

	@Override
	public void setCloseButtonVisibility(int visibility) {
		imgBtnClose.setVisibility(visibility);
	}

	/**
	 * Returns the initial-scale percentage that fits the banner height into the screen height
	 * minus margins of 25dp and 2dp, each rounded up to pixels. Example: with heightPixels 1080 at
	 * density 2, the margins are 50 and 4 and the usable height is 1026. A banner_height of 250
	 * then gives 1026/250 × 100 = 410.4, truncated to 410.
	 */
	private int getScale() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		double margintopbottom = 25.0F;
		double margintopbottompixeldpi = Math.ceil(margintopbottom
				* context.getResources().getDisplayMetrics().density);
		double marginleftright = 2.0F;
		double marginleftrightpixeldpi = Math.ceil(marginleftright
				* context.getResources().getDisplayMetrics().density);

		int displayTotalHeight = metrics.heightPixels
				- ((int) margintopbottompixeldpi)
				- ((int) marginleftrightpixeldpi);

		short displayBannerHeight = mAdItem.banner.banner_height;
		Double scale = (new Double(displayTotalHeight) / new Double(
				displayBannerHeight)) * 100;
		Config.LogDebug("Resize Scale:", String.valueOf(scale.intValue()));
		return scale.intValue();
	}

	/**
	 * In portrait, a banner wider than tall fills the screen width and takes its height from the
	 * banner's aspect ratio: a 320×50 banner on a screen 1080 wide gets (1080/320) × 50 = 168. In
	 * landscape, the height is the screen height minus the same margins getScale uses, and the
	 * width follows the aspect ratio. Those two cases dim the background to 0.8; every other case,
	 * including a null mAdItem or isShown being true, uses MATCH_PARENT with no dimming.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.dimAmount = 0.0f;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		double margintopbottom = 25.0F;
		double margintopbottompixeldpi = Math.ceil(margintopbottom
				* context.getResources().getDisplayMetrics().density);
		double marginleftright = 2.0F;
		double marginleftrightpixeldpi = Math.ceil(marginleftright
				* context.getResources().getDisplayMetrics().density);
		int displayHeight = metrics.heightPixels;
		int displayWidth = metrics.widthPixels;
		if(displayHeight > displayWidth && !isShown.get())
		{
			if(mAdItem != null)
			{
				short displayBannerHeight = mAdItem.banner.banner_height;
				short displayBannerWidth = mAdItem.banner.banner_width;
				if(displayBannerWidth > displayBannerHeight)
				{
					wmlp.width = displayWidth;
					wmlp.height = (int) (((float) displayWidth / displayBannerWidth) * displayBannerHeight);
					wmlp.dimAmount = 0.8F;
				}
				else
				{
					wmlp.width = LayoutParams.MATCH_PARENT;
					wmlp.height = LayoutParams.MATCH_PARENT;
				}
			}
			else
			{
				wmlp.width = LayoutParams.MATCH_PARENT;
				wmlp.height = LayoutParams.MATCH_PARENT;
			}
		}
		else if(displayWidth > displayHeight && !isShown.get())
		{
			displayHeight = displayHeight - ((int) margintopbottompixeldpi)
					- ((int) marginleftrightpixeldpi);

			if(mAdItem != null)
			{
				short displayBannerHeight = mAdItem.banner.banner_height;
				wmlp.width = (int) (((float) mAdItem.banner.banner_width / displayBannerHeight) * displayHeight);
				wmlp.height = displayHeight;
				wmlp.dimAmount = 0.8F;
			}
			else
			{
				wmlp.width = LayoutParams.MATCH_PARENT;
				wmlp.height = LayoutParams.MATCH_PARENT;
			}
		}
		else
		{
			wmlp.width = LayoutParams.MATCH_PARENT;
			wmlp.height = LayoutParams.MATCH_PARENT;
		}

		getWindow().setAttributes(wmlp);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// Once the dialog is attached, a tap outside no longer cancels it, overriding the true
		// value set in init.
		this.setCanceledOnTouchOutside(false);

	}

}
