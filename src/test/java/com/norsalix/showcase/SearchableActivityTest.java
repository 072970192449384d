/*
 * Walks the search screen, opened from the categories screen's search icon. It checks the sorted
 * item list, filtering and clearing through ClearEditText, jumping by letter on the SideBar,
 * loading an ad for a tapped row and closing with Done. Taps are sent as raw DOWN and UP pairs at
 * a chosen point through tap(). brandRuns folds rows into one name per run of equal brands, so
 * sort order can be checked in one line.
 */
package com.norsalix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmefen.ShadowPageLoadWebView;
import com.norsalix.sqlite.models.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageLoadWebView.class)
public class SearchableActivityTest {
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

    // A7, from the categories screen's search icon.
    @Test
    public void searchSortsFiltersClearsJumpsLoadsAndCloses() throws Exception {
        CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        tap(categories.findViewById(R.id.searchLayout), 1, 1);
        Intent search = shadowOf(categories).getNextStartedActivity();
        SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.country_lvcountry);
        // 20 rows; "lumen cosmetics" between Harbor and Marlowe shows case is ignored, and 7Peaks,
        // starting with a digit, sorts after every letter.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("[Brookline Motors, Cedar Pharma, Goodbrew Cafe, Harbor Bank, lumen cosmetics, "
                + "Marlowe Creative, Voyago Travel, Zoomline Mobile, 7Peaks Sports]", brandRuns(list));

        ClearEditText field = activity.findViewById(R.id.filter_edit);
        field.setText("OO");
        // "OO" leaves 7 rows, all from the three brands containing "oo" in any case.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("[Brookline Motors, Goodbrew Cafe, Zoomline Mobile]", brandRuns(list));
        ShadowLooper.idleMainLooper();
        // The point is 1 px inside the right padding, where tapping must clear the field and
        // restore all 20 rows.
        tap(field, field.getWidth() - field.getPaddingRight() - 1, field.getHeight() / 2);
        assertEquals("", field.getText().toString());
        assertEquals(20, list.getAdapter().getCount());

        SideBar sideBar = activity.findViewById(R.id.sidebar);
        TextView overlay = activity.findViewById(R.id.dialog);
        // The bar is split into 27 equal bands, so y = 6.5 bands is the middle of the seventh,
        // "G", and 0.5 bands is the first, "A".
        float letterHeight = sideBar.getHeight() / 27f;
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6.5f * letterHeight, 0));
        assertEquals("G", overlay.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 6.5f * letterHeight, 0));
        assertTrue(overlay.getVisibility() != View.VISIBLE);
        ShadowLooper.idleMainLooper();
        // Releasing on G must scroll the list so row 4, the first G brand, is on top.
        assertEquals(4, list.getFirstVisiblePosition());
        tap(sideBar, 5, 0.5f * letterHeight); // "A": no brand starts with it
        ShadowLooper.idleMainLooper();
        // A letter with no rows leaves the list where it was.
        assertEquals(4, list.getFirstVisiblePosition());

        // After the jump row 4 is the first visible child, so that child is the clicked view.
        list.performItemClick(list.getChildAt(0), 4, 4);
        // The tap shows a LoadingDialog while the ad loads.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        String feed = "/adfeed.php?sid=" + ((Item) list.getAdapter().getItem(4)).getSid() + "&";
        // Polls up to 500 times 20 ms, about 10 seconds, for the tapped item's feed request.
        for (int i = 0; i < 500 && !hit(feed); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(hit(feed));

        tap(activity.findViewById(R.id.doneButton), 1, 1);
        assertTrue(activity.isFinishing());
    }

    /**
     * True as soon as any logged hit starts with the prefix.
     */
    private boolean hit(String prefix) {
        for (String h : server.hits())
            if (h.startsWith(prefix)) return true;
        return false;
    }

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    // The brand names of the shown rows, each run of equal names once.
    private static String brandRuns(ListView list) {
        // Only neighbouring repeats fold: rows A, A, B, A give [A, B, A].
        List<String> runs = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String brand = ((Item) list.getAdapter().getItem(i)).getBrandName();
            if (runs.isEmpty() || !runs.get(runs.size() - 1).equals(brand)) runs.add(brand);
        }
        return runs.toString();
    }
}
