package com.elmefen.mraid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elmefen.CommonXMLHandler.AdRoot;

/**
 * A full-screen MRAID ad: loaded first, shown by showInterstitial in a dialog with a close button.
 * While shown, the "view" flag of the preferences named bannerid + session id is set (AdControl
 * clears it when the ad is dismissed).
 */
public class MRAIDInterstitial extends MRAIDAd {

	private MRAIDInterstitialListener.InterstitialListener listener;
	private Dialog dialog;

	public void loadInterstitial(Context context, MRAIDInterstitialListener.InterstitialListener listener,
			AdRoot adRoot, String sessionId) {
		this.listener = listener;
		load(context, adRoot, sessionId, "interstitial");
	}

	public void showInterstitial() {
		dialog = showFullScreen(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				dialog = null;
				setState("hidden");
				listener.onInterstitialDismissed();
			}
		});
		context.getSharedPreferences(adRoot.banner.bannerid + sessionId, Context.MODE_PRIVATE).edit()
				.putBoolean("view", true).apply();
		listener.onInterstitialShown();
	}

	@Override
	void onLoaded() {
		listener.onInterstitialLoaded();
	}

	@Override
	void onFailed(String error) {
		listener.onInterstitialFailed(error);
	}

	@Override
	void onOpen(String url) {
		listener.onInterstitialClicked();
		openInBrowser(url);
		listener.onLeaveApplication();
	}

	@Override
	void onClose() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	void onExpand() {
	}
}
