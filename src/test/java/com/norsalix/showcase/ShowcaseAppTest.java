/*
 * Runs jobs A1 to A6 across the app's screens against a local AdServer. database() opens the app's
 * own DatabaseHelper to fetch the items the screens should show, and requested() checks the
 * server's log for a feed request by sid. Gestures come from drag(), which sends DOWN, one MOVE
 * and UP, then idles the main looper for 200 ms so scheduled UI work runs; tap and
 * swipeAndTapAction are built on it. waitFor polls through LooperWait every 20 ms.
 */
package com.norsalix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.elmefen.LooperWait;
import com.elmefen.ShadowPageLoadWebView;
import com.norsalix.sqlite.helper.DatabaseHelper;
import com.norsalix.sqlite.models.Format;
import com.norsalix.sqlite.models.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/** The app's jobs A1 to A6 (JOBS.md), each run through its screens as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageLoadWebView.class)
public class ShowcaseAppTest {

	private AdServer server;

	@Before
	public void startAdServer() throws Exception {
		// The port is set only while the server starts, then cleared so it does not carry into
		// other tests.
		System.setProperty("adserver.port", "8089"); // where the bundled posters point
		server = AdServer.start();
		System.clearProperty("adserver.port");
		com.elmefen.Config.AD_SERVER = server.url();
	}

	@After
	public void stopAdServer() throws InterruptedException {
		// The shown ad's impression is posted from the SDK's timer thread: let it run in this test.
		for (int i = 0; i < 50; i++) {
			idle();
			Thread.sleep(20);
		}
		server.stop();
	}

	@Test
	public void a1FeaturedPagesFollowAFlingAndATapLoadsTheShownItemsAd() throws Exception {
		MainApp screen = Robolectric.buildActivity(MainApp.class).setup().get();
		ViewFlipper pager = screen.findViewById(R.id.featuredPager);
		List<Item> featured = database().getAllFeatured();
		assertEquals(10, pager.getChildCount());
		assertTrue(screen.findViewById(R.id.pageIndicatorMain).isShown());

		// A fling left from x 250 to 50 must advance the flipper to page 1.
		drag(pager, 250, 50, 100);
		assertEquals(1, pager.getDisplayedChild());
		// With x1 == x2 this is a tap on the shown page, which must request the ad for featured
		// item 1.
		drag(pager, 100, 100, 100);
		waitFor(() -> requested(featured.get(1).getSid()));
		// The loading dialog must close once the ad load ends.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
	}

	@Test
	public void a2BottomBarOpensEachScreenAndClosesTheCurrentOne() {
		Class<?>[] screens = {CategoryActivity.class, MainApp.class, FavouritesActivity.class, PreviewAdsActivity.class, InfoActivity.class};
		// Row s holds screen s's five bottom-bar buttons, in the same order as screens.
		int[][] icons = {
				{R.id.menuCat, R.id.starCat, R.id.heartCat, R.id.previewCat, R.id.infoCat},
				{R.id.menuMain, R.id.starMain, R.id.heartMain, R.id.previewMain, R.id.infoMain},
				{R.id.menuFav, R.id.starFav, R.id.heartFav, R.id.previewFav, R.id.infoFav},
				{R.id.menuPreview, R.id.starPreview, R.id.heartPreview, R.id.preview, R.id.infoPreview},
				{R.id.menuInfo, R.id.starInfo, R.id.heartInfo, R.id.PreviewInfo, R.id.infoInfo}};
		for (int s = 0; s < screens.length; s++) {
			for (int i = 0; i < screens.length; i++) {
				// A fresh screen per tap, so each tap is checked on an activity that is not yet
				// finishing.
				Activity screen = Robolectric.buildActivity(screens[s].asSubclass(Activity.class)).setup().get();
				screen.findViewById(icons[s][i]).performClick();
				Intent next = shadowOf(screen).getNextStartedActivity();
				// A screen's own icon starts nothing and keeps it open; any other icon opens that
				// screen and finishes this one.
				if (i == s) {
					assertNull(next);
					assertFalse(screen.isFinishing());
				} else {
					assertEquals(screens[i].getName(), next.getComponent().getClassName());
					assertTrue(screen.isFinishing());
				}
			}
		}
	}

	@Test
	public void a3CategoryTileListsItsItemsATapLoadsAnAdAndBackReturnsThenCloses() throws Exception {
		CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		GridView categories = screen.findViewById(R.id.GridViewCategories);
		ListView list = screen.findViewById(R.id.listView2);
		assertEquals(12, categories.getCount());

		// A second tile after Back: its rows, not the first tile's, are shown.
		categories.performItemClick(categories.getChildAt(0), 0, 0);
		idle();
		// Back from the first tile's list returns to the grid.
		screen.onBackPressed();
		categories.performItemClick(categories.getChildAt(1), 1, 1);
		idle();
		// Tile 1 lists the items of category id 2.
		List<Item> items = database().getItemsFromCategoryID(2);
		assertFalse(categories.isShown());
		assertEquals(items.get(1).getTitle(), ((TextView) list.getChildAt(1).findViewById(R.id.tv_name_centerized)).getText().toString());
		tap(list, list.getChildAt(1));
		waitFor(() -> requested(items.get(1).getSid()));

		// The first Back closes the list and shows the grid; the second finishes the screen.
		screen.onBackPressed();
		assertTrue(categories.isShown());
		assertFalse(list.isShown());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void a4FormatsTabListsFormatsAndATileListsItsItems() throws Exception {
		// Empties the image cache so posters are loaded again during this test.
		ImageLoader.cache.clear();
		CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		GridView formats = screen.findViewById(R.id.GridViewAdFormats);
		ListView list = screen.findViewById(R.id.listView2);
		List<Format> all = database().getAllAdFormats();
		screen.findViewById(R.id.buttonAdformat).performClick();
		idle();
		assertEquals(all.size(), formats.getCount());
		// Each tile of a format with items ends with its first item's downloaded poster, tinted.
		for (int i = 0; i < formats.getChildCount(); i++) {
			List<Item> first = database().getItemsFromAdFormatID(all.get(i).getId());
			// Formats with no items have no poster to check.
			if (first.isEmpty()) continue;
			ImageView poster = formats.getChildAt(i).findViewById(R.id.croppedAdView);
			// Met once the tile's bitmap equals the cached bitmap for the first item's poster
			// file.
			waitFor(() -> poster.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) poster.getDrawable()).getBitmap().sameAs(ImageLoader.cache.get(first.get(0).getPosterFile())));
			assertTrue(poster.isShown());
			// The tint is a color filter on the poster.
			assertNotNull(poster.getColorFilter());
		}

		formats.performItemClick(formats.getChildAt(0), 0, 0);
		idle();
		List<Item> items = database().getItemsFromAdFormatID(all.get(0).getId());
		assertEquals(items.size(), list.getCount());
		tap(list, list.getChildAt(0));
		waitFor(() -> requested(items.get(0).getSid()));

		screen.onBackPressed();
		assertTrue(formats.isShown());
	}

	@Test
	public void a5SwipingAnItemRowRevealsTheFavouriteActionThatStoresIt() throws Exception {
		CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		GridView categories = screen.findViewById(R.id.GridViewCategories);
		categories.performItemClick(categories.getChildAt(0), 0, 0);
		idle();
		swipeAndTapAction(screen.findViewById(R.id.listView2));

		assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
		// The stored favourite must be the first item of category 1, the row that was swiped.
		assertEquals(database().getItemsFromCategoryID(1).get(0).getId(), database().getFavourites().get(0).getId());
	}

	@Test
	public void a6FavouritesListLoadsAnAdOnATapAndDeletesOnSwipe() throws Exception {
		DatabaseHelper database = database();
		Item item = database.getAllItems().get(0);
		// Seeds one favourite before the screen opens, so its list starts with one row.
		database.addToFavourites(new ArrayList<Item>(Collections.singletonList(item)));
		FavouritesActivity screen = Robolectric.buildActivity(FavouritesActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listViewfav);
		View placeholder = screen.findViewById(R.id.noFavouritesImage);
		assertEquals(1, list.getChildCount());
		assertFalse(placeholder.isShown());

		tap(list, list.getChildAt(0));
		waitFor(() -> requested(item.getSid()));
		// Swiping and tapping the action deletes it: the table and list empty and the placeholder
		// shows.
		swipeAndTapAction(list);
		assertTrue(database.getFavourites().isEmpty());
		assertEquals(0, list.getChildCount());
		assertTrue(placeholder.isShown());
	}

	private static DatabaseHelper database() throws Exception {
		// Each call builds a new helper and creates and opens the database before returning it.
		DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication(), 1);
		database.createDataBase();
		database.openDataBase();
		return database;
	}

	private boolean requested(String sid) {
		for (String hit : server.hits()) {
			// The trailing "&" matches the sid whole, not as a prefix of a longer one.
			if (hit.startsWith("/adfeed.php?sid=" + sid + "&")) return true;
		}
		return false;
	}

	/** Swipes the first row left, then taps where its menu shows. */
	private static void swipeAndTapAction(ListView list) {
		View row = list.getChildAt(0);
		// The vertical middle of the first row.
		float y = row.getTop() + row.getHeight() / 2f;
		// A 200 px left swipe starting 10 px from the right edge, then a tap at the start x, where
		// the revealed menu sits.
		drag(list, list.getWidth() - 10, list.getWidth() - 210, y);
		drag(list, list.getWidth() - 10, list.getWidth() - 10, y);
	}

	private static void tap(View parent, View child) {
		// 10 px inside the child's left edge at its vertical middle, in the parent's coordinates.
		drag(parent, child.getLeft() + 10, child.getLeft() + 10, child.getTop() + child.getHeight() / 2f);
	}

	/** Presses at x1, moves to x2 within 100 ms and lifts: a swipe, or a tap where x1 == x2. */
	private static void drag(View view, float x1, float x2, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		// The midpoint move at 50 ms keeps the gesture within 100 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y, 0));
		idle();
	}

	private static void idle() {
		// Advances the main looper's clock 200 ms, running tasks due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks the condition every 20 ms of looper time.
		LooperWait.waitFor(Duration.ofMillis(20), condition);
	}
}
