/*
 * Builds the featured screen: it opens the item database, adds one poster page per featured item
 * to a ViewFlipper and keeps the page indicator in step with flings. A tap shows the loading
 * dialog and passes the shown item's SID to the AdControl. The listener's load callbacks dismiss
 * that dialog, and only a completed load shows the ad. The bottom bar swaps this screen for
 * another.
 */
package com.norsalix.showcase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.norsalix.sqlite.helper.DatabaseHelper;
import com.norsalix.sqlite.models.Item;
import com.elmefen.AdControl;
import com.elmefen.AdControl.OnPMAdListener;
import com.elmefen.Config;

import java.util.ArrayList;

/**
 * The launcher and the featured tab: the most recently updated items as poster pages, swiped
 * sideways, with the page indicator following. Tapping the shown page loads that item's ad.
 */
public class MainApp extends Activity {

	DatabaseHelper myDbHelper;

	// Featured Items List
	private ArrayList<Item> featured = new ArrayList<Item>();

	private ViewFlipper pager;
	private PageIndicator pageIndicator;
	private AdControl adControl;
	private ImageLoader imageLoader;
	/**
	 * Not cancellable by the user, so onFailedToLoad and onAdLoadCompleted are the only places
	 * that take it down after a tap shows it.
	 */
	private LoadingDialog loadingDialog;
	private ImageView star,heart,preview,category,info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		imageLoader = new ImageLoader(getApplicationContext());
		loadingDialog = new LoadingDialog(this);

		// Initialize Advertising Control
		adControl = (AdControl) findViewById(R.id.AdControlMain);
		adControl.setOnPMAdListener(new OnPMAdListener() {
			@Override
			public void onFeedCompleted() {
				adControl.log("bannerAd", "onFeedCompleted");
			}

			@Override
			public void onFailedToLoad(Exception e) {
				adControl.log("bannerAd", "onFailedToLoad: " +e.getMessage());
				loadingDialog.dismiss();
			}

			@Override
			public void onBrowserClosed() {
				adControl.log("bannerAd", "OnBrowserClose");
			}

			@Override
			public void onAdLoadCompleted() {
				adControl.log("bannerAd", "OnAdCompleted");
				loadingDialog.dismiss();
				// The dialog is dismissed before the ad is shown, so the ad does not appear under
				// the progress dialog.
				adControl.showAd();
			}
		});

		// Preferences and database
		SharedPreferences preferences = this.getSharedPreferences("com.norsalix.showcase", Context.MODE_PRIVATE);
		// A stored "version" is passed to the DatabaseHelper, and 1 is used when none has been
		// saved.
		int version = preferences.getInt("version", 1);
		myDbHelper=new DatabaseHelper(this.getApplicationContext(), version);

		//----------CREATE DATABASE--------//
		try { 
			// Failures of either step are only logged, so onCreate still goes on to read the
			// featured items.
			myDbHelper.createDataBase(); 
		}catch (Exception ioe) { 
			Config.LogDebug("database", "error: " +ioe); 
		}
		//----------OPEN DATABASE--------//
		try { 
			myDbHelper.openDataBase();
		}catch(SQLException sqle){ 
			Config.LogDebug("database", "error: " +sqle);
		}

		// One poster page per featured item
		featured = myDbHelper.getAllFeatured();
		pager = (ViewFlipper) findViewById(R.id.featuredPager);
		pageIndicator = (PageIndicator) findViewById(R.id.pageIndicatorMain);
		// Pages are added in list order, so the flipper's child index i is featured.get(i), which
		// onSingleTapUp relies on.
		for (Item item : featured) {
			ImageView page = new ImageView(this);
			page.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageLoader.displayImage(getApplicationContext(), item.getPosterFile(), page);
			pager.addView(page);
		}
		pageIndicator.updatePageCount(featured.size());

		// A sideways fling turns the page, a tap loads the shown item's ad
		final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event keeps the rest of the gesture coming through onTouch;
				// returning false here would mean no fling or tap is reported.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A leftward fling has negative velocityX and shows the next page. ViewFlipper
				// wraps, so with 3 pages a left fling on page 2 shows page 0 and the indicator is
				// set to 0.
				if (velocityX < 0) pager.showNext();
				else pager.showPrevious();
				pageIndicator.update(pager.getDisplayedChild());
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				loadingDialog.show();
				adControl.setSID(featured.get(pager.getDisplayedChild()).getSid());
				return true;
			}
		});
		pager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		// Initialize Bottom Navigation
		category = (ImageView) findViewById(R.id.menuMain);
		star = (ImageView) findViewById(R.id.starMain);
		heart = (ImageView) findViewById(R.id.heartMain);
		preview = (ImageView) findViewById(R.id.previewMain);
		info = (ImageView) findViewById(R.id.infoMain);

		// Category Click
		category.setOnClickListener(opens(CategoryActivity.class));

		// Star Click: already on the featured tab
		star.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});

		// Heart Click
		heart.setOnClickListener(opens(FavouritesActivity.class));

		// Preview Click
		preview.setOnClickListener(opens(PreviewAdsActivity.class));

		// Info Click
		info.setOnClickListener(opens(InfoActivity.class));
	}

	/** A bottom bar click: opens that screen in place of this one, with no animation. */
	private View.OnClickListener opens(final Class<? extends Activity> screen) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing this activity makes the bottom bar replace screens instead of stacking
				// them. The zero transition after finish() also drops the closing animation.
				startActivity(new Intent(MainApp.this, screen).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
				finish();
				overridePendingTransition(0, 0);
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper that onCreate opened.
		myDbHelper.close();
	}
}
