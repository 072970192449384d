// Stands in for the SwipeMenuListView library (com.baoyz.swipemenulistview): fills the menu a
// row reveals when swiped, once per row, by the row's view type.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
