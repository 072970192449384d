// Stands in for the AppNexus SDK (com.appnexus.opensdk): a full-screen ad, shown by show() as a
// plain dialog naming its placement.
package com.appnexus.opensdk;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class InterstitialAdView extends AdView {

	private String loadedPlacement;

	public InterstitialAdView(Context context) {
		super(context, null);
	}

	@Override
	void onLoaded(String placement) {
		loadedPlacement = placement;
	}

	public void show() {
		TextView ad = new TextView(getContext());
		ad.setText("AppNexus interstitial " + loadedPlacement);
		Dialog dialog = new Dialog(getContext());
		dialog.setContentView(ad);
		dialog.show();
	}
}
