package com.elmefen.mraid;

/**
 * Callbacks of an MRAIDInterstitial, on the UI thread.
 */
public interface MRAIDInterstitialListener {

	interface InterstitialListener {
		void onLeaveApplication();

		void onInterstitialShown();

		void onInterstitialLoaded();

		void onInterstitialFailed(String error);

		void onInterstitialDismissed();

		void onInterstitialClicked();
	}
}
