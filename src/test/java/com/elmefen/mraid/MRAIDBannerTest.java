package com.elmefen.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.elmefen.AdControl;
import com.elmefen.Config;
import com.elmefen.ShadowPageLoadWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import adserver.AdServer;

/** S9: an MRAID banner loads into the AdControl; the creative's mraid.open reaches its listener. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowPageLoadWebView.class)
public class MRAIDBannerTest {

	@Test
	public void s9MraidBannerLoadsAndMraidOpenFiresTheClickTrackerAndOpensTheUrl() throws Exception {
		AdServer server = AdServer.start();
		Config.AD_SERVER = server.url();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AdControl adControl = new AdControl(activity, false);
		activity.setContentView(adControl);

		adControl.setSID("1012");
		waitFor(() -> adControl.getChildCount() > 0 && adControl.getChildAt(adControl.getChildCount() - 1) instanceof WebView);
		WebView banner = (WebView) adControl.getChildAt(adControl.getChildCount() - 1);
		MRAIDAd.Bridge mraid = (MRAIDAd.Bridge) ((ShadowWebView) Shadow.extract(banner)).getJavascriptInterface("mraidBridge");
		assertTrue(((ShadowWebView) Shadow.extract(banner)).getLastEvaluatedJavascript().contains("mraid._ready()"));

		String landing = server.url() + "/creatives/landing.html";
		mraid.open(landing);
		waitFor(() -> server.hits().contains("/track/click?sid=1012"));
		assertEquals(landing, shadowOf(activity).getNextStartedActivity().getDataString());
		server.stop();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
