package com.elmefen.mraid;

import android.view.View;

/**
 * Callbacks of an MRAIDBanner, on the UI thread.
 */
public interface MRAIDBannerListener {

	interface CustomEventBannerListener {
		void onLeaveApplication();

		void onBannerLoaded(View banner);

		void onBannerFailed(String error);

		void onBannerExpanded();

		void onBannerCollapsed();

		void onBannerClicked();
	}
}
