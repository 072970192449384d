/*
 * Exercises the Info screen against a local AdServer and the FirebaseDatabase data file: the
 * office address and contact buttons, the region picker, the hidden Enter Code dialog, intents
 * that link in, and the about popup. Every screen is opened through open(), which records its
 * controller so tearDown can destroy it. The static Config.AD_SERVER and
 * FirebaseDatabase.DATA_FILE fields that setUp and tests overwrite are put back afterwards.
 * Helpers read the address text, tap the contact grid, unwrap the mail address from a chooser and
 * wait for feed requests in the server's log.
 */
package com.norsalix.showcase;

import static com.elmefen.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmefen.Config;
import com.elmefen.ShadowPageLoadWebView;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import adserver.AdServer;

/** Jobs A9 to A11 and A13: the Info screen, its Enter Code dialog, links into it and the about popup. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /**
     * Captured at class load, so tearDown can restore the globals that setUp and individual tests
     * overwrite.
     */
    private static final String DATA_FILE = FirebaseDatabase.DATA_FILE;
    private static final String AD_SERVER = Config.AD_SERVER;
    /**
     * Every controller made by open(); tearDown walks each one through pause, stop and destroy.
     */
    private final List<ActivityController<InfoActivity>> opened = new ArrayList<>();
    private AdServer server;

    @Before
    public void setUp() {
        server = AdServer.start();
        Config.AD_SERVER = server.url();
    }

    @After
    public void tearDown() {
        // Destroying cancels the screen's remote-config retry timer.
        for (ActivityController<InfoActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
        server.stop();
        Config.AD_SERVER = AD_SERVER;
        FirebaseDatabase.DATA_FILE = DATA_FILE;
    }

    /**
     * Builds and sets up the activity with the given intent, or none when it is null, then idles
     * the main looper once so work posted during setup has run before the caller asserts.
     */
    private InfoActivity open(Intent intent) {
        ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class, intent).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static String address(InfoActivity info) {
        return ((TextView) info.findViewById(R.id.TextViewAddress)).getText().toString();
    }

    /** Taps button 0 (Call Us), 1 (Email Us) or 2 (Visit Us) and returns what it started. */
    private static Intent tap(InfoActivity info, int button) {
        ((GridView) info.findViewById(R.id.gridViewinfoButtons)).performItemClick(null, button, button);
        // Null when the tap started nothing.
        return shadowOf(info).getNextStartedActivity();
    }

    /**
     * The mail buttons give a chooser wrapping the mail intent in EXTRA_INTENT; only the first
     * recipient is returned.
     */
    private static String mailTo(Intent chooser) {
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
    }

    private void waitForFeed(String sid) throws InterruptedException {
        // The trailing "&" makes the sid match whole, so waiting for 1234 is not met by a request
        // for 12345.
        waitFor(() -> server.hits().stream().anyMatch(hit -> hit.startsWith("/adfeed.php?sid=" + sid + "&")));
    }

    /**
     * The dialog opens only on the third logo tap, as the null check after two taps proves. The
     * code is typed and confirmed, the looper is idled so the entry is handled, and the shadow's
     * dialog record is reset so the next call starts with none.
     */
    private AlertDialog enterCode(InfoActivity info, String code) {
        View logo = info.findViewById(R.id.pixelsLogoBanner);
        logo.performClick();
        logo.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        logo.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextSearchDialogUserInput)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.reset();
        return dialog;
    }

    @Test
    public void a9_defaultOfficeAndItsButtons() {
        InfoActivity info = open(null);

        assertEquals("Address\n\nExample Company, 1 Sample Street, Sample City", address(info));
        Spanned text = (Spanned) ((TextView) info.findViewById(R.id.TextViewAddress)).getText();
        // The spans over the first 7 characters, "Address", must include a bold style that ends
        // exactly at 7.
        StyleSpan bold = text.getSpans(0, 7, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(7, text.getSpanEnd(bold));

        // Without an office, Call Us falls back to mail.
        Intent call = tap(info, 0);
        // Here both Call Us and Email Us resolve to the same default mail address.
        assertEquals(Intent.ACTION_CHOOSER, call.getAction());
        assertEquals("asia@company.example", mailTo(call));
        assertEquals("asia@company.example", mailTo(tap(info, 1)));
        assertEquals(Uri.parse("https://company.example"), tap(info, 2).getData());
        info.findViewById(R.id.TextViewPrivacyPolicy).performClick();
        assertEquals(Uri.parse("https://company.example/privacy-policy/"), shadowOf(info).getNextStartedActivity().getData());
    }

    @Test
    public void a9_remoteConfigLocationPicksItsOffice() {
        // The first visit fetches and activates "location" (Hong Kong); the next visit uses it.
        assertEquals("Address\n\nExample Company, 1 Sample Street, Sample City", address(open(null)));
        // A second, separate screen; both stay in opened and are destroyed in tearDown.
        InfoActivity info = open(null);

        assertEquals("Address\n\nUnit 301, Example Tower, 3 Sample Road, Hong Kong", address(info));
        Intent dial = tap(info, 0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+852 5550 0300", dial.getDataString());
    }

    @Test
    public void a9_changeRegionListsSortedRegionsAndSwitchesOffice() {
        InfoActivity info = open(null);

        info.findViewById(R.id.TextViewChangeRegion).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter regions = picker.getListView().getAdapter();
        // The data file gives three regions, listed alphabetically.
        assertEquals(3, regions.getCount());
        assertEquals("Hong Kong", regions.getItem(0));
        assertEquals("Singapore", regions.getItem(1));
        assertEquals("Taiwan", regions.getItem(2));

        // Picking index 2, Taiwan, must switch the address, phone, mail, site and privacy link to
        // that office.
        shadowOf(picker).clickOnItem(2);

        assertEquals("Address\n\n8F, No. 100, Sample Road, Example District, Taipei", address(info));
        assertEquals("tel:+886 2 5550 0100", tap(info, 0).getDataString());
        assertEquals("taiwan@showcase.example.com", mailTo(tap(info, 1)));
        assertEquals(Uri.parse("https://tw.showcase.example.com"), tap(info, 2).getData());
        info.findViewById(R.id.TextViewPrivacyPolicy).performClick();
        assertEquals(Uri.parse("https://tw.showcase.example.com/privacy-policy/"), shadowOf(info).getNextStartedActivity().getData());
    }

    @Test
    public void a9_withoutOfficeDataChangeRegionAsksForConnectivity() {
        // A missing data file leaves the screen with no offices; tearDown restores the path.
        FirebaseDatabase.DATA_FILE = "stubs/firebase/no-such-file.json";
        InfoActivity info = open(null);

        info.findViewById(R.id.TextViewChangeRegion).performClick();

        // No picker dialog is shown; a toast asks for connectivity instead.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Please check internet connectivity.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowPageLoadWebView.class)
    public void a10_enterCode() throws InterruptedException {
        InfoActivity info = open(null);

        // An empty code starts nothing and, as the count at the end shows, requests no feed.
        enterCode(info, "");
        assertNull(shadowOf(info).getNextStartedActivity());

        enterCode(info, "1234");
        // Code 1234 must lead to a feed request for sid 247589121234.
        waitForFeed("247589121234");

        enterCode(info, "debug");
        // "debug" opens DeviceInfo instead of requesting a feed.
        assertEquals(DeviceInfo.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        // The empty entry asked for nothing.
        assertEquals(1, server.hits().stream().filter(hit -> hit.startsWith("/adfeed.php")).count());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowPageLoadWebView.class)
    public void a11_linksIntoInfo() throws InterruptedException {
        // An Office passed in the intent replaces the default address; the sid extra must start a
        // feed request for that sid.
        Office office = new Office();
        office.Region = "Korea";
        office.Address = "5 Sample Avenue, Seoul";
        Intent extras = new Intent().putExtra("sid", "61893457001").putExtra("office", office);

        InfoActivity info = open(extras);
        waitForFeed("61893457001");
        assertEquals("Address\n\n5 Sample Avenue, Seoul", address(info));

        // A VIEW link whose path ends in /ad/1234 must give the same feed request as entering code
        // 1234.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://showcase.example/ad/1234")));
        waitForFeed("247589121234");
    }

    @Test
    public void a13_aboutPopupStopsScrollingWhileTheMapIsTouched() {
        InfoActivity info = open(null);
        info.findViewById(R.id.RelativeLayoutAboutPixels).performClick();
        Intent about = shadowOf(info).getNextStartedActivity();
        assertEquals(PopupInfo.class.getName(), about.getComponent().getClassName());

        PopupInfo popup = Robolectric.buildActivity(PopupInfo.class, about).setup().get();
        // Lets the popup and its map fragment lay out before positions are read.
        ShadowLooper.idleMainLooper();
        ScrollView scroll = (ScrollView) popup.findViewById(R.id.ScrollViewPopupInfo);
        Fragment map = popup.getFragmentManager().findFragmentById(R.id.mapPopupInfo);
        // The popup's content is taller than the scroll view, so an ordinary drag would scroll it.
        assertTrue(scroll.canScrollVertically(1));

        // Drag upwards on the map.
        View mapView = map.getView();
        float x = mapView.getWidth() / 2f;
        // Adds the top of the map's parent to the map's own top to reach a point 10 px inside the
        // map in the scroll view's coordinates.
        float y = ((View) mapView.getParent()).getTop() + mapView.getTop() + 10;
        long down = SystemClock.uptimeMillis();
        // A DOWN, then two moves 100 px apart upwards, which a ScrollView would normally take as a
        // drag.
        scroll.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, y - 100, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x, y - 200, 0));

        // The offset stays 0, so the touch on the map kept the scroll view from scrolling.
        assertEquals(0, scroll.getScrollY());
    }
}
