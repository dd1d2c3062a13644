/*
 * Fills the drawer's list from DrawerItem objects, using the platform's activated single-line row
 * so the checked row takes the activated look.
 */
package com.obvezo.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the drawer's rows by title; the checked row shows as activated.
 */
public class DrawerListAdapter extends ArrayAdapter<DrawerItem> {

    public DrawerListAdapter(Context context, List<DrawerItem> items) {
        super(context, android.R.layout.simple_list_item_activated_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Replaces ArrayAdapter's default text, the item's toString, with the item's title.
        view.setText(getItem(position).getTitle());
        return view;
    }
}
