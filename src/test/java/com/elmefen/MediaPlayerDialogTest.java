/*
 * Drives an audio ad from a local ad server into the static MediaPlayerDialog and waits on the
 * main looper until the dialog shows and the captured player has started. A second SID is then
 * requested while the dialog is still up. The test checks that only one feed completion was
 * counted and that no activity was started. A click on the dialog's first ImageButton must close
 * the dialog, end the player and report onBrowserClosed once.
 */
package com.elmefen;

import static com.elmefen.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import adserver.AdServer;

/**
 * S5: an audio ad plays in the MediaPlayerDialog, other types but a standard banner are refused
 * while it is up, and closing it reports onBrowserClosed.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerDialogTest {

	@Test
	public void s5AudioAdPlaysAndClosingTheDialogReportsBrowserClosed() throws Exception {
		AdServer server = AdServer.start();
		Config.AD_SERVER = server.url();
		// Gives the shadow player a 4000 ms duration and no preparation delay for the creative's
		// URL, so it can prepare and start that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "/creatives/sound.wav"),
				new ShadowMediaPlayer.MediaInfo(4000, 0));
		final AtomicReference<MediaPlayer> player = new AtomicReference<MediaPlayer>();
		// Keeps the latest player created, so the waits below can read its shadow's state.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(mediaPlayer));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdControl adControl = new AdControl(activity, false);
		final AtomicInteger closed = new AtomicInteger();
		final AtomicInteger feeds = new AtomicInteger();
		adControl.setOnPMAdListener(new AdControl.OnPMAdListener() {
			public void onFeedCompleted() { feeds.incrementAndGet(); }
			public void onAdLoadCompleted() {}
			public void onFailedToLoad(Exception e) {}
			public void onBrowserClosed() { closed.incrementAndGet(); }
		});

		adControl.setSID("1007");
		waitFor(() -> MediaPlayerDialog.mediaDialog != null && MediaPlayerDialog.mediaDialog.isShowing()
				&& shadowOf(player.get()).getState() == ShadowMediaPlayer.State.STARTED);
		MediaPlayerDialog dialog = MediaPlayerDialog.mediaDialog;
		assertTrue(MediaPlayerDialog.isShown.get());

		adControl.setSID("1008"); // a video ad is refused while the player is up
		// The banner type turning to VideoAd shows the second feed was handled; the counter
		// staying at 1 across both requests and the empty activity queue show nothing else
		// followed.
		waitFor(() -> adControl.getBannerType() == AdControl.BannerType.VideoAd);
		assertEquals(1, feeds.get());
		assertNull(shadowOf(activity).getNextStartedActivity());

		closeButton(dialog.getWindow().getDecorView()).performClick();
		// Runs the close handling posted to the main looper before the dialog, the flag and the
		// player are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(MediaPlayerDialog.isShown.get());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.get()).getState());
		assertEquals(1, closed.get());
		server.stop();
	}

	/**
	 * Depth-first search that returns the first ImageButton in the tree, the view itself included,
	 * or null when there is none.
	 */
	private static View closeButton(View view) {
		if (view instanceof ImageButton) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = closeButton(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
