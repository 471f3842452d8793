/*
 * Replacement for the SwipeMenuListView library (served on no registry here): fills the swipe
 * menu of one row.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
