// Stands in for the AppNexus SDK (com.appnexus.opensdk): a banner placed in a layout. A loaded
// banner shows a plain grey box of the ad size naming its placement.
package com.appnexus.opensdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class BannerAdView extends AdView {

	private int adWidth, adHeight;

	public BannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The size in dp of the ads loaded from now on.
	 */
	public void setAdSize(int width, int height) {
		adWidth = width;
		adHeight = height;
	}

	// The stand-in never reloads by itself, serves no public-service ads and has no clicks to
	// open, so these three settings change nothing here.
	public void setAutoRefreshInterval(int interval) {
	}

	public void setShouldServePSAs(boolean shouldServePSAs) {
	}

	public void setOpensNativeBrowser(boolean opensNativeBrowser) {
	}

	@Override
	void onLoaded(String placement) {
		float density = getResources().getDisplayMetrics().density;
		TextView ad = new TextView(getContext());
		ad.setText("AppNexus " + placement);
		ad.setGravity(Gravity.CENTER);
		ad.setBackgroundColor(Color.LTGRAY);
		removeAllViews();
		addView(ad, new LayoutParams((int) (adWidth * density), (int) (adHeight * density)));
	}
}
