/*
 * Runs the splash, crazy and overlay ads end to end under Robolectric against a local AdServer
 * that is started fresh for each test and whose URL replaces Config.AD_SERVER. Each test calls
 * setSID, waits through waitFor until the listener has logged an event, and takes the newest
 * dialog from ShadowDialog. It then checks the dialog's page HTML, the tracking paths the server
 * saw, the landing intent started on a tap, and how the dialog closes. The events list holds the
 * listener's callbacks in order, and the tests compare it whole.
 */
package com.elmefen;

import static com.elmefen.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;

/** S2, S3, S4: splash, crazy and overlay ads in their browser dialogs, from setSID to closed. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowPageLoadWebView.class)
public class DialogAdsTest {
	private AdServer server;
	private Activity activity;
	private AdControl adControl;
	/**
	 * The listener appends to this list while waitFor polls it, so a copy-on-write list lets it be
	 * read during appends; exact equality checks mean an extra or missing callback fails the test.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() {
		server = AdServer.start();
		// Set before any setSID call, so every feed and creative request in the test goes to the
		// local server.
		Config.AD_SERVER = server.url();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Open Measurement off: on, the splash and overlay impression threads spin for ever waiting
		// for an OM session that ClassicBrowser and TransparentBrowser never store
		adControl = new AdControl(activity, false);
		activity.setContentView(adControl);
		adControl.setOnPMAdListener(new AdControl.OnPMAdListener() {
			public void onFeedCompleted() {}
			public void onAdLoadCompleted() { events.add("loaded"); }
			public void onFailedToLoad(Exception e) { events.add("failed"); }
			public void onBrowserClosed() { events.add("closed"); }
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void splashShowsWithSkipButtonCountsViewAndClickAndDismissesItselfAfterAutodismiss() throws Exception {
		adControl.setSID("1004");
		waitFor(() -> events.contains("loaded"));
		// Taken as soon as the load is seen, so the later check bounds how long the splash stayed
		// up before closing itself.
		long loadedAt = System.currentTimeMillis();
		ClassicBrowser splash = (ClassicBrowser) ShadowDialog.getLatestDialog();
		assertEquals(ClassicBrowser.class, splash.getClass());
		assertTrue(splash.isShowing());
		assertTrue(page(splash).contains(server.url() + "/creatives/banner.png"));
		Button skip = find(splash.getWindow().getDecorView(), Button.class);
		assertEquals("Skip", skip.getText().toString());
		assertTrue(skip.isShown());
		// The view tracker is awaited rather than asserted, because the hit arrives asynchronously
		// after the dialog shows.
		waitFor(() -> server.hits().contains("/track/view?sid=1004"));

		tapAndExpectLanding(splash, "1004");

		waitFor(() -> !splash.isShowing());
		// The splash must have stayed at least 4500 ms after loading, so closing sooner fails the
		// test.
		assertTrue(System.currentTimeMillis() - loadedAt >= 4500);
		assertEquals(List.of("loaded", "closed"), events);
	}

	@Test
	public void crazyAdWaitsHiddenUntilShowAdAndItsCloseButtonAndBackCloseIt() throws Exception {
		FullScreenBrowser crazy = loadCrazyAd();
		// Before showAd the crazy ad is loaded but its window is GONE, and no view has been
		// tracked yet.
		assertEquals(View.GONE, crazy.getWindow().getDecorView().getVisibility());
		assertFalse(server.hits().contains("/track/view?sid=1005"));
		adControl.showAd();
		assertEquals(View.VISIBLE, crazy.getWindow().getDecorView().getVisibility());
		waitFor(() -> server.hits().contains("/track/view?sid=1005"));
		tapAndExpectLanding(crazy, "1005");
		find(crazy.getWindow().getDecorView(), ImageButton.class).performClick();
		// The close runs through the main looper, so it must be drained before isShowing is
		// checked.
		idle();
		assertFalse(crazy.isShowing());
		assertEquals(List.of("loaded", "closed"), events);

		// A second load in the same test works because loadCrazyAd counts the loaded events
		// already present and waits for one more.
		FullScreenBrowser again = loadCrazyAd();
		adControl.showAd();
		// Both halves of the back press are sent, since the dialog reacts to the full key
		// sequence.
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(again.isShowing());
		assertEquals(List.of("loaded", "closed", "loaded", "closed"), events);
	}

	@Test
	public void overlayOpensAtItsAlignmentCornerAndDestroyAdClosesIt() throws Exception {
		adControl.setSID("1006");
		waitFor(() -> events.contains("loaded"));
		TransparentBrowser overlay = (TransparentBrowser) ShadowDialog.getLatestDialog();
		assertTrue(overlay.isShowing());
		assertTrue(page(overlay).contains(server.url() + "/creatives/banner.png"));
		// The creative is the first child of the dialog's content frame; its layout params carry
		// the alignment corner and margins the feed asked for.
		FrameLayout.LayoutParams content = (FrameLayout.LayoutParams) ((ViewGroup) overlay.findViewById(android.R.id.content)).getChildAt(0).getLayoutParams();
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, content.gravity);
		assertEquals(10, content.rightMargin);
		assertEquals(20, content.bottomMargin);
		waitFor(() -> server.hits().contains("/track/view?sid=1006"));
		tapAndExpectLanding(overlay, "1006");

		// destroyAd alone, with no tap on a close control, must dismiss the overlay and still
		// report closed.
		adControl.destroyAd();
		idle();
		assertFalse(overlay.isShowing());
		assertEquals(List.of("loaded", "closed"), events);
	}

	@Test
	public void aLinkOverlayLoadsItsLinkAndAPageOpenedInTheAppIsNotLoadedByTheNextOverlay() throws Exception {
		adControl.setSID("1016");
		waitFor(() -> events.contains("loaded"));
		TransparentBrowser link = (TransparentBrowser) ShadowDialog.getLatestDialog();
		assertEquals(server.url() + "/creatives/link.html", pages(link).get(pages(link).size() - 1));
		find(link.getWindow().getDecorView(), FrameLayout.class).performClick();
		// The tap opens a new dialog, so the wait is on the newest dialog changing rather than on
		// an event.
		waitFor(() -> ShadowDialog.getLatestDialog() != link);
		ClassicBrowser inApp = (ClassicBrowser) ShadowDialog.getLatestDialog();
		waitFor(() -> pages(inApp).equals(List.of(server.url() + "/creatives/landing.html")));
		find(inApp.getWindow().getDecorView(), Button.class).performClick();
		idle();
		assertFalse(inApp.isShowing());

		int loaded = Collections.frequency(events, "loaded");
		adControl.setSID("1006");
		waitFor(() -> Collections.frequency(events, "loaded") == loaded + 1);
		TransparentBrowser overlay = (TransparentBrowser) ShadowDialog.getLatestDialog();
		assertTrue(page(overlay).contains(server.url() + "/creatives/banner.png"));
		// A fresh overlay has loaded only about:blank, so the landing page opened in the in-app
		// browser does not carry over into it.
		assertEquals(List.of("about:blank"), pages(overlay));
	}

	private FullScreenBrowser loadCrazyAd() throws Exception {
		int loaded = Collections.frequency(events, "loaded");
		// The crazy ad reports loaded only after domContentLoaded, so the wait is for a new dialog
		// to appear rather than for an event.
		Dialog before = ShadowDialog.getLatestDialog();
		adControl.setSID("1005");
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		FullScreenBrowser crazy = (FullScreenBrowser) ShadowDialog.getLatestDialog();
		assertTrue(page(crazy).contains("Crazy ad"));
		// the page's DOMContentLoaded script, which the WebView shadow does not run
		((FullScreenBrowser.JavaScriptInterface) web(crazy).getJavascriptInterface("JSInterface")).domContentLoaded();
		waitFor(() -> Collections.frequency(events, "loaded") == loaded + 1);
		return crazy;
	}

	private void tapAndExpectLanding(Dialog ad, String sid) throws Exception {
		find(ad.getWindow().getDecorView(), FrameLayout.class).performClick();
		waitFor(() -> server.hits().contains("/track/click?sid=" + sid));
		// getNextStartedActivity removes the intent it returns, so each tap is checked against its
		// own started activity.
		assertEquals(server.url() + "/creatives/landing.html", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	private static ShadowWebView web(ClassicBrowser browser) {
		return Shadow.extract(browser.webview);
	}

	private static List<String> pages(ClassicBrowser browser) {
		// The custom shadow records every URL the WebView was asked to load, in order.
		return Shadow.<ShadowPageLoadWebView>extract(browser.webview).pages;
	}

	private static String page(ClassicBrowser browser) {
		// Only the HTML from the latest loadDataWithBaseURL call is returned, so earlier loads are
		// not seen.
		return web(browser).getLastLoadDataWithBaseURL().data;
	}

	/** The first clickable view of that type. */
	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first, with a parent checked before its children; null when nothing matches, so a
		// missing control shows up as a NullPointerException at the caller.
		if (type.isInstance(view) && view.isClickable()) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void idle() {
		// Runs only the tasks already queued on the main looper; work on other threads is waited
		// for with waitFor instead.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
