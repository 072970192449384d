/*
 * Loads MRAID creatives through an AdControl set as the activity's content, with page loads
 * finished by ShadowPageLoadWebView. The tests call the Java object the creative would reach as
 * mraidBridge. The banner test checks the ready script, the 320x50 dp size and the view tracker,
 * and that open() fires the click tracker exactly once and starts the landing page. The
 * interstitial test shows the ad in a full-screen dialog and closes it through the bridge. It then
 * checks that a failing creative is reported with its message. The local waitFor advances the
 * looper 20 ms a round so delayed tasks come due.
 */
package com.elmefen.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.elmefen.AdControl;
import com.elmefen.Config;
import com.elmefen.LooperWait;
import com.elmefen.ShadowPageLoadWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/** S9, S10: MRAID banner and interstitial load through the AdControl; the creative's mraid calls reach it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowPageLoadWebView.class)
public class MRAIDBannerTest {

	private AdServer server;
	private Activity activity;
	private AdControl adControl;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void start() {
		server = AdServer.start();
		Config.AD_SERVER = server.url();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adControl = new AdControl(activity, false);
		activity.setContentView(adControl);
		adControl.setOnPMAdListener(new AdControl.OnPMAdListener() {
			public void onFeedCompleted() {}
			public void onFailedToLoad(Exception e) { events.add("failed: " + e.getMessage()); }
			public void onBrowserClosed() { events.add("closed"); }
			public void onAdLoadCompleted() { events.add("loaded"); }
		});
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void s9MraidBannerLoadsAtItsSizeIsViewedAndMraidOpenFiresTheClickTrackerOnceAndOpensTheUrl() throws Exception {
		adControl.setSID("1012");
		// Once loaded, the banner WebView is the control's last child.
		waitFor(() -> events.contains("loaded") && adControl.getChildAt(adControl.getChildCount() - 1) instanceof WebView);
		WebView banner = (WebView) adControl.getChildAt(adControl.getChildCount() - 1);
		MRAIDAd.Bridge mraid = (MRAIDAd.Bridge) ((ShadowWebView) Shadow.extract(banner)).getJavascriptInterface("mraidBridge");
		// By the time loading completes, the ready call must already have been evaluated in the
		// banner's page.
		assertTrue(((ShadowWebView) Shadow.extract(banner)).getLastEvaluatedJavascript().contains("mraid._ready()"));
		float density = activity.getResources().getDisplayMetrics().density;
		// The control's size is dp converted to pixels: at density 1.5, 480 by 75.
		waitFor(() -> adControl.getWidth() == (int) (320 * density) && adControl.getHeight() == (int) (50 * density));
		waitFor(() -> server.hits().contains("/track/view?sid=1012"));

		String landing = server.url() + "/creatives/landing.html";
		mraid.open(landing);
		waitFor(() -> server.hits().contains("/track/click?sid=1012"));
		assertEquals(landing, shadowOf(activity).getNextStartedActivity().getDataString());
		// The pause gives a repeated click tracker time to arrive; a count of 1 shows open sent it
		// once.
		Thread.sleep(200);
		assertEquals(1, Collections.frequency(server.hits(), "/track/click?sid=1012"));
	}

	@Test
	public void s10MraidInterstitialLoadsShowsFullScreenClosesAndAFailingCreativeIsReported() throws Exception {
		adControl.setSID("1013");
		waitFor(() -> events.contains("loaded"));
		adControl.showAd();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The ad WebView is the first child of the first child of the dialog's content frame.
		WebView ad = (WebView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		((MRAIDAd.Bridge) ((ShadowWebView) Shadow.extract(ad)).getJavascriptInterface("mraidBridge")).close();
		waitFor(() -> events.contains("closed"));
		assertFalse(dialog.isShowing());

		adControl.setSID("1083");
		// Loaded and closed are the first two events, so the third is the outcome of the 1083
		// request.
		waitFor(() -> events.size() == 3);
		assertTrue(events.get(2), events.get(2).startsWith("failed: MRAID creative not loaded"));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round moves the main looper's clock 20 ms as well as sleeping 20 ms.
		LooperWait.waitFor(Duration.ofMillis(20), condition);
	}
}
