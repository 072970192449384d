package com.elmefen;

import static com.elmefen.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import adserver.AdServer;

/** S6 and S7: a video ad opens in the device's player; a native video ad plays inline. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = VideoAdsTest.ShadowDeviceMediaPlayer.class)
public class VideoAdsTest {

	// Open Measurement off in both tests: on, the media paths' impression threads spin for ever
	// waiting for an OM session that nothing stores for these paths.

	@Test
	public void s6VideoAdSendsViewIntentAndViewTracker() throws Exception {
		AdServer server = AdServer.start();
		Config.AD_SERVER = server.url();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdControl adControl = new AdControl(activity, false);

		adControl.setSID("1008");
		// peek leaves the started intent queued, so getNextStartedActivity below still returns it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
				&& server.hits().contains("/track/view?sid=1008"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(server.url() + "/creatives/video.mp4"), intent.getData());
		assertEquals("video/*", intent.getType());
		Commons.justPlayVideoBanner = false; // else the next media ad in this JVM is skipped
		server.stop();
	}

	@Test
	public void s7NativeVideoPlaysInlineWithTrackersFullScreenSeeMoreAndReplay() throws Exception {
		AdServer server = AdServer.start();
		Config.AD_SERVER = server.url();
		// 20 s of media for the video's URL, so playback can be driven to 8 s, then 12 s, then the
		// end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "/creatives/video.mp4"),
				new ShadowMediaPlayer.MediaInfo(20000, 0));
		final AtomicReference<MediaPlayer> player = new AtomicReference<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(mediaPlayer));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		AdControl adControl = new AdControl(activity, false);
		root.addView(adControl);
		activity.setContentView(root);
		String tracker = "/track/activity?sid=1009&event=";

		adControl.setSID("1009");
		waitFor(() -> find(adControl, SurfaceView.class) != null);
		SurfaceView surface = find(adControl, SurfaceView.class);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder()); // the host creates the surface
		}
		// At 8 of 20 seconds the trackers for events 2 and 4 must have been hit and the one for
		// event 5 not yet.
		playTo(player, 8000);
		waitFor(() -> hit(server, tracker + "2/") && hit(server, tracker + "4/"));
		assertFalse(hit(server, tracker + "5/"));

		// The tap opens the VideoAdBrowser; idling runs the posted work before the latest dialog
		// is read.
		adControl.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog browser = ShadowDialog.getLatestDialog();
		assertTrue(browser instanceof VideoAdBrowser && browser.isShowing());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, browser.getWindow().getAttributes().width);
		VideoView video = find(browser.getWindow().getDecorView(), VideoView.class);
		// The shadow VideoView has no media, so its duration is set and its prepared callback run
		// by hand; on prepare the browser must resume at the inline position, 8000 ms.
		shadowOf(video).setDuration(20000);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertEquals(8000, video.getCurrentPosition());
		video.seekTo(12000); // the full-screen playback reaches 12 s
		// The browser's Button closes it and opens the landing page.
		find(browser.getWindow().getDecorView(), Button.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(browser.isShowing());
		assertEquals(Uri.parse(server.url() + "/creatives/landing.html"),
				shadowOf(activity).getNextStartedActivity().getData());
		// Back inline, event 3 and the click tracker must be hit and the inline player must sit at
		// the full-screen position, 12000 ms.
		waitFor(() -> hit(server, tracker + "3/") && hit(server, "/track/click?sid=1009")
				&& player.get().getCurrentPosition() == 12000);

		playTo(player, 20000);
		// The replay control is the third child of the surface's parent; it becomes visible, with
		// event 7 tracked, once playback reaches the end.
		View replay = ((ViewGroup) surface.getParent()).getChildAt(2);
		waitFor(() -> replay.getVisibility() == View.VISIBLE && hit(server, tracker + "7/"));
		replay.performClick();
		waitFor(() -> hit(server, tracker + "1/"));
		// Replay restarts from the beginning, which needs the shadow's start() to rewind a player
		// paused at the end.
		assertTrue(player.get().isPlaying() && player.get().getCurrentPosition() < 1000);
		server.stop();
	}

	/**
	 * The host's player as a device plays it: start() while playing changes nothing (the stock
	 * shadow restarts its clock) and start() paused at the end of the media starts over.
	 */
	@Implements(MediaPlayer.class)
	public static class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {
		@Implementation
		@Override
		protected void start() {
			// A start() while playing leaves the position alone, instead of restarting the clock
			// as the stock shadow does.
			if (getState() == State.STARTED) return;
			// Paused at or past the media's end, the position returns to 0 so the following
			// start() plays from the beginning.
			if (getState() == State.PAUSED && getCurrentPositionRaw() >= getDurationRaw()) setCurrentPosition(0);
			super.start();
		}
	}

	private static boolean hit(AdServer server, String prefix) {
		for (String hit : server.hits()) {
			if (hit.startsWith(prefix)) return true;
		}
		return false;
	}

	// Advances the clock until the inline player has reached the position (milliseconds).
	private static void playTo(AtomicReference<MediaPlayer> player, int position) throws InterruptedException {
		// At most 500 rounds; rounds also run while the player has not yet been created.
		for (int i = 0; i < 500 && (player.get() == null || player.get().getCurrentPosition() < position); i++) {
			// Each round advances at most 250 ms and at least 1 ms, never past the target: at 7900
			// of 8000 it moves 100 ms, and with no player yet it moves 250 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250,
					player.get() == null ? 250 : Math.max(1, position - player.get().getCurrentPosition()))));
			Thread.sleep(20);
		}
		assertTrue(player.get().getCurrentPosition() >= position);
	}

	/**
	 * Depth-first search returning the first view of the given type, the view itself included, or
	 * null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
