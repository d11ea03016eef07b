/* Stand-in for baoyz's SwipeMenuCreator: fills the swipe menu of each row (called once per row view made). */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
