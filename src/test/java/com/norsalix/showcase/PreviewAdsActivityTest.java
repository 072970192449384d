/*
 * Tests the preview screen, which requests an ad for the typed placement id and the chosen type
 * against a local AdServer. feeds() counts the server's feed requests for one sid, and the
 * button's enabled state shows whether a request is still pending. Intents with a sid extra are
 * checked for a toast and a feed request.
 */
package com.norsalix.showcase;

import static com.elmefen.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elmefen.ShadowPageLoadWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageLoadWebView.class)
public class PreviewAdsActivityTest {
    private AdServer server;

    @Before
    public void start() throws Exception {
        server = AdServer.start();
        com.elmefen.Config.AD_SERVER = server.url();
    }

    @After
    public void stop() {
        server.stop();
    }

    // A8
    @Test
    public void previewsNativeBannerInterstitialAndTheSidExtra() throws Exception {
        // The label must show the SDK version taken from Config.
        PreviewAdsActivity activity = Robolectric.buildActivity(PreviewAdsActivity.class).setup().get();
        assertEquals("version: " + com.elmefen.Config.VERSION(),
                ((TextView) activity.findViewById(R.id.sdkVersionText)).getText().toString());
        Spinner type = activity.findViewById(R.id.spinnerAdType);
        Button button = activity.findViewById(R.id.showPreviewButton);
        ((EditText) activity.findViewById(R.id.placementIDField)).setText("12");

        // Placement id 12 must lead to feed requests for sid 6189345712, which ends in the typed
        // id.
        type.setSelection(2); // Native
        button.performClick();
        // The button is disabled while the request runs, so one feed hit plus re-enabling means
        // the native request has finished.
        waitFor(() -> feeds("6189345712") == 1 && button.isEnabled());

        type.setSelection(0); // Banner
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(button.isEnabled());

        type.setSelection(1); // Interstitial
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(button.isEnabled());
        // The interstitial preview is shown as a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The extra "ab" is refused: no toast and, checked below, no feed for 61893457ab.
        Robolectric.buildActivity(PreviewAdsActivity.class, new Intent().putExtra("sid", "ab")).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());
        // Extra 12 shows a toast and makes a second feed request for the same sid the placement
        // field gave.
        Robolectric.buildActivity(PreviewAdsActivity.class, new Intent().putExtra("sid", "12")).setup();
        assertEquals("showing sid: 12", ShadowToast.getTextOfLatestToast());
        waitFor(() -> feeds("6189345712") == 2);
        assertEquals(0, feeds("61893457ab"));
    }

    @Test
    public void buttonWaitsForTheRequestUnlessTheFieldIsEmpty() {
        PreviewAdsActivity activity = Robolectric.buildActivity(PreviewAdsActivity.class).setup().get();
        Button button = activity.findViewById(R.id.showPreviewButton);
        // With an empty field nothing is requested, so the button never disables.
        button.performClick(); // Banner, no placement id
        assertTrue(button.isEnabled());
        ((EditText) activity.findViewById(R.id.placementIDField)).setText("7");
        button.performClick();
        // With an id the button disables until the request's result is handled on the main looper.
        assertFalse(button.isEnabled());
        ShadowLooper.idleMainLooper();
        assertTrue(button.isEnabled());
    }

    /**
     * The trailing "&" keeps longer sids that share the prefix out of the count.
     */
    private int feeds(String sid) {
        int n = 0;
        for (String h : server.hits())
            if (h.startsWith("/adfeed.php?sid=" + sid + "&")) n++;
        return n;
    }
}
