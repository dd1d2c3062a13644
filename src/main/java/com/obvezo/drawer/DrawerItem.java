package com.obvezo.drawer;

/**
 * A row of the navigation drawer.
 */
public class DrawerItem {
    private final String title;

    public DrawerItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
