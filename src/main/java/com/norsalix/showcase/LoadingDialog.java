package com.norsalix.showcase;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while an ad loads. It cannot be cancelled by the user; the ad
 * listeners dismiss it when the load completes or fails.
 */
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context) {
		super(context);
		setMessage("Loading...");
		setCancelable(false);
	}
}
