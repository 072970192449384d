/*
 * Runs the standard banner path against a local ad server, with page loads finished by
 * ShadowPageLoadWebView. Each test adds an AdControl to a FrameLayout root and records the
 * listener's callbacks as strings in events. Tests wait on the main looper for those strings. The
 * tests cover the feed request's query, the inline WebView, the frequency-cap preferences, the
 * view and click trackers and the opened landing URL. They also cover the scale injected for a
 * custom width, the refusals that end in onFailedToLoad, and the debug views.
 */
package com.elmefen;

import static com.elmefen.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

/** S1, S13, S14: a standard banner from setSID to the inline ad, its trackers and its click. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageLoadWebView.class)
public class StandardBannerTest {
	private AdServer server;
	private Activity activity;
	private AdControl adControl;
	/**
	 * Filled by the listener and read inside waitFor; tests that wait for a repeated event clear
	 * it first.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		server = AdServer.start();
		// Fully qualified because the Robolectric Config annotation is imported under the same
		// simple name.
		com.elmefen.Config.AD_SERVER = server.url();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		adControl = new AdControl(activity);
		root.addView(adControl);
		adControl.setOnPMAdListener(new AdControl.OnPMAdListener() {
			public void onFeedCompleted() { events.add("feed"); }
			public void onFailedToLoad(Exception ex) { events.add("failed"); }
			public void onBrowserClosed() { events.add("closed"); }
			public void onAdLoadCompleted() { events.add("loaded"); }
		});
	}

	@After
	public void tearDown() {
		adControl.destroyAd();
		server.stop();
	}

	@Test
	public void imageBannerLoadsInlineTracksAndOpensItsLinkOnATap() throws Exception {
		Bundle attributes = new Bundle();
		attributes.putString("gender", "female");
		adControl.setUserAttributes(attributes);
		adControl.setSID("1001", 22.3, 114.1);
		waitFor(() -> events.contains("loaded"));
		// The first recorded request starting with the feed prefix, with its whole query; it
		// doubles as the failure message below.
		String feed = hit("/adfeed.php?sid=1001");
		assertTrue(feed, feed.contains("platform=Android") && feed.contains("osversion=")
				&& feed.contains("gpsLocation=22.3,114.1") && feed.contains("gender=female"));
		assertEquals(View.VISIBLE, adControl.getVisibility());
		assertTrue(adControl.getChildAt(0) instanceof WebView);
		assertTrue(activity.getSharedPreferences("pixel_frequencyCap_1001", 0).contains("101_served"));

		waitFor(() -> hit("/track/view?sid=1001") != null);
		// The tap goes to the control's second child, not to the WebView at index 0.
		adControl.getChildAt(1).performClick();
		waitFor(() -> hit("/track/click?sid=1001") != null);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(server.url() + "/creatives/landing.html", opened.getDataString());

		adControl.destroyAd();
		assertEquals(View.GONE, adControl.getVisibility());
		assertEquals(1, adControl.getChildCount());
	}

	@Test
	public void customWidthScalesTheImageAndHtmlAndLinkBannersLoad() throws Exception {
		adControl.setCustomWidth(200);
		// Pixels for 200 dp: at density 1.0 this is 200, so the 1001 page must hold "var _scale =
		// 0.625000/", since %f prints 200/320.0 with six decimals.
		int width = (int) (200 * activity.getResources().getDisplayMetrics().density);
		for (String sid : new String[] {"1001", "1002", "1003"}) {
			events.clear();
			adControl.setSID(sid);
			waitFor(() -> events.contains("loaded"));
			// Only the image banner's page is checked for the scale; 1002 and 1003 need only reach
			// onAdLoadCompleted.
			if (sid.equals("1001"))
				assertTrue(shadowOf((WebView) adControl.getChildAt(0)).getLastLoadDataWithBaseURL().data
						.contains(String.format("var _scale = %f/", width / 320.0)));
		}
	}

	@Test
	public void refusalsEndInFailedToLoad() throws Exception {
		// A non-numeric SID is refused before any request: the failed event is there with no wait,
		// and remove(0) leaves the list empty for the next check.
		adControl.setSID("12a");
		assertEquals("failed", events.remove(0));
		adControl.setSID("9999");
		waitFor(() -> events.contains("failed"));
		// Exactly one event shows the refused 9999 request brought no feed or load callback with
		// it.
		assertEquals(1, events.size());
		// With the server stopped the feed request itself fails, which must also end in
		// onFailedToLoad.
		server.stop();
		events.clear();
		adControl.setSID("1001");
		waitFor(() -> events.contains("failed"));
	}

	@Test
	public void initDebugShowsTheLogAndTheRequestUrl() throws Exception {
		TextView log = new TextView(activity);
		EditText url = new EditText(activity);
		adControl.initDebug(log, url);
		adControl.setSID("1001");
		waitFor(() -> events.contains("loaded"));
		assertTrue(log.getText().toString().contains("SID:1001"));
		assertTrue(url.getText().toString().startsWith(server.url() + "/adfeed.php?sid=1001"));
	}

	/**
	 * Returns the first recorded request starting with the prefix, or null when none has arrived
	 * yet.
	 */
	private String hit(String prefix) {
		for (String hit : server.hits())
			if (hit.startsWith(prefix)) return hit;
		return null;
	}
}
