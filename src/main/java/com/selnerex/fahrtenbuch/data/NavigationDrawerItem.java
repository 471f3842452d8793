package com.selnerex.fahrtenbuch.data;

/**
 * One entry of the navigation drawer: a string resource id for its title and a drawable resource
 * id for its icon.
 */
public class NavigationDrawerItem {
    private int title;
    private int img;

    public NavigationDrawerItem(int title, int img) {
        this.title = title;
        this.img = img;
    }

    public int getTitle() {
        return title;
    }

    public int getImg() {
        return img;
    }
}
