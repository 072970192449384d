/*
 * Lays a transparent, full-size overlay over the map view that reports each touch down and touch
 * up to a static listener, then lets the event continue to the map. One listener, set through
 * setListener, serves every instance of this fragment and must be set before the first touch
 * arrives.
 */
package com.norsalix.showcase;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapFragment;

public class ScrollOverrideMapFragment extends MapFragment {

	private static OnTouchListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, parent, savedInstanceState);

		// Added last to the map's root ViewGroup at MATCH_PARENT in both directions, so it sits
		// above the map and sees touches first.
		TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
		frameLayout.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		((ViewGroup) layout).addView(frameLayout,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		return layout;
	}

	public static void setListener(OnTouchListener listener) {
		mListener = listener;
	}

	public interface OnTouchListener {
		public abstract void onTouch();
	}

	public class TouchableWrapper extends FrameLayout {

		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mListener.onTouch();
				break;

			case MotionEvent.ACTION_UP:
				mListener.onTouch();
				break;
			}
			return super.dispatchTouchEvent(event);
		}
	}

}
