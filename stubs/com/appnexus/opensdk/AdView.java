// Stands in for the AppNexus SDK (com.appnexus.opensdk): the common base of its ad views. No
// network: a load with a placement id is reported as loaded, one without as an invalid request.
package com.appnexus.opensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class AdView extends FrameLayout {

	String placementID;
	private AdListener adListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPlacementID(String placementID) {
		this.placementID = placementID;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Reports the result to the listener set now, on a later pass of the main thread, as the
	 * real SDK does after its request.
	 */
	public void loadAd() {
		final AdListener listener = adListener;
		final String placement = placementID;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(placement)) {
					listener.onAdRequestFailed(AdView.this, ResultCode.INVALID_REQUEST);
				} else {
					onLoaded(placement);
					listener.onAdLoaded(AdView.this);
				}
			}
		});
	}

	/**
	 * Takes in the ad just loaded for the placement, before the listener hears of it.
	 */
	abstract void onLoaded(String placement);
}
