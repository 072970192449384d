/*
 * The constructor builds the layout, wires the listeners, sets the video URI and shows the dialog
 * itself. Once the video is prepared, markers already passed at the start position are marked as
 * sent, and playback seeks there. From then on, progressCheck polls the position every 500 ms so
 * that fireActivityTrackers can send each remaining marker once; completion sends any still due.
 * The trackerFired array is the state these paths share. onStop ends the polling, saves the
 * position and stops playback.
 */
package com.elmefen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.elmefen.AdControl.OnDialogCreateListener;
import com.elmefen.CommonXMLHandler.AdRoot;
import com.elmefen.Commons.Language;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Full-screen player of the native video ad. It plays from the inline player's position, fires
 * the activity trackers the inline player would fire from there on, and on closing leaves the
 * position (in seconds) under "resume" for the inline player to seek to.
 */
public class VideoAdBrowser extends CustomDialog {

	// Activity tracker codes of the three-second mark and the quartiles, as the inline player uses.
	private static final String[] TRACKER_CODES = {"2", "4", "5", "6", "7"};
	/**
	 * Parallel to TRACKER_CODES: index i gives the log label of code i.
	 */
	private static final String[] TRACKER_LABELS = {"3 Second Activity Tracker", "Activity Tracker 25%",
			"Activity Tracker 50%", "Activity Tracker 75%", "Activity Tracker 100%"};

	private final VideoView videoView;
	private final Handler handler = new Handler();
	/**
	 * One flag per marker, by the same index; it is set once the marker is sent, so each tracker
	 * fires at most once per dialog.
	 */
	private final boolean[] trackerFired = new boolean[TRACKER_CODES.length];
	private final String trimmedActivityTracker;
	private final int bannerID;
	private final int startPosition;

	private final Runnable progressCheck = new Runnable() {
		public void run() {
			fireActivityTrackers(videoView.getCurrentPosition());
			handler.postDelayed(this, 500);
		}
	};

	public VideoAdBrowser(final Context context, final Language language, AdRoot adRoot,
			View.OnClickListener onClickListener, OnDialogCreateListener onDialogCreateListener,
			String videoLink, final String seeMoreURL, double currentPlayerTime,
			final String clickThroughURL, String trimmedActivityTracker, int bannerID,
			boolean replayAlreadyClicked, String adRequestNanoTime) {
		super(context, onDialogCreateListener);
		this.trimmedActivityTracker = trimmedActivityTracker;
		this.bannerID = bannerID;
		// Seconds to milliseconds, truncated: 12.34 s gives 12340 ms.
		this.startPosition = (int) (currentPlayerTime * 1000);

		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(context);
		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(videoView, videoParams);

		ImageButton btnClose = new ImageButton(context);
		btnClose.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image(context, "closeButton")));
		btnClose.setBackgroundDrawable(null);
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(btnClose, closeParams);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		Button btnSeeMore = new Button(context);
		btnSeeMore.setText("See More");
		RelativeLayout.LayoutParams seeMoreParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		seeMoreParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		seeMoreParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addView(btnSeeMore, seeMoreParams);
		btnSeeMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Commons.logAdEvent(clickThroughURL, "Click Tracker", context);
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(seeMoreURL)));
				} catch (Exception e) {
					Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
				}
				dismiss();
			}
		});

		setContentView(layout);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Points the inline player already passed are not fired again.
				for (int i = 0; i < trackerFired.length; i++) {
					// Example: a 20000 ms video started at 6000 ms marks the 3-second (3000) and
					// 25% (5000) markers as sent, leaving 50%, 75% and 100%.
					trackerFired[i] = startPosition >= breakpoint(i, videoView.getDuration());
				}
				videoView.seekTo(startPosition);
				videoView.start();
				// Starts the 500 ms polling loop; progressCheck reposts itself until onStop
				// removes it.
				handler.post(progressCheck);
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Passes the duration as the position, so markers the last poll missed are still
				// sent at the end.
				fireActivityTrackers(videoView.getDuration());
			}
		});
		videoView.setVideoURI(Uri.parse(videoLink));
		show();
	}

	// The 100% point is one second early, as in the inline player.
	private static int breakpoint(int i, int duration) {
		// For a 20000 ms video: i=0 gives 3000, i=1 to 3 give 5000, 10000 and 15000, and i=4 gives
		// 19000.
		return i == 0 ? 3000 : i == 4 ? duration - 1000 : duration * i / 4;
	}

	private void fireActivityTrackers(int position) {
		int duration = videoView.getDuration();
		for (int i = 0; i < trackerFired.length; i++) {
			// duration > 0 skips checks while getDuration reports no length (it can return -1),
			// where the quartile breakpoints would be at or below zero and would fire at once.
			if (!trackerFired[i] && duration > 0 && position >= breakpoint(i, duration)) {
				trackerFired[i] = true;
				// The URL is trimmedActivityTracker followed by the marker's code, a slash and the
				// device's local time as fourteen digits.
				Commons.logAdEvent(trimmedActivityTracker + TRACKER_CODES[i] + "/"
						+ new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()),
						TRACKER_LABELS[i], getContext());
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the polling first, so no tracker is sent after the dialog closes.
		handler.removeCallbacks(progressCheck);
		// Saved per banner in whole seconds, truncated (12900 ms is stored as 12), and read before
		// stopPlayback releases the player.
		getContext().getSharedPreferences(bannerID + "pixels.mediaplayer", Context.MODE_PRIVATE).edit()
				.putInt("resume", videoView.getCurrentPosition() / 1000).apply();
		videoView.stopPlayback();
	}
}
