/*
 * Backs an Android list with socket addresses, showing each entry's IP address as text in the
 * platform's single-line item layout; setData replaces the contents and getView binds one row.
 */
package com.application.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.util.List;

public class AddressListAdapter extends ArrayAdapter<InetSocketAddress> {

    private final LayoutInflater mInflater;

    public AddressListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears before adding, so each call replaces the whole list; a null list leaves the adapter
     * empty.
     */
    public void setData(List<InetSocketAddress> inetSocketAddresses) {
        clear();
        if (inetSocketAddresses != null) {
            addAll(inetSocketAddresses);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        InetSocketAddress item = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getAddress().getHostAddress());

        return convertView;
    }
}
