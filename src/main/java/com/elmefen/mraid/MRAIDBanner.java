/*
 * Ties an inline MRAID creative to a CustomEventBannerListener, which receives load results,
 * clicks, expanding and collapsing. Expanding moves the WebView out of its place in the app's
 * layout into a full-screen dialog. Parent, index and layout parameters are remembered, so
 * dismissing puts the WebView back exactly there and reports the collapse.
 */
package com.elmefen.mraid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.elmefen.AdControl;
import com.elmefen.CommonXMLHandler.AdRoot;

/**
 * An inline MRAID banner: the listener gets the WebView once loaded. mraid.expand shows it full
 * screen (when AdControl allows expanding) and mraid.close or the close button puts it back.
 */
public class MRAIDBanner extends MRAIDAd {

	private MRAIDBannerListener.CustomEventBannerListener listener;
	private Dialog expandDialog;

	public void loadBanner(Context context, MRAIDBannerListener.CustomEventBannerListener listener,
			AdRoot adRoot, String sessionId) {
		this.listener = listener;
		load(context, adRoot, sessionId, "inline");
	}

	@Override
	void onLoaded() {
		listener.onBannerLoaded(webView);
	}

	@Override
	void onFailed(String error) {
		listener.onBannerFailed(error);
	}

	@Override
	void onOpen(String url) {
		// The click is reported, the browser opened, and then leaving the app is reported, in that
		// order.
		listener.onBannerClicked();
		openInBrowser(url);
		listener.onLeaveApplication();
	}

	@Override
	void onClose() {
		if (expandDialog != null) {
			expandDialog.dismiss();
		}
	}

	@Override
	void onExpand() {
		// Ignored while already expanded, so a second expand cannot open another dialog.
		if (expandDialog != null || !AdControl.getMraidExpandSetting()) {
			return;
		}
		// These are read before showFullScreen detaches the WebView; the banner must be inside a
		// layout at this point.
		final ViewGroup parent = (ViewGroup) webView.getParent();
		final int index = parent.indexOfChild(webView);
		final ViewGroup.LayoutParams params = webView.getLayoutParams();
		expandDialog = showFullScreen(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Cleared first so a later expand is allowed again.
				expandDialog = null;
				((ViewGroup) webView.getParent()).removeView(webView);
				parent.addView(webView, index, params);
				setState("default");
				listener.onBannerCollapsed();
			}
		});
		setState("expanded");
		listener.onBannerExpanded();
	}
}
