/*
 * Loads an MRAID creative into a WebView and connects it to a subclass. The page's head gets the
 * OM SDK script and a small mraid object, whose open, close and expand calls travel through the
 * mraidBridge interface and are posted to the UI thread as onOpen, onClose and onExpand. The
 * creative's markup is either inline or fetched on a worker thread. The first finished page load
 * starts the OM session, fires the creative's ready listeners and calls onLoaded; a main-frame
 * error or failed fetch before that calls onFailed instead.
 */
package com.elmefen.mraid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.elmefen.AdControl;
import com.elmefen.Base64Images;
import com.elmefen.CommonXMLHandler.AdRoot;
import com.elmefen.Commons;
import com.elmefen.Config;
import com.iab.omid.library.davinci11.adsession.AdSession;
import com.iab.omid.library.davinci11.adsession.AdSessionConfiguration;
import com.iab.omid.library.davinci11.adsession.AdSessionContext;
import com.iab.omid.library.davinci11.adsession.Owner;

import java.net.HttpURLConnection;

/**
 * An MRAID creative in a WebView: the creative gets a small `mraid` object whose open, close and
 * expand reach the subclass on the UI thread. Once the page has loaded, the OM session is stored
 * in AdControl.nanoTimeadSessionMap under the session id and the creative's "ready" listeners run.
 */
abstract class MRAIDAd {

	/**
	 * The mraid object starts in 'loading'. l maps event names to listener arrays, and f calls a
	 * copy of one array, so a listener that removes itself while being called does not cause the
	 * next one to be skipped. _ready and _setState are run from Java by evaluateJavascript, and
	 * the one %s is filled with the placement type.
	 */
	private static final String MRAID_JS = "(function(){var s='loading',l={};"
			+ "function f(e,a){(l[e]||[]).slice().forEach(function(c){c.apply(null,a||[]);});}"
			+ "window.mraid={getVersion:function(){return '2.0';},getState:function(){return s;},"
			+ "getPlacementType:function(){return '%s';},isViewable:function(){return s=='default'||s=='expanded';},"
			+ "addEventListener:function(e,c){(l[e]=l[e]||[]).push(c);},"
			+ "removeEventListener:function(e,c){var a=l[e]||[],i=a.indexOf(c);if(i>=0)a.splice(i,1);},"
			+ "open:function(u){mraidBridge.open(u);},close:function(){mraidBridge.close();},"
			+ "expand:function(){mraidBridge.expand();},useCustomClose:function(){},"
			+ "_setState:function(n){s=n;f('stateChange',[n]);},"
			+ "_ready:function(){s='default';f('ready');f('stateChange',[s]);}};})();";

	protected Context context;
	protected WebView webView;
	protected AdRoot adRoot;
	protected String sessionId;
	/**
	 * Posts to the main looper, so Bridge calls and fetch results reach subclasses on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Turns true on the first outcome, success or failure, so between them onLoaded and onFailed
	 * run at most once.
	 */
	private boolean loaded = false;

	abstract void onLoaded();

	abstract void onFailed(String error);

	abstract void onOpen(String url);

	abstract void onClose();

	abstract void onExpand();

	void load(Context context, AdRoot adRoot, String sessionId, String placementType) {
		this.context = context;
		this.adRoot = adRoot;
		this.sessionId = sessionId;
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Exposed under the name the injected script calls.
		webView.addJavascriptInterface(new Bridge(), "mraidBridge");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (!loaded) {
					loaded = true;
					// The OM session is started and stored before the creative's ready listeners
					// run and before onLoaded.
					startSession();
					view.evaluateJavascript("mraid._ready()", null);
					onLoaded();
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Errors for subresources such as images are ignored; only a failure of the page
				// itself counts.
				if (!loaded && request.isForMainFrame()) {
					loaded = true;
					onFailed(String.valueOf(error.getDescription()));
				}
			}

			// A link the creative follows itself counts as mraid.open.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Redirects keep loading in the WebView; any other navigation is stopped and
				// reported through onOpen.
				if (request.isRedirect()) {
					return false;
				}
				onOpen(request.getUrl().toString());
				return true;
			}
		});

		final String head = "<script>" + AdControl.OMID_JS_SERVICE_CONTENT + "</script><script>"
				+ String.format(MRAID_JS, placementType) + "</script>";
		final String content = adRoot.banner.banner_content_url;
		// For type html the field holds the markup itself and is loaded with no base URL.
		// Otherwise it is a URL fetched here, then used as the base so the creative's relative
		// links resolve against it.
		if ("html".equals(adRoot.banner.banner_content_type)) {
			webView.loadDataWithBaseURL(null, head + content, "text/html", "UTF-8", null);
			return;
		}
		// Network reads are not allowed on the UI thread, so the fetch runs on its own thread and
		// both outcomes are posted back.
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = Commons.getConnection(MRAIDAd.this.context, content);
					final String html = Commons.readText(conn.getInputStream());
					handler.post(new Runnable() {
						public void run() {
							webView.loadDataWithBaseURL(content, head + html, "text/html", "UTF-8", null);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						public void run() {
							loaded = true;
							onFailed("MRAID creative not loaded: " + e);
						}
					});
				}
			}
		}).start();
	}

	private void startSession() {
		// With OM measurement off, no session is stored for this id.
		if (!AdControl.enableOMSDK) {
			return;
		}
		try {
			// The session has a native owner for impressions and no video owner; the creative's
			// page in the WebView is what is measured.
			AdSession session = AdSession.createAdSession(
					AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, null, false),
					AdSessionContext.createHtmlAdSessionContext(AdControl.partner, webView, ""));
			session.registerAdView(webView);
			session.start();
			AdControl.nanoTimeadSessionMap.put(sessionId, session);
		} catch (IllegalArgumentException e) {
			Config.LogDebug("mraid", "OM session not started: " + e);
		}
	}

	void setState(String state) {
		// The state is placed inside a JavaScript string literal, so callers pass fixed words such
		// as default, expanded or hidden.
		webView.evaluateJavascript("mraid._setState('" + state + "')", null);
	}

	// Opens the URL in the device's browser.
	void openInBrowser(String url) {
		// The new-task flag lets this start from a context that is not an activity.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	// Shows the WebView in a full-screen dialog with a close button.
	Dialog showFullScreen(DialogInterface.OnDismissListener onDismissListener) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		FrameLayout layout = new FrameLayout(context);
		// A view can have only one parent, so adding it to the new layout while it is still
		// attached would throw.
		if (webView.getParent() != null) {
			((ViewGroup) webView.getParent()).removeView(webView);
		}
		layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ImageButton btnClose = new ImageButton(context);
		btnClose.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image(context, "closeButton")));
		btnClose.setBackgroundDrawable(null);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		layout.addView(btnClose, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		dialog.setContentView(layout);
		// Dismissing by the close button, by Back or through onClose all reach this listener.
		dialog.setOnDismissListener(onDismissListener);
		dialog.show();
		return dialog;
	}

	// Called by the creative's mraid object on a WebView thread.
	public class Bridge {
		@JavascriptInterface
		public void open(final String url) {
			// Each call is posted to the UI thread, since the subclass callbacks touch views and
			// dialogs.
			handler.post(new Runnable() {
				public void run() {
					onOpen(url);
				}
			});
		}

		@JavascriptInterface
		public void close() {
			handler.post(new Runnable() {
				public void run() {
					onClose();
				}
			});
		}

		@JavascriptInterface
		public void expand() {
			handler.post(new Runnable() {
				public void run() {
					onExpand();
				}
			});
		}
	}
}
