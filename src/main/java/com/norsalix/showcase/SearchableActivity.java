/*
 * Shows a searchable, alphabetically sorted list of items from a local database, with a letter
 * side bar for jumping and a text box that filters by brand name. onCreate builds the views and
 * adapter first, then opens the database, whose version comes from shared preferences, and
 * getAllItems fills the adapter. Tapping an item shows a loading dialog and passes that item's SID
 * to the AdControl, whose listener dismisses the dialog and shows the ad once it has loaded.
 */
package com.norsalix.showcase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norsalix.sqlite.helper.DatabaseHelper;
import com.norsalix.sqlite.models.Item;
import com.elmefen.AdControl;
import com.elmefen.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchableActivity extends Activity {
	
	private ListView sortListView;
	private ClearEditText mClearEditText;
	private Button doneButton;
	private LoadingDialog loadingDialog;

	private StringComparator stringComparator;

	private SideBar sideBar;
	private SortAdapter adapter;
	private TextView dialog;
	
	private AdControl adControl;

	DatabaseHelper myDbHelper;
	
	/**
	 * Master list that the filter works from; getAllItems replaces it wholesale, and an empty
	 * filter hands this same list to the adapter.
	 */
	private ArrayList<Item> items = new ArrayList<Item>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_searchable);

		initViews();
		
		setTitleColor(this.getApplicationContext().getResources().getColor(R.color.black));

		SharedPreferences prefs = getSharedPreferences("com.norsalix.showcase", Context.MODE_PRIVATE);
		myDbHelper = new DatabaseHelper(this.getApplicationContext(),
				prefs.getInt("version", 1));

		// Errors from creating or opening the database are only logged, so getAllItems still runs
		// afterwards.
		try {
			myDbHelper.createDataBase();
		} catch (Exception e) {
			Config.LogDebug("database", "error: " + e);
		}

		try {
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			Config.LogDebug("database", "error: " + sqle);
		}
		
		getAllItems();
	}
	
	/**
	 * Replaces the master list with the database contents, logs each brand name, sorts the list
	 * with stringComparator and pushes it to the adapter. initViews must run first because both
	 * the comparator and the adapter are created there.
	 */
	public void getAllItems() {
		items = myDbHelper.getAllItems();

		for(Item item: items){
			Config.LogDebug("database", "Items List contains: "+item.getBrandName());
		}
		
		// sort data
		Collections.sort(items, stringComparator);
		adapter.updateListView(items);
	}

	private void initViews() {
		stringComparator = new StringComparator();

		loadingDialog = new LoadingDialog(this);

		doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch: DOWN dims the button, and UP restores full
				// opacity and closes the screen. Other actions return false.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					doneButton.setAlpha(0.4f);
					return true;
				case MotionEvent.ACTION_UP:
					doneButton.setAlpha(1.0f);
					finish();
					return true;
				}
				return false;
			}
		});
		
		adControl = (AdControl) findViewById(R.id.AdControlSearchableLayout);
		adControl.setOnPMAdListener(new AdControl.OnPMAdListener() {
			@Override
			public void onFeedCompleted() {
				adControl.log("SearchableActivity", "onFeedCompleted");
			}
			@Override
			public void onFailedToLoad(Exception e) {
				adControl.log("SearchableActivity", "onFailedToLoad: " + e.getMessage());
				// The dialog is dismissed on both load and failure, with any dismiss error
				// swallowed, so it does not stay up after an item tap.
				try {
					loadingDialog.dismiss();
				} catch (Exception ex) {
				}
			}
			@Override
			public void onBrowserClosed() {
				adControl.log("SearchableActivity", "OnBrowserClose");
			}
			@Override
			public void onAdLoadCompleted() {
				adControl.log("SearchableActivity", "OnAdCompleted");

				try {
					loadingDialog.dismiss();
				} catch (Exception e) {
				}

				adControl.showAd();
			}
		});

		sideBar = (SideBar) findViewById(R.id.sidebar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// A result of -1 leaves the list where it is.
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// The dialog is shown before setSID so the ad listener has something to dismiss.
				// The item is read from the activity's adapter field, not from the callback
				// parameter that shadows its name.
				loadingDialog.show();
				adControl.setSID(((Item)SearchableActivity.this.adapter.getItem(position)).getSid());
			}
		});

		Collections.sort(items, stringComparator);// 根据a-z进行排序源数据
		adapter = new SortAdapter(this, items);
		sortListView.setAdapter(adapter);

		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);

		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void filterData(String filterStr) {
		// For example, the filter "Ab" keeps an item named "Cabin", because the brand name and the
		// filter are both lowercased and any substring match counts. An empty filter reuses the
		// master list itself, so the sort below reorders that list in place.
		List<Item> filterDateList = new ArrayList<Item>();

		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = items;
		} else {
			filterDateList.clear();
			for (Item item : items) {
				String name = item.getBrandName().toLowerCase();
				if (name.indexOf(filterStr.toLowerCase()) != -1
						|| name.startsWith(filterStr.toLowerCase())) {
					filterDateList.add(item);
				}
			}
		}
		// 根据a-z进行排序
		Collections.sort(filterDateList, stringComparator);
		adapter.updateListView(filterDateList);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate once the activity is destroyed.
		myDbHelper.close();
	}
}
