/*
 * Shows a screen with two grids, one of categories and one of ad formats, read from a local SQLite
 * database, plus a swipeable list of the items in whichever tile was tapped. The two toggle
 * buttons switch between the grids, and tapping a tile replaces itemsInSelectedCategoryOrAdFormat
 * with rows from the database, then shows the list in place of the grids. Tapping an item shows
 * the loading dialog and hands the item's SID to the ad control, whose listener dismisses the
 * dialog and shows the ad. Swiping an item offers a favourite action. Back returns from the list
 * to the grid whose button is styled as selected. All three adapters read the activity's list
 * fields directly, so a handler must replace a list before calling notifyDataSetChanged.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.norsalix.sqlite.helper.DatabaseHelper;
import com.norsalix.sqlite.models.Category;
import com.norsalix.sqlite.models.Format;
import com.norsalix.sqlite.models.Item;
import com.elmefen.AdControl;
import com.elmefen.AdControl.OnPMAdListener;
import com.elmefen.Config;

import java.util.ArrayList;

public class CategoryActivity extends Activity {

	/**
	 * Created and opened in onCreate before any list is filled, and closed in onDestroy. The click
	 * handlers, the swipe action and the ad format adapter's getView all query through this one
	 * helper.
	 */
	DatabaseHelper myDbHelper;
	
	// Categories List
	private ArrayList<Category> categories = new ArrayList<Category>();
	
	// Items List
	private ArrayList<Item> itemsInSelectedCategoryOrAdFormat = new ArrayList<Item>();
	
	// Ad Formats List
	private ArrayList<Format> adformats = new ArrayList<Format>();
		
	/**
	 * The container that the layout animations run on when the category and ad format buttons swap
	 * grids.
	 */
	private ViewGroup mContainer;
	private AdControl adControl;
	private Button categoryButton, adFormatButton;
	private GridView gridViewCategories, gridViewAdFormats;
	private SwipeMenuListView listViewItemsInCategory;
	private CategoryAppAdapter mCategoryAdapter;
	private ItemAppAdapter mItemAdapter;
	private AdFormatAppAdapter mAdFormatAdapter;
	private ImageLoader imageLoader;
	private RelativeLayout layoutToAnimate;
	/**
	 * Shown when a list item is tapped, and dismissed by the ad listener when the ad finishes
	 * loading or fails to load.
	 */
	private LoadingDialog loadingDialog;
	private ImageView star,heart,preview,category,info, openSearchableLayout;
	/**
	 * Reloaded on every button tap from a different animation resource, so it holds whichever
	 * slide ran last.
	 */
	private LayoutAnimationController slideAnim;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Must come before setContentView. The framework rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_category);
		setTitleColor(getApplicationContext().getResources().getColor(R.color.black));
		
		// Search
		openSearchableLayout = (ImageView) findViewById(R.id.searchLayout);
		
	    // Returning true on ACTION_DOWN is what lets this view receive the matching ACTION_UP. The
	    // press dims the icon to 0.4 alpha, and the release restores it and opens the search
	    // screen. Any other action returns false.
	    openSearchableLayout.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					openSearchableLayout.setAlpha(0.4f);
					return true;

				case MotionEvent.ACTION_UP:
					openSearchableLayout.setAlpha(1.0f);
		            startActivity(
		            	    new Intent(CategoryActivity.this, SearchableActivity.class)
		            	        .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
		            // A zero enter and exit animation makes the search screen appear without a
		            // transition.
		            overridePendingTransition(0, 0);
		            return true;
		        default:
		            return false;
				}
			}
		});
		
		// Main Linear Layout Container to animate
		mContainer = (ViewGroup) findViewById(R.id.LinearLayoutScrollviewCat);
		// Keeps the drawing cache used by layout animations, so the slide animations started on
		// this container below can reuse it.
		mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		
		// Category Button
		categoryButton = (Button) findViewById(R.id.buttonCategory);
		// Ad Format Button
		adFormatButton = (Button) findViewById(R.id.buttonAdformat);
		
		// Set Category Badge, text and set Listener
		categoryButton.setBackgroundResource(R.drawable.catdefault_selected);
		categoryButton.setTextColor(getResources().getColor(R.color.black));
		// Restyles both buttons, hides the item list and refreshes every adapter before switching
		// to the category grid. The slide animation runs only when the grid was not already
		// visible, so tapping the active tab again does not replay it.
		categoryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				categoryButton.setBackgroundResource(R.drawable.catdefault_selected);
				categoryButton.setTextColor(getResources().getColor(R.color.black));
				adFormatButton.setBackgroundResource(R.drawable.catdefault_unselected);
				adFormatButton.setTextColor(getResources().getColor(R.color.white));
				if (listViewItemsInCategory.getVisibility()==View.VISIBLE){
					listViewItemsInCategory.setVisibility(View.GONE);
				}
				mCategoryAdapter.notifyDataSetChanged();
				mItemAdapter.notifyDataSetChanged();
				mAdFormatAdapter.notifyDataSetChanged();
				// The ad format grid is hidden before the category grid is shown, so only one grid
				// is visible once the click is handled.
				gridViewAdFormats.setVisibility(View.GONE);
				if (gridViewCategories.getVisibility()==View.VISIBLE){
					
				}else {
					// Animations
			        	slideAnim = AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.layout_top_to_bottom_slide);
			    
			        mContainer.setLayoutAnimation(slideAnim);
					mContainer.startLayoutAnimation();
				}
				gridViewCategories.setVisibility(View.VISIBLE);
			}
		});
		

		// Set Ad Format Button and Listener
		adFormatButton.setOnClickListener(new OnClickListener() {
			// Mirrors the category button with the styles swapped. Because the ad format button
			// ends with black text, onBackPressed returns to the ad format grid.
			public void onClick(View v) {
				adFormatButton.setBackgroundResource(R.drawable.catdefault_selected);
				adFormatButton.setTextColor(getResources().getColor(R.color.black));
				categoryButton.setBackgroundResource(R.drawable.catdefault_unselected);
				categoryButton.setTextColor(getResources().getColor(R.color.white));
				if (listViewItemsInCategory.getVisibility()==View.VISIBLE){
					listViewItemsInCategory.setVisibility(View.GONE);
				}
				mCategoryAdapter.notifyDataSetChanged();
				mItemAdapter.notifyDataSetChanged();
				mAdFormatAdapter.notifyDataSetChanged();
				if (gridViewAdFormats.getVisibility()==View.VISIBLE){
					
				}else {
					// Animations
			        	slideAnim = AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.layout_left_out_slide);
			    
			        mContainer.setLayoutAnimation(slideAnim);
					mContainer.startLayoutAnimation();
				}
				gridViewAdFormats.setVisibility(View.VISIBLE);
				gridViewCategories.setVisibility(View.GONE);
			}
		});
		
		
		imageLoader = new ImageLoader(getApplicationContext());
		loadingDialog = new LoadingDialog(this);
		
		// Initialize Advertising Control
		adControl = (AdControl) findViewById(R.id.AdControlCat);
		// Pairs with the item click handler, which shows loadingDialog and sets the SID. Both
		// onFailedToLoad and onAdLoadCompleted dismiss the dialog, so it closes on either outcome.
		// showAd is called only after a completed load.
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
				adControl.showAd();
			}
		});


		// Preferences and database
		SharedPreferences preferences = this.getSharedPreferences("com.norsalix.showcase", Context.MODE_PRIVATE);
		// Reads the database version from private preferences. When the key has never been written
		// it falls back to 1, and the helper is built with that version.
		int version = preferences.getInt("version", 1);
		myDbHelper=new DatabaseHelper(this.getApplicationContext(), version);
		
		//----------CREATE DATABASE--------//
		try { 
			// Errors from creating the database are logged and swallowed, and the open below is
			// still attempted.
			myDbHelper.createDataBase(); 
		}catch (Exception ioe) { 
			Config.LogDebug("database", "error: " +ioe); 
		}
		//----------OPEN DATABASE--------//
		try { 
			// Only SQLException is caught here; any other exception thrown by the open leaves
			// onCreate.
			myDbHelper.openDataBase();
		}catch(SQLException sqle){ 
			Config.LogDebug("database", "error: " +sqle);
		}
		
		// Initialize Categories and Ad Formats
		initCategoryItems();
		initAdFormatItems();
		
		// Initialize Bottom Navigation
		category = (ImageView) findViewById(R.id.menuCat);
		star = (ImageView) findViewById(R.id.starCat);
		heart = (ImageView) findViewById(R.id.heartCat);
		preview = (ImageView) findViewById(R.id.previewCat);
		info = (ImageView) findViewById(R.id.infoCat);

        
		// Category Click
		category.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	
	        }
		});
        
		// Star Click
	    star.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            // Starts the target screen and finishes this one, so this screen is not left on
	            // the back stack. FLAG_ACTIVITY_NO_ANIMATION, together with
	            // overridePendingTransition(0, 0) after finish, switches screens without a
	            // transition.
	            startActivity(new Intent(CategoryActivity.this, MainApp.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	            finish();
	            overridePendingTransition(0, 0);
	        }
		});
	    
		// Heart Click
	    heart.setOnClickListener(new View.OnClickListener() {
	        int button01pos=0;
	 
	        public void onClick(View v) {
	            // Same pattern as the star icon: open the target screen, finish this one and
	            // suppress the transition.
	            startActivity(new Intent(CategoryActivity.this, FavouritesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	            finish();
	            overridePendingTransition(0, 0);
	        }
		});
	    
		// Preview Click
	    preview.setOnClickListener(new View.OnClickListener() {
	        int button01pos=0;
	 
	        public void onClick(View v) {
	        	// Same pattern: open the target screen, finish this one and suppress the
	        	// transition.
	        	startActivity(new Intent(CategoryActivity.this, PreviewAdsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	            finish();
	            overridePendingTransition(0, 0);
	        }
		});
	    
		// Info Click
	    info.setOnClickListener(new View.OnClickListener() {
	        int button01pos=0;
	 
	        public void onClick(View v) {
	        	// Same pattern: open the target screen, finish this one and suppress the
	        	// transition.
	        	startActivity(new Intent(CategoryActivity.this, InfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	            finish();
	            overridePendingTransition(0, 0);
	        }
		});
		
		// ListView and Grid View
		gridViewCategories = (GridView) findViewById(R.id.GridViewCategories);
		// Each grid and the list gets its own adapter instance. The click handlers and
		// onBackPressed call notifyDataSetChanged on the fields assigned here, so these must be
		// set before any click can arrive.
		mCategoryAdapter = new CategoryAppAdapter();
		gridViewCategories.setAdapter(mCategoryAdapter);		
		
		listViewItemsInCategory =  (SwipeMenuListView) findViewById(R.id.listView2);
		mItemAdapter = new ItemAppAdapter();
		listViewItemsInCategory.setAdapter(mItemAdapter);
		
		gridViewAdFormats = (GridView) findViewById(R.id.GridViewAdFormats);
		mAdFormatAdapter = new AdFormatAppAdapter();
		gridViewAdFormats.setAdapter(mAdFormatAdapter);
		
        // SwipeMenuListView asks for one menu per view type. ItemAppAdapter reports types 0, 1 and
        // 2 (position % 3), and every one gets the same single favourite item. For example, row 7
        // has type 1 and still gets the favourite menu.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

	        @Override
	        public void create(SwipeMenu menu) {
	            switch (menu.getViewType()) {               
                case 0:
                case 1:
                case 2:
                	createMenu1(menu);
                	break;
	            }
	        }

	        private void createMenu1(SwipeMenu menu) {
	            SwipeMenuItem favouriteItem = new SwipeMenuItem(getApplicationContext());
	            // The favourite item is drawn on a solid colour background. Its width is 90 dp
	            // converted to pixels, which is 180 px at a display density of 2.0.
	            favouriteItem.setBackground(new ColorDrawable(Color.rgb(0xE5, 0x18,
	                    0x5E)));
	            favouriteItem.setWidth(dp2px(90));
	            favouriteItem.setIcon(R.drawable.ic_action_favorite);
	            // The favourite item is the only one added, so it is index 0 in onMenuItemClick.
	            menu.addMenuItem(favouriteItem);
	        }
	    };
		
	    listViewItemsInCategory.setMenuCreator(creator);
	    
		// The position indexes categories directly, because CategoryAppAdapter.getItem reads the
		// same list. If the query throws, the error is only logged, and the list is shown with
		// whatever items it held before.
		gridViewCategories.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Category clickedCategory = categories.get(position);
				try {
					itemsInSelectedCategoryOrAdFormat = myDbHelper.getItemsFromCategoryID(clickedCategory.getId());
				}catch (Exception e) {
					Log.d("database", "error: "+e);
				}
				mItemAdapter.notifyDataSetChanged();
				gridViewCategories.setVisibility(View.GONE);
				// The layout animation is started before the list becomes visible, so its rows
				// animate in as it appears.
				listViewItemsInCategory.startLayoutAnimation();
				listViewItemsInCategory.setVisibility(View.VISIBLE);
						
			}
		});
		
		listViewItemsInCategory.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Shows the loading dialog first. Setting the SID then starts the ad load, and the
				// ad listener dismisses the dialog when the load completes or fails.
				Item clickedItem = itemsInSelectedCategoryOrAdFormat.get(position);
				loadingDialog.show();
				adControl.setSID(clickedItem.getSid());
			}
		});
		
        // set SwipeListener
        listViewItemsInCategory.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

	        @Override
	        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
	       
	            // Index 0 is the favourite item, the only entry the menu creator adds. The swiped
	            // item is wrapped in a one-element list because addToFavourites takes a list. The
	            // toast is shown before the database call runs.
	            switch (index) {
	           
	            case 0:
	            
	            	Item swipedItem = itemsInSelectedCategoryOrAdFormat.get(position);
	            	Toast.makeText(getApplicationContext(), "Added to favourites", Toast.LENGTH_SHORT).show();
	            	ArrayList<Item> newFavourites = new ArrayList<Item>(); newFavourites.add(swipedItem); 
	            	myDbHelper.addToFavourites(newFavourites);
	            	break;
	            }
	            // In SwipeMenuListView, returning false tells the list to close the swipe menu
	            // after the click.
	            return false;
	        }
        });
        
        // Ad Format Click
		gridViewAdFormats.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Format clickedFormat = adformats.get(position);
				try {
					itemsInSelectedCategoryOrAdFormat = myDbHelper.getItemsFromAdFormatID(clickedFormat.getId());
				}catch (Exception e) {
					Log.d("database", "error: "+e);
				}
				mItemAdapter.notifyDataSetChanged();
				gridViewCategories.setVisibility(View.GONE);
				listViewItemsInCategory.startLayoutAnimation();
				listViewItemsInCategory.setVisibility(View.VISIBLE);
				
				gridViewAdFormats.setVisibility(View.GONE);
				
			}
		});
		
	}
	
	// populate Category ArrayList
	private void initCategoryItems(){
		
		// Replaces the list reference with the helper's result; the loop only logs each title.
		categories = myDbHelper.getCategories();
		
		for (Category c : categories) {
		    Config.LogDebug("database", "Categories List contains: " + c.getTitle());
		}   
	}
	
	// populate Ad Formats ArrayList
	private void initAdFormatItems(){
		
		// Replaces the ad format list with the helper's result; the loop only logs each title.
		adformats = myDbHelper.getAllAdFormats();

		for (Format c : adformats) {
		    Config.LogDebug("database", "Formats List contains: " + c.getTitle());
		}   
	}
	
	/**
	 * If the item list is showing, Back returns to a grid instead of leaving the screen. Only when
	 * no list is visible does it finish the activity.
	 */
	@Override
	public void onBackPressed() {		
		if (listViewItemsInCategory.getVisibility()==View.VISIBLE){
			try {
				mCategoryAdapter.notifyDataSetChanged();
				mItemAdapter.notifyDataSetChanged();
				mAdFormatAdapter.notifyDataSetChanged();
				
				// Decides which grid to restore from the ad format button's text colour. The tab
				// handlers set it to black only when that tab is selected. For example, after
				// tapping the ad format tab, choosing a format and pressing Back, the ad format
				// grid reappears. Any exception in this block is ignored.
				if (adFormatButton.getTextColors().getDefaultColor()==getResources().getColor(R.color.black)){
					gridViewAdFormats.startLayoutAnimation();
					gridViewAdFormats.setVisibility(View.VISIBLE);
					gridViewCategories.setVisibility(View.GONE);
				}else {
					gridViewAdFormats.setVisibility(View.GONE);
					gridViewCategories.startLayoutAnimation();
					gridViewCategories.setVisibility(View.VISIBLE);
				}
					
				listViewItemsInCategory.setVisibility(View.GONE);
			}catch(Exception e) { }
		}else {
			finish();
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
		// Closes the helper opened in onCreate, after the superclass teardown.
		myDbHelper.close();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);     
	}	
	
	// Add Item Adapter
	class ItemAppAdapter extends BaseAdapter {
		
        @Override
        public int getCount() {
        	return itemsInSelectedCategoryOrAdFormat.size();
        }
 
        @Override
        public Item getItem(int position) {
        	return itemsInSelectedCategoryOrAdFormat.get(position);
        }
 
        @Override
        public long getItemId(int position) {
            // The ID is the position itself, so it carries no database identity. The handlers use
            // position to index the list.
            return position;
        }
 
        @Override
        public int getViewTypeCount() {
            // Three view types are reported so that SwipeMenuListView builds a menu per type. The
            // type is position % 3, so row 5 is type 2 and row 6 is type 0.
            return 3;
        }
 
        @Override
        public int getItemViewType(int position) {
            return position % 3;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Inflates only when there is no view to recycle. The ViewHolder constructor stores
        	// itself as the view's tag, which is why its result is not kept here.
        	if (convertView == null) {
        		convertView = View.inflate(getApplicationContext(), R.layout.category_list, null);
        		new ViewHolder(convertView);
        	}
        	ViewHolder holder = (ViewHolder) convertView.getTag();
        	Item item = getItem(position);
        	
        	// INVISIBLE keeps the icon's space, but it is not drawn in item rows.
        	holder.iv_icon.setVisibility(View.INVISIBLE);
        	// Item rows hide the left-aligned title and show the centred one with the item's
        	// title.
        	holder.tv_title.setVisibility(View.GONE);
        	holder.tv_title_centerized.setVisibility(View.VISIBLE);
        	holder.tv_title_centerized.setText(item.getTitle());
        	
			
			// Asks the image loader to put the item's poster into adCropped. The colour switch
			// below checks whether adCropped holds a drawable after this call returns.
			imageLoader.displayImage(getApplicationContext(), item.getPosterFile(), holder.adCropped);
        	
			// Picks one of eight colours from position % 8; for example, position 10 gives case 2.
			// When adCropped has a drawable, the colour is applied as a MULTIPLY tint over the
			// poster. Otherwise the colour fills the row background and the image is removed from
			// the layout with GONE.
			switch (position % 8) {
            case 0:
            	
            	PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.parseColor("#AA3939"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#AA3939"));
            		holder.adCropped.setVisibility(ImageView.GONE);
            	}
            	
            	break;
            case 1:

            	colorFilter = new PorterDuffColorFilter(Color.parseColor("#3C4088"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#3C4088"));
            		holder.adCropped.setVisibility(ImageView.GONE);
            	}
            	
                break;
            case 2:
            	
            	colorFilter = new PorterDuffColorFilter(Color.parseColor("#704C8F"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#704C8F"));
            		holder.adCropped.setVisibility(ImageView.GONE);
            	}
                break;
            case 3:

            	colorFilter = new PorterDuffColorFilter(Color.parseColor("#C46844"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#C46844"));
            		holder.adCropped.setVisibility(ImageView.GONE);
            	}
            	
                break;
            case 4:
            	
            	colorFilter = new PorterDuffColorFilter(Color.parseColor("#266145"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#266145"));
            		holder.adCropped.setVisibility(ImageView.GONE);
            	}
            	
                break;
            case 5:
            	
            	colorFilter = new PorterDuffColorFilter(Color.parseColor("#29753D"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#29753D"));
            		holder.adCropped.setVisibility(ImageView.GONE);
            	}
            	
                break;
            case 6:
            	
            	colorFilter = new PorterDuffColorFilter(Color.parseColor("#F2BF01"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#F2BF01"));
            		holder.adCropped.setVisibility(ImageView.GONE);
            	}
            	
                break;
            case 7:
            	
            	colorFilter = new PorterDuffColorFilter(Color.parseColor("#AF0018"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#AF0018"));
            		holder.adCropped.setVisibility(ImageView.GONE);
            	}
            	
                break;
            
			}
            return convertView;
        }
 
        /**
         * Caches the five view lookups for one inflated row. All three adapters use the same
         * category_list layout, so each holder looks up the same IDs.
         */
        class ViewHolder {
        	ImageView iv_icon, adCropped;
        	TextView tv_title, tv_title_centerized;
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
	
	// Category List Adapter
	class CategoryAppAdapter extends BaseAdapter {
		
        @Override
        public int getCount() {
        	return categories.size();
        }
 
        @Override
        public Category getItem(int position) {
        	return categories.get(position);
        }
 
        @Override
        public long getItemId(int position) {
            return position;
        }
 
        @Override
        public int getViewTypeCount() {
            return 3;
        }
 
        @Override
        public int getItemViewType(int position) {
            return position % 3;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	if (convertView == null) {
        		convertView = View.inflate(getApplicationContext(), R.layout.category_list, null);
        		new ViewHolder(convertView);
        	}
        	ViewHolder holder = (ViewHolder) convertView.getTag();
        	Category item = getItem(position);
        	
        	// Category icon drawable loader
        	if (item.getId()==1) holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.auto));
        	else if (item.getId()==2) holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.bankingfinance));
        	else if (item.getId()==3) holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.cosmetics));
        	else if (item.getId()==4) holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.entertainment));
        	else if (item.getId()==5) holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.fb));
        	else if (item.getId()==6) holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.luxury));
        	else if (item.getId()==7) holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.mobile));
        	else if (item.getId()==8) holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.pharmaceutical));
        	else if (item.getId()==9) holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.retail));
        	else if (item.getId()==10) holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.sports));
        	else if (item.getId()==11) holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.technology));
        	else if (item.getId()==12) holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.travel));
        	else holder.iv_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
        	
        	holder.tv_title.setText(item.getTitle());
        	
			// Colours the tile background by position % 8 from its own eight-colour palette, so
			// the ninth tile (position 8) repeats the first colour. Category tiles are never
			// tinted.
			switch (position % 8) {
            case 0:
            	holder.background.setBackgroundColor(Color.parseColor("#EF4036"));
            	break;
            case 1:
            	holder.background.setBackgroundColor(Color.parseColor("#34A9DA"));
                break;
            case 2:
            	holder.background.setBackgroundColor(Color.parseColor("#B9529E"));
                break;
            case 3:
            	holder.background.setBackgroundColor(Color.parseColor("#69BD45"));
                break;
            case 4:
            	holder.background.setBackgroundColor(Color.parseColor("#76C9B8"));
                break;
            case 5:
            	holder.background.setBackgroundColor(Color.parseColor("#F7941D"));
                break;
            case 6:
            	holder.background.setBackgroundColor(Color.parseColor("#595DA9"));
                break;
            case 7:
            	holder.background.setBackgroundColor(Color.parseColor("#EE3658"));
                break;
            
			}          
			 
			// Category tiles use the left-aligned title and hide the centred one, the reverse of
			// the item and ad format tiles.
			holder.tv_title.setVisibility(View.VISIBLE);
			holder.tv_title_centerized.setVisibility(View.GONE);
			
            return convertView;
        }
 
        class ViewHolder {
        	ImageView iv_icon, adCropped;
        	TextView tv_title, tv_title_centerized;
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

	// Ad Format Adapter. It's very similar to Category Adapter.
	class AdFormatAppAdapter extends BaseAdapter {
		
        @Override
        public int getCount() {
        	return adformats.size();
        }
 
        @Override
        public Format getItem(int position) {
        	return adformats.get(position);
        }
 
        @Override
        public long getItemId(int position) {
            return position;
        }
 
        @Override
        public int getViewTypeCount() {
            return 3;
        }
 
        @Override
        public int getItemViewType(int position) {
            return position % 3;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	if (convertView == null) {
        		convertView = View.inflate(getApplicationContext(), R.layout.category_list, null);
        		new ViewHolder(convertView);
        	}
        	ViewHolder holder = (ViewHolder) convertView.getTag();
        	Format item = getItem(position);
        	
        	// The icon is INVISIBLE, as in the item adapter. Format tiles show only the centred
        	// title.
        	holder.iv_icon.setVisibility(View.INVISIBLE);
        	holder.tv_title.setVisibility(View.GONE);
        	holder.tv_title_centerized.setVisibility(View.VISIBLE);
        	holder.tv_title_centerized.setText(item.getTitle());
        	
			// Queries the database on every getView call for the items of this format, and loads
			// the first item's poster into the tile. A format with no items loads no poster.
			ArrayList<Item> formatItems = myDbHelper.getItemsFromAdFormatID(item.getId());
			if (!formatItems.isEmpty()) {
				imageLoader.displayImage(getApplicationContext(), formatItems.get(0).getPosterFile(), holder.adCropped);
        	}
			// The colour is chosen by position % 8, as in the item adapter. Without a drawable,
			// however, the image is set INVISIBLE rather than GONE, so it keeps its space in the
			// tile layout.
			switch (position % 8) {
            case 0:
            	
            	PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.parseColor("#AA3939"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#AA3939"));
                	holder.adCropped.setVisibility(ImageView.INVISIBLE);
            	}
            	
            	break;
            case 1:

            	colorFilter = new PorterDuffColorFilter(Color.parseColor("#3C4088"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
                	holder.background.setBackgroundColor(Color.parseColor("#3C4088"));
                	holder.adCropped.setVisibility(ImageView.INVISIBLE);
            	}
            	
            	
                break;
            case 2:
            	
            	colorFilter = new PorterDuffColorFilter(Color.parseColor("#704C8F"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#704C8F"));
                	holder.adCropped.setVisibility(ImageView.INVISIBLE);
            	}
            	
            	
                break;
            case 3:
            	
            	colorFilter = new PorterDuffColorFilter(Color.parseColor("#C46844"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#C46844"));
                	holder.adCropped.setVisibility(ImageView.INVISIBLE);
            	}
            	
            	
                break;
            case 4:
            	
            	colorFilter = new PorterDuffColorFilter(Color.parseColor("#266145"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#266145"));
                	holder.adCropped.setVisibility(ImageView.INVISIBLE);
            	}
            	
            	
                break;
            case 5:
            	
            	colorFilter = new PorterDuffColorFilter(Color.parseColor("#29753D"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#29753D"));
                	holder.adCropped.setVisibility(ImageView.INVISIBLE);
            	}
            	
            	
                break;
            case 6:
            	
            	colorFilter = new PorterDuffColorFilter(Color.parseColor("#F2BF01"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#F2BF01"));
                	holder.adCropped.setVisibility(ImageView.INVISIBLE);
            	}
            	
            	
                break;
            case 7:
            	
            	colorFilter = new PorterDuffColorFilter(Color.parseColor("#AF0018"), PorterDuff.Mode.MULTIPLY);
            	if (holder.adCropped.getDrawable() != null)  {
            		holder.adCropped.setColorFilter(colorFilter);           
            		holder.adCropped.setVisibility(ImageView.VISIBLE);
            	} else {
            		holder.background.setBackgroundColor(Color.parseColor("#AF0018"));
                	holder.adCropped.setVisibility(ImageView.INVISIBLE);
            	}
            	
            	
                break;
            
			}

            return convertView;
        }
 
        class ViewHolder {
        	ImageView iv_icon, adCropped;
        	TextView tv_title, tv_title_centerized;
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
     * Converts density-independent pixels to pixels with the current display metrics. The cast
     * drops any fraction, so 90 dp at a density of 1.5 gives exactly 135, and 15 dp at 1.33 gives
     * 19.95, which becomes 19.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
	
}
