/*
 * Shows a titleless popup window listing the OS version, brand, manufacturer, model, ad-tracking
 * limit flag, an ID string and the screen resolution with its aspect ratio. onCreate reads the
 * display metrics first, then starts a background task that queries the advertising ID info and
 * fetches the ID from CommonXMLHandler. The task's UI-thread callback then builds the text from
 * Build fields, the flag and the shared metrics. The window is sized from the same metrics, and a
 * 50dp close button pinned to the top right finishes the activity.
 */
package com.norsalix.showcase;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmefen.AdvertisingIdClient;
import com.elmefen.Base64Images;
import com.elmefen.CommonXMLHandler;

public class DeviceInfo extends Activity {

	/**
	 * Filled only in onPostExecute and replaced on each onCreate, so the text is built once per
	 * creation.
	 */
	StringBuilder content;
	DisplayMetrics metrics;
	/**
	 * Written on the background thread and read in onPostExecute; AsyncTask makes writes from
	 * doInBackground visible to onPostExecute.
	 */
	boolean limitAdTracking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.deviceinfowindow);

		content = new StringBuilder();
		metrics = new DisplayMetrics();

		// Must run before the task starts and before the window sizing below, because both read
		// these metrics.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				AdvertisingIdClient.AdInfo adinfo = null;
				// A failure leaves adinfo null, which is reported as tracking not limited.
				try {
					adinfo = AdvertisingIdClient
							.getAdvertisingIdInfo(getApplicationContext());
				} catch (Exception e) {
					Log.d("DeviceInfo",
							"Problem getting AdIDInfo");
				}

				if (adinfo != null) {
					if (adinfo.isLimitAdTrackingEnabled()) {
						limitAdTracking = true;
					} else {
						limitAdTracking = false;
					}
				} else {
					limitAdTracking = false;
				}

				// The ID is fetched whatever happened with the ad info above.
				return new CommonXMLHandler().getADID(DeviceInfo.this);
			}

			@Override
			protected void onPostExecute(String result) {

				TextView contentText = (TextView) findViewById(R.id.textViewDeviceInfoContent);

				content.append("OS Version: Android " + Build.VERSION.RELEASE + "\n");
				content.append("Device Brand: " + Build.BRAND + "\n");
				content.append("Device Manufacturer: " + Build.MANUFACTURER + "\n");
				content.append("Device Model: "+ Build.MODEL + "\n");
				if(limitAdTracking){
					content.append("limitAdTracking: ON" + "\n");
				}else{
					content.append("limitAdTracking: OFF" +"\n");
				}
				content.append("UUID: " + result + "\n");
				// Puts the larger side first, so the ratio is at least 1: a 1080x1920 portrait
				// screen prints "1920x1080" and 1.7777778. A square screen takes the else branch
				// and prints 1.0.
				if (metrics.widthPixels > metrics.heightPixels) {
					content.append("Screen resolution: " + metrics.widthPixels + "x" + metrics.heightPixels + "\n");
					content.append("Ratio: " + ((float) metrics.widthPixels / metrics.heightPixels) + "\n");
				} else {
					content.append("Screen resolution: " + metrics.heightPixels + "x" + metrics.widthPixels + "\n");
					content.append("Ratio: " + ((float) metrics.heightPixels / metrics.widthPixels) + "\n");
				}
				contentText.setText(content.toString());

			}

		}.execute();

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		double resizeFactor = 0.95;
		double ratioFactor = 0.41;

		// With 1080x1920 metrics the window becomes 1026 x 787 pixels, since 1920 * 0.41 = 787.2
		// truncates to 787.
		getWindow().setLayout((int) (width * resizeFactor), (int) (height * ratioFactor));

		RelativeLayout myLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutDeviceInfo);

		Resources resources = getResources();

		ImageButton bt = new ImageButton(this);
		ImageView image = new ImageView(this);

		// API 8 and later get a bitmap built from the embedded image named "closeButton"; older
		// versions use a system drawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			final int height50pxInDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
			final int width50pxInDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
			bt.setLayoutParams(new LinearLayout.LayoutParams(width50pxInDP, height50pxInDP));
			bt.setScaleType(ImageView.ScaleType.FIT_XY);
			Bitmap closeButtonImage = com.elmefen.Commons.getImageBitmap(Base64Images.getBase64Image(DeviceInfo.this, "closeButton"));
			bt.setImageBitmap(closeButtonImage);

		} else {
			bt.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		}

		bt.setBackgroundDrawable(null);
		bt.setPadding(0, 0, 0, 0);

		// 50dp in pixels, e.g. 150 px at density 3.0. These RelativeLayout params replace the
		// LinearLayout params set earlier once addView applies them.
		final int height50px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
		final int width50px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width50px, height50px);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		myLayout.addView(bt, params);

		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DeviceInfo.this.finish();

			}
		});

	}

	/**
	 * Euclid's algorithm: gcd(1920, 1080) steps through (1080, 840), (840, 240), (240, 120), (120,
	 * 0) and returns 120. The loop stops when either value is 0, so a + b yields the other one,
	 * and gcd(0, 0) gives 0.
	 */
	private int gcd(int a, int b) {
		while (a != 0 && b != 0) {
			int c = b;
			b = a % b;
			a = c;
		}
		return a + b;
	}

}
