/*
 * Drives the SDK's rewarded-video path end to end against a local AdServer. Setting a sid makes
 * AdControl fetch the VAST tag, report through the listener and start VASTActivity. The test then
 * builds that activity from the started intent and plays it by calling the VideoView's shadowed
 * listeners directly. Every listener callback appends a label or the error text to one shared
 * events list, so each test checks the exact order of callbacks and the tracking paths the server
 * logged.
 */
package com.elmefen.rewardedvideo.vast;

import static com.elmefen.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import com.elmefen.AdControl;
import com.elmefen.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adserver.AdServer;

/** S8: the rewarded video's VAST tag is read (through its wrapper), played full screen and reported; its errors are named. */
@RunWith(RobolectricTestRunner.class)
public class VASTPlayerTest {

	private AdServer server;
	private Activity activity;
	private AdControl adControl;
	/**
	 * Filled by the listener in call order; JUnit builds a fresh instance for each test, so each
	 * test starts with an empty list.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void start() {
		server = AdServer.start();
		// Points the SDK at this test's server before AdControl is built, so all of its requests
		// go there.
		Config.AD_SERVER = server.url();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adControl = new AdControl(activity, false);
		adControl.setOnPMRewardedVideoListener(new AdControl.OnPMRewardedVideoListener() {
			public void rewardedVideoReady() { events.add("ready"); }
			public void rewardedVideoClick() { events.add("click"); }
			public void rewardedVideoError(String error) { events.add(error); }
			public void rewardedVideoComplete() { events.add("complete"); }
			public void rewardedVideoDismiss() { events.add("dismiss"); }
		});
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void s8RewardedVideoThroughAWrapperIsReadyPlaysFiresItsTrackersAndCompletes() throws Exception {
		adControl.setSID("1011");
		// Waits for the first callback; only after it is the started player intent looked for.
		waitFor(() -> !events.isEmpty());
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(VASTActivity.class.getName(), play.getComponent().getClassName());
		VASTActivity player = Robolectric.buildActivity(VASTActivity.class, play).setup().get();
		ViewGroup content = player.findViewById(android.R.id.content);
		// The video is the first child of the first child of the content frame, so this lookup
		// depends on the player's view order.
		VideoView video = (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(server.url() + "/creatives/video.mp4", shadowOf(video).getVideoURIString());
		assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Robolectric plays no media, so prepare and completion are triggered by calling the
		// listeners the player registered.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		// A single ACTION_UP on the video must count as a click: it opens the landing page and
		// adds "click".
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(server.url() + "/creatives/landing.html", shadowOf(player).getNextStartedActivity().getDataString());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		player.onBackPressed();

		assertEquals(Arrays.asList("ready", "click", "complete", "dismiss"), events);
		assertTrue(player.isFinishing());
		// Trackers can arrive after the callbacks, so the server's hits are polled; the wrapper's
		// impression carries sid 1011 while the inner ad's trackers carry 1010.
		waitFor(() -> server.hits().containsAll(Arrays.asList("/track/vast_wrapper_impression?sid=1011",
				"/track/vast_impression?sid=1010", "/track/vast_start?sid=1010", "/track/vast_click?sid=1010",
				"/track/vast_complete?sid=1010")));
	}

	@Test
	public void aVastUrlThatDoesNotAnswerIsNoNetworkAndAPageThatIsNotVastIsAnXmlParseError() throws Exception {
		adControl.setSID("1081");
		// Each error is awaited before the next sid is set, so the two errors land in a known
		// order.
		waitFor(() -> events.size() == 1);
		adControl.setSID("1082");
		waitFor(() -> events.size() == 2);
		assertEquals(Arrays.asList("Error: No Network.", "Error: XML parse."), events);
	}
}
