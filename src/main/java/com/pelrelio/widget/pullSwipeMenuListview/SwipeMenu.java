package com.pelrelio.widget.pullSwipeMenuListview;

/**
 * The menu of a swiped row, as passed to SwipeMenuItemClickListener. No caller adds menu items,
 * so the list never opens one.
 */
public class SwipeMenu {
}
