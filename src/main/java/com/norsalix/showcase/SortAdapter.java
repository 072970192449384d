package com.norsalix.showcase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norsalix.sqlite.models.Item;

import java.util.List;

/**
 * Shows the items of the search list, brand name over title, and finds the first entry of a side
 * bar section: the brand's first letter in upper case, or "#" for a brand that doesn't start with
 * a letter A-Z.
 */
public class SortAdapter extends BaseAdapter {

	private List<Item> list;
	private Context mContext;

	public SortAdapter(Context mContext, List<Item> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/**
	 * Shows the given list from now on (the adapter keeps the list itself, not a copy).
	 */
	public void updateListView(List<Item> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Item item = list.get(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(item.getBrandName());
		((TextView) view.findViewById(android.R.id.text2)).setText(item.getTitle());
		return view;
	}

	/**
	 * The position of the first entry in the given section, or -1 when no entry is in it.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < list.size(); i++) {
			String brandName = list.get(i).getBrandName();
			char first = brandName.matches("[A-Za-z].*") ? Character.toUpperCase(brandName.charAt(0)) : '#';
			if (first == section) {
				return i;
			}
		}
		return -1;
	}
}
