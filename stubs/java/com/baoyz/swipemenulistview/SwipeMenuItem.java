/*
 * Replacement for the SwipeMenuListView library (served on no registry here): one item of a
 * swipe menu with its background, width and icon.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class SwipeMenuItem {
    private final Context context;
    private Drawable background;
    private int width;
    private int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    ImageView createView() {
        ImageView view = new ImageView(context);
        view.setBackground(background);
        if (icon != 0) {
            view.setImageResource(icon);
        }
        view.setScaleType(ImageView.ScaleType.CENTER);
        return view;
    }

    int getWidth() {
        return width;
    }
}
