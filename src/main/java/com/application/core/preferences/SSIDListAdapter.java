/*
 * Shows a list of SSID objects as rows with the network name, a marker for the network in use, and
 * a checkbox. Ticking a checkbox flips the checked flag on the SSID object itself, so whoever owns
 * the list reads the selection directly from those objects.
 */
package com.application.core.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.application.core.R;
import com.application.core.objects.SSID;

import java.util.List;

class SSIDListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The list is held by reference and not copied, so changes to the checked flags are visible to
     * the caller that supplied it.
     */
    private List<SSID> mListSSID;

    SSIDListAdapter(Context c, List<SSID> list) {
        mContext = c;
        mListSSID = list;
    }

    public void setItems(List<SSID> ssidList) {
        mListSSID = ssidList;
        // Replaces the whole list and redraws the rows from the new items.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListSSID.size();
    }

    @Override
    public SSID getItem(int position) {
        return mListSSID.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A new row is inflated only when there is no recycled view; otherwise the recycled
            // row is filled in again below.
            view = LayoutInflater.from(mContext).inflate(R.layout.singlerow_ssid_new, viewGroup, false);
        }

        TextView homeText = (TextView) view.findViewById(R.id.home_network);
        homeText.setText(getItem(position).getName());

        TextView connectionText = (TextView) view.findViewById(R.id.connected_network);
        // INVISIBLE, not GONE, keeps the marker's space so rows line up whether or not they are
        // current.
        connectionText.setVisibility(getItem(position).isCurrent() ? View.VISIBLE : View.INVISIBLE);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.chkselect);
        checkBox.setChecked(getItem(position).isChecked());
        // A new listener is set on every bind, so a recycled row toggles the item at its current
        // position and not the one it showed before.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the model flag changes; the CheckBox has already changed its own visual
                // state on the click.
                getItem(position).setChecked(!getItem(position).isChecked());
            }
        });

        return view;
    }
}
