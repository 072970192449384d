package com.norsalix.showcase;

import com.norsalix.sqlite.models.Item;

import java.util.Comparator;

/**
 * Orders items by brand name, ignoring case. Brand names that don't start with a letter A-Z come
 * after all the others.
 */
public class StringComparator implements Comparator<Item> {

	@Override
	public int compare(Item o1, Item o2) {
		boolean letter1 = o1.getBrandName().matches("[A-Za-z].*");
		boolean letter2 = o2.getBrandName().matches("[A-Za-z].*");
		if (letter1 != letter2) {
			return letter1 ? -1 : 1;
		}
		return o1.getBrandName().compareToIgnoreCase(o2.getBrandName());
	}
}
