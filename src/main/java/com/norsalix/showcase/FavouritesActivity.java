/*
 * Lists the items stored as favourites in a SQLite database whose version is read from shared
 * preferences. onCreate creates and opens the database, loads the list and shows a placeholder
 * when it is empty. The inner adapter draws each row with its title and a poster tinted by one of
 * eight cycling colours. Tapping a row shows a loading dialog and passes the item's SID to the
 * banner ad control; the control's listener closes the dialog on success or failure and shows the
 * ad on success. Swiping a row offers a delete action that removes the item from the database and
 * reloads the list. Bottom buttons switch to other screens and finish this one.
 */
package com.norsalix.showcase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.norsalix.sqlite.helper.DatabaseHelper;
import com.norsalix.sqlite.models.Item;
import com.elmefen.AdControl;
import com.elmefen.Config;

import java.util.ArrayList;

public class FavouritesActivity extends Activity {

	/**
	 * Replaced rather than mutated on load and delete; the adapter reads this field on every call,
	 * so reassigning it and calling notifyDataSetChanged is enough to refresh.
	 */
	private ArrayList<Item> favourites = new ArrayList<Item>();
	private ItemAppAdapter mAdapter;

	private ImageLoader imageLoader;

	/**
	 * Opened in onCreate and closed in onDestroy.
	 */
	DatabaseHelper myDbHelper;

	private ImageView noFavourites;
	private TextView emptySpaceNoFavourites;

	private AdControl adControl;
	private LoadingDialog loadingDialog;

	private ImageView category;
	private ImageView star;
	private ImageView heart;
	private ImageView preview;
	private ImageView info;
 
	SwipeMenuListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_favourites);

		imageLoader = new ImageLoader(getApplicationContext());

		noFavourites = (ImageView) findViewById(R.id.noFavouritesImage);
		emptySpaceNoFavourites = (TextView) findViewById(R.id.textViewEmptySpaceFavourites);

		SharedPreferences sharedPref = getSharedPreferences("com.norsalix.showcase", Context.MODE_PRIVATE);
		// Falls back to version 1 when no version has been stored.
		int databaseVersion = sharedPref.getInt("version", 1);

		// SQLite

		myDbHelper = new DatabaseHelper(getApplicationContext(), databaseVersion);

		// Errors from creation are only logged, and opening is still attempted afterwards.
		try {
			myDbHelper.createDataBase();
		} catch (Exception ioe) {
			Config.LogDebug("database", "error: " + ioe);
		}

		try {
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			Config.LogDebug("database", "error: " + sqle);
		}

		initFavouriteItems();

		// Nothing in this class hides these views again, so once shown they stay visible.
		if (favourites.isEmpty()) {
			noFavourites.setVisibility(View.VISIBLE);
			emptySpaceNoFavourites.setVisibility(View.VISIBLE);
		}

		adControl = (AdControl) findViewById(R.id.AdControlFav);

		// Shown by a row tap and dismissed only by the ad listener's failure or completion
		// callback.
		loadingDialog = new LoadingDialog(this);

		adControl.setOnPMAdListener(new AdControl.OnPMAdListener() {

			@Override
			public void onFeedCompleted() {
				adControl.log("bannerAd", "onFeedCompleted");
			}

			@Override
			public void onFailedToLoad(Exception exception) {
				adControl.log("bannerAd", "onFailedToLoad: " + exception.getMessage());
				loadingDialog.dismiss();

			}

			@Override
			public void onBrowserClosed() {
				adControl.log("bannerAd", "OnBrowserClose");
			}

			@Override
			public void onAdLoadCompleted() {
				adControl.log("bannerAd", "OnAdCompleted");
				// The dialog is dismissed before the ad is shown so it does not stay over it.
				loadingDialog.dismiss();
				adControl.showAd();
			}
		});

		category = (ImageView) findViewById(R.id.menuFav);
		star = (ImageView) findViewById(R.id.starFav);
		heart = (ImageView) findViewById(R.id.heartFav);
		preview = (ImageView) findViewById(R.id.previewFav);
		info = (ImageView) findViewById(R.id.infoFav);

		category.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FavouritesActivity.this, CategoryActivity.class);
				// The no-animation flag and overridePendingTransition(0, 0) remove the transition
				// in both directions, and finish keeps this screen off the back stack.
				startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
				finish();
				overridePendingTransition(0, 0);
			}
		});

		star.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FavouritesActivity.this, MainApp.class);
				startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
				finish();
				overridePendingTransition(0, 0);
			}
		});

		// The heart button does nothing on this screen.
		heart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		preview.setOnClickListener(new View.OnClickListener() {

			int button01pos = 0;

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FavouritesActivity.this, PreviewAdsActivity.class);
				startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
				finish();
				overridePendingTransition(0, 0);
			}
		});

		info.setOnClickListener(new View.OnClickListener() {

			int button01pos = 0;

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FavouritesActivity.this, InfoActivity.class);
				startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
				finish();
				overridePendingTransition(0, 0);
			}
		});

		listView = (SwipeMenuListView) findViewById(R.id.listViewfav);
		mAdapter = new ItemAppAdapter();
		listView.setAdapter(mAdapter);

		// The list builds one menu per view type; types 0 to 2 match every value getItemViewType
		// can return, so each row gets the same single delete item.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				switch (menu.getViewType()) {
				case 0:
				case 1:
				case 2:
					createMenu1(menu);
				}
			}

			private void createMenu1(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(dp2px(90));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}

		};

		// set creator
		listView.setMenuCreator(creator);

		// pos indexes the current favourites list; the loading dialog stays up until an ad
		// listener callback dismisses it.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

				Item clickedItem = favourites.get(pos);

				loadingDialog.show();

				adControl.setSID(clickedItem.getSid());

			}
		});

		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

				// position picks the row and index picks the menu entry; only entry 0, delete,
				// exists.
				Item clickedItem = favourites.get(position);

				switch (index) {

				case 0:
					myDbHelper.deleteFromFavourites(clickedItem);
					// Reloading from the database keeps the list in step with what is stored
					// instead of removing the row locally.
					favourites = myDbHelper.getFavourites();

					if (favourites.isEmpty()) {
						noFavourites.setVisibility(View.VISIBLE);
						emptySpaceNoFavourites.setVisibility(View.VISIBLE);
					}
					mAdapter.notifyDataSetChanged();
					break;

				default:
					break;

				}

				// false : close the menu; true : not close the menu
				return false;
			}
		});

	}

	/**
	 * Replaces the favourites list with the database contents and logs each title for debugging.
	 */
	private void initFavouriteItems() {

		favourites = myDbHelper.getFavourites();

		for (Item item : favourites) {

			Config.LogDebug("database", "favourites contains: " + item.getTitle());

		}
	}

	@Override
	protected void onStart() {

		super.onStart();

	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the helper opened in onCreate.
		myDbHelper.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Reads the outer favourites field on every call, so it always reflects the latest assignment.
	 */
	class ItemAppAdapter extends BaseAdapter {

		@Override
		public int getViewTypeCount() {
			// Must cover every value returned by getItemViewType; the three types share one layout
			// and serve only to pick the swipe menu.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// Row 7 gets type 1, since 7 % 3 = 1.
			return position % 3;
		}

		@Override
		public int getCount() {
			return favourites.size();
		}

		@Override
		public Item getItem(int position) {
			return favourites.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position, not a database key, serves as the ID.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// New rows are inflated and get a holder, which the ViewHolder constructor stores as
			// the view's tag; recycled rows take their holder back from that tag.
			if (convertView == null) {

				view = View.inflate(getApplicationContext(), R.layout.category_list, null);
				holder = new ViewHolder(view);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			Item item = getItem(position);

			// Every row hides the icon and left title and uses only the centred title.
			holder.iv_icon.setVisibility(View.INVISIBLE);
			holder.tv_title.setVisibility(View.GONE);

			holder.tv_title_centerized.setVisibility(View.VISIBLE);
			holder.tv_title_centerized.setText(item.getTitle());

			String url = item.getPosterFile();
			// The drawable check below runs right after this call, so the row is tinted if the
			// view holds a drawable at that moment, and otherwise gets a plain background colour.
			imageLoader.displayImage(getApplicationContext(), url, holder.adCropped);

			// Colours repeat every 8 rows, independently of the 3 view types: row 10 gives 10 % 8
			// = 2 and uses #704C8F.
			int positionColor = position % 8;

			switch (positionColor) {
			case 0:

				// MULTIPLY darkens the poster toward the colour instead of covering it.
				PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.parseColor("#AA3939"), PorterDuff.Mode.MULTIPLY);

				if (holder.adCropped.getDrawable() != null) {
					holder.adCropped.setColorFilter(filter);
					holder.adCropped.setVisibility(View.VISIBLE);
				} else {
					// With no drawable, the image is hidden and the row background shows the same
					// colour instead.
					holder.background.setBackgroundColor(Color.parseColor("#AA3939"));
					holder.adCropped.setVisibility(View.GONE);
				}

				break;
			case 1:

				PorterDuffColorFilter filter1 = new PorterDuffColorFilter(Color.parseColor("#3C4088"), PorterDuff.Mode.MULTIPLY);

				if (holder.adCropped.getDrawable() != null) {
					holder.adCropped.setColorFilter(filter1);
					holder.adCropped.setVisibility(View.VISIBLE);
				} else {
					holder.background.setBackgroundColor(Color.parseColor("#3C4088"));
					holder.adCropped.setVisibility(View.GONE);
				}

				break;
			case 2:

				PorterDuffColorFilter filter2 = new PorterDuffColorFilter(Color.parseColor("#704C8F"), PorterDuff.Mode.MULTIPLY);

				if (holder.adCropped.getDrawable() != null) {
					holder.adCropped.setColorFilter(filter2);
					holder.adCropped.setVisibility(View.VISIBLE);
				} else {
					holder.background.setBackgroundColor(Color.parseColor("#704C8F"));
					holder.adCropped.setVisibility(View.GONE);
				}

				break;
			case 3:

				PorterDuffColorFilter filter3 = new PorterDuffColorFilter(Color.parseColor("#C46844"), PorterDuff.Mode.MULTIPLY);

				if (holder.adCropped.getDrawable() != null) {
					holder.adCropped.setColorFilter(filter3);
					holder.adCropped.setVisibility(View.VISIBLE);
				} else {
					holder.background.setBackgroundColor(Color.parseColor("#C46844"));
					holder.adCropped.setVisibility(View.GONE);
				}

				break;
			case 4:

				PorterDuffColorFilter filter4 = new PorterDuffColorFilter(Color.parseColor("#266145"), PorterDuff.Mode.MULTIPLY);

				if (holder.adCropped.getDrawable() != null) {
					holder.adCropped.setColorFilter(filter4);
					holder.adCropped.setVisibility(View.VISIBLE);
				} else {
					holder.background.setBackgroundColor(Color.parseColor("#266145"));
					holder.adCropped.setVisibility(View.GONE);
				}

				break;
			case 5:

				PorterDuffColorFilter filter5 = new PorterDuffColorFilter(Color.parseColor("#29753D"), PorterDuff.Mode.MULTIPLY);

				if (holder.adCropped.getDrawable() != null) {
					holder.adCropped.setColorFilter(filter5);
					holder.adCropped.setVisibility(View.VISIBLE);
				} else {
					holder.background.setBackgroundColor(Color.parseColor("#29753D"));
					holder.adCropped.setVisibility(View.GONE);
				}

				break;
			case 6:

				PorterDuffColorFilter filter6 = new PorterDuffColorFilter(Color.parseColor("#F2BF01"), PorterDuff.Mode.MULTIPLY);

				if (holder.adCropped.getDrawable() != null) {
					holder.adCropped.setColorFilter(filter6);
					holder.adCropped.setVisibility(View.VISIBLE);
				} else {
					holder.background.setBackgroundColor(Color.parseColor("#F2BF01"));
					holder.adCropped.setVisibility(View.GONE);
				}

				break;
			case 7:

				PorterDuffColorFilter filter7 = new PorterDuffColorFilter(Color.parseColor("#AF0018"), PorterDuff.Mode.MULTIPLY);

				if (holder.adCropped.getDrawable() != null) {
					holder.adCropped.setColorFilter(filter7);
					holder.adCropped.setVisibility(View.VISIBLE);
				} else {
					holder.background.setBackgroundColor(Color.parseColor("#AF0018"));
					holder.adCropped.setVisibility(View.GONE);
				}

				break;

			// Not reached, since a non-negative position % 8 always falls in 0 to 7.
			default:
				break;

			}
			return view;
		}

		/**
		 * Caches the row's child views so recycled rows skip repeated lookups.
		 */
		class ViewHolder {
			// 图标
			ImageView iv_icon;
			// 标题
			TextView tv_title;
			/**
			 * The only title shown; getView hides tv_title.
			 */
			TextView tv_title_centerized;

			ImageView adCropped;
			RelativeLayout background;

			public ViewHolder(View view) {

				iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
				tv_title = (TextView) view.findViewById(R.id.tv_name);
				adCropped = (ImageView) view.findViewById(R.id.croppedAdView);
				background = (RelativeLayout) view.findViewById(R.id.category_background);
				tv_title_centerized = (TextView) view.findViewById(R.id.tv_name_centerized);
				view.setTag(this);
			}

		}
	}

	/**
	 * Converts density-independent pixels to pixels, truncated: 90dp at density 2.0 gives 180.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
}
