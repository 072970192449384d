package com.norsalix.showcase;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ScrollView;

/**
 * Dialog-style about popup: the about text and the office map in one scroll view.
 */
public class PopupInfo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_info);

		final ScrollView scrollView = (ScrollView) findViewById(R.id.ScrollViewPopupInfo);

		// The map's overlay calls this on every touch down and up without a null check, so it is set
		// before the popup can be touched. While a finger is on the map, the moves go to the map
		// instead of scrolling the popup.
		ScrollOverrideMapFragment.setListener(new ScrollOverrideMapFragment.OnTouchListener() {

			@Override
			public void onTouch() {
				scrollView.requestDisallowInterceptTouchEvent(true);
			}
		});
	}

}
