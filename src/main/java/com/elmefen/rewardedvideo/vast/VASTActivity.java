/*
 * Shows the media of the player that VASTPlayer.play stored in VASTPlayer.current, so this
 * activity has to be started through play. Playback starts once the video is prepared; a handler
 * then checks the position every 250 ms to fire quartile trackers, and completion fires the rest.
 * Every tracker fires at most once, because fire removes its event from the player's map and
 * impressions are cleared after firing. Closing stops the checks and playback before reporting the
 * dismissal.
 */
package com.elmefen.rewardedvideo.vast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.elmefen.Base64Images;
import com.elmefen.Commons;

import java.util.List;

/**
 * Plays the media of VASTPlayer.current full screen and fires its VAST trackers: impressions and
 * "start" when playback starts, the quartiles as it passes them, "complete" at the end. A tap opens
 * the click-through; the close button and Back close it.
 */
public class VASTActivity extends Activity {

	private VASTPlayer vast;
	private VideoView videoView;
	private final Handler handler = new Handler();

	/**
	 * Reschedules itself every 250 ms until it is removed at completion or close, so a quartile
	 * can be reached up to 250 ms before it fires.
	 */
	private final Runnable progressCheck = new Runnable() {
		public void run() {
			fireQuartiles(videoView.getCurrentPosition());
			handler.postDelayed(this, 250);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		vast = VASTPlayer.current;

		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(this);
		layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		ImageButton btnClose = new ImageButton(this);
		btnClose.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image(this, "closeButton")));
		btnClose.setBackgroundDrawable(null);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		layout.addView(btnClose, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(layout);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				fireAll(vast.impressions, "VAST Impression");
				// Cleared so a second prepare does not fire the impressions again.
				vast.impressions.clear();
				fire("start");
				videoView.start();
				handler.post(progressCheck);
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				handler.removeCallbacks(progressCheck);
				// The last check may run before the end, so any quartile not yet fired fires here,
				// before complete.
				fireQuartiles(videoView.getDuration());
				fire("complete");
				vast.listener.vastComplete();
			}
		});
		videoView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only a lifted finger counts as a tap, and only when the ad has a click-through.
				// Returning true consumes every touch, so the video view does not act on them.
				if (event.getAction() == MotionEvent.ACTION_UP && vast.clickThrough != null) {
					fireAll(vast.clickTrackings, "VAST Click Tracking");
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vast.clickThrough)));
					vast.listener.vastClick();
				}
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse(vast.mediaFile));
	}

	private void fireQuartiles(int position) {
		int duration = videoView.getDuration();
		// Positions and duration are in milliseconds. Example: with duration 20000, the first
		// quartile fires at 5000, the midpoint at 10000 and the third quartile at 15000. A
		// duration of 0 or less fires nothing, and fire does nothing once its event is gone.
		if (duration > 0 && position >= duration / 4) {
			fire("firstQuartile");
		}
		if (duration > 0 && position >= duration / 2) {
			fire("midpoint");
		}
		if (duration > 0 && position >= duration * 3 / 4) {
			fire("thirdQuartile");
		}
	}

	// Each tracking event fires once: its URLs are taken out as they are fired.
	private void fire(String event) {
		List<String> urls = vast.trackings.remove(event);
		if (urls != null) {
			fireAll(urls, "VAST " + event);
		}
	}

	private void fireAll(List<String> urls, String label) {
		for (String url : urls) {
			Commons.logAdEvent(url, label, this);
		}
	}

	@Override
	public void onBackPressed() {
		close();
	}

	private void close() {
		// The checks stop before playback does, so progressCheck never reads a stopped view.
		handler.removeCallbacks(progressCheck);
		videoView.stopPlayback();
		finish();
		vast.listener.vastDismiss();
	}
}
