/*
 * Commons.onAdClick builds the dialog, sets the path, calls startPlay and then shows it. Playback
 * begins only once prepareAsync finishes, and at that point the spinner is hidden. Every close
 * path goes through dismiss, and onStop does the cleanup. The static isShown flag, which onAdClick
 * checks so that a second dialog is not opened, is set in onStart and cleared in onStop.
 */
package com.elmefen;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elmefen.AdControl.OnDialogCreateListener;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dialog that plays an audio ad with MediaPlayer. It closes when the media ends, fails, or its
 * close button is tapped; closing releases the player and clears isShown and mediaDialog.
 */
public class MediaPlayerDialog extends CustomDialog {

	public static AtomicBoolean isShown = new AtomicBoolean(false);
	public static MediaPlayerDialog mediaDialog;

	private MediaPlayer mediaPlayer;
	private String mediaPath;
	private ProgressBar progressBar;

	public MediaPlayerDialog(Context context, OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		// Set here, before show; onStop and onAdClick's dismiss listener clear it again.
		mediaDialog = this;

		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		progressBar = new ProgressBar(context);
		layout.addView(progressBar);
		ImageButton btnClose = new ImageButton(context);
		btnClose.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image(context, "closeButton")));
		btnClose.setBackgroundDrawable(null);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		layout.addView(btnClose);
		setContentView(layout);
	}

	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	/**
	 * Must follow setMediaPath, as setDataSource reads mediaPath; its IOException propagates to
	 * the caller.
	 */
	public void startPlay() throws IOException {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(mediaPath);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				progressBar.setVisibility(View.GONE);
				mp.start();
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				dismiss();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Config.LogDebug("MediaPlayerDialog", "error " + what + "/" + extra + ": " + mediaPath);
				dismiss();
				// Returning true marks the error handled, so the player does not go on to call the
				// completion listener as well.
				return true;
			}
		});
		mediaPlayer.prepareAsync();
	}

	@Override
	protected void onStart() {
		super.onStart();
		isShown.set(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Null when startPlay never ran or onStop already released it; release frees the player's
		// native resources.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isShown.set(false);
		mediaDialog = null;
	}
}
