// Stand-in for baoyz's SwipeMenuCreator (SwipeMenuListView library): fills the menu of a row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
