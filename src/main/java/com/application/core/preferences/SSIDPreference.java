/*
 * Dialog preference that lists the connected Wi-Fi network, the configured networks and the
 * previously saved SSIDs with checkboxes, plus a field for typing one SSID by hand. Opening the
 * dialog builds mList and passes that same list to SSIDListAdapter, so checkbox clicks change its
 * entries. On confirm, getSSIDs collects the checked entries and the manual text, and the result
 * is saved as a JSON array string. mLastSSIDs holds the last loaded or saved set:
 * onSetInitialValue fills it, and getSavedSSID uses it to decide which rows start checked.
 */
package com.application.core.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.application.core.R;
import com.application.core.objects.SSID;
import com.application.core.objects.SSIDs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class SSIDPreference extends DialogPreference {
    private static final String TAG = SSIDPreference.class.getSimpleName();

    /**
     * Rebuilt each time the dialog view is created and shared with the adapter, so getSSIDs sees
     * the user's toggles.
     */
    private List<SSID> mList;

    /**
     * Stays null until a value is loaded or a dialog is confirmed.
     */
    private SSIDs mLastSSIDs;

    /**
     * Only set in onCreateDialogView, so getSSIDs works only after the dialog view exists.
     */
    private EditText txtmanualssid;

    SSIDPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.ssiddialog, null);
        ListView listView = (ListView) view.findViewById(R.id.lstssid);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        txtmanualssid = (EditText) view.findViewById(R.id.txtmanualssid);
        listView.setAdapter(new SSIDListAdapter(getContext(), getSavedSSID()));
        listView.requestFocus();
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            String value = getSSIDs().getArray().toString();
            // If a listener rejects the value, nothing is saved and mLastSSIDs keeps its earlier
            // set.
            if (callChangeListener(value)) {
                mLastSSIDs = getSSIDs();
                persistString(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is ignored; the default is the connected SSID, or null when not on
        // Wi-Fi.
        return getCurrentSSID();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When nothing is stored, the set already in memory is the fallback, so it is kept.
        String defaultString = mLastSSIDs == null ? null : mLastSSIDs.getArray().toString();
        String value = restorePersistedValue ? getPersistedString(defaultString) : (String) defaultValue;
        // A null value, such as no stored value and no earlier set, leaves mLastSSIDs as it was.
        if (value != null) {
            try {
                mLastSSIDs = new SSIDs(new JSONArray(value));
            } catch (JSONException e) {
                //Not a JSON array: treat the value as a single SSID.
                mLastSSIDs = new SSIDs(new SSID(value));
            }
        }
    }

    private String getCurrentSSID() {
        ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkinfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // Every double quote is removed, so the reported "\"HomeNet\"" becomes HomeNet.
                return wifiInfo.getSSID().replace("\"", "");
            }
        }
        return null;
    }

    private List<SSID> getSavedSSID() {
        // Starts a new list each time, which replaces the one any earlier adapter held.
        mList = new ArrayList<>();
        try {
            ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkinfo.isConnected()) {
                WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    SSID ssid = new SSID(wifiInfo.getSSID().replace("\"", ""));
                    ssid.setCurrent(true);
                    // The connected network starts checked when no set is saved or the saved set
                    // is empty. Otherwise it is checked only if it is in the saved set.
                    if (mLastSSIDs != null && !mLastSSIDs.isEmpty()) {
                        ssid.setChecked(mLastSSIDs.contains(ssid));
                    } else {
                        ssid.setChecked(true);
                    }
                    mList.add(ssid);
                }
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration wifiConfig : list) {
                    SSID ssid = new SSID(wifiConfig.SSID.replace("\"", ""));
                    // List.contains uses SSID.equals, which skips the connected network when it is
                    // also configured.
                    if (!mList.contains(ssid)) {
                        // Unlike the connected network, configured networks start unchecked when
                        // nothing is saved. An empty saved set also leaves them unchecked.
                        if (mLastSSIDs != null) {
                            ssid.setChecked(mLastSSIDs.contains(ssid));
                        } else {
                            ssid.setChecked(false);
                        }
                        mList.add(ssid);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is logged, and the entries added before it are kept; saved SSIDs are
            // still added below.
            Log.e(TAG, ex.toString());
        }
        // Saved networks out of reach or not listed by the system stay listed, checked, so that
        // confirming the dialog keeps them.
        if (mLastSSIDs != null) {
            for (SSID saved : mLastSSIDs) {
                if (!mList.contains(saved)) {
                    // Adds a new copy that is not marked current, so the row shows no marker for
                    // the network in use.
                    SSID ssid = new SSID(saved.getName());
                    ssid.setChecked(true);
                    mList.add(ssid);
                }
            }
        }

        return mList;
    }

    private SSIDs getSSIDs() {
        SSIDs result = new SSIDs();
        for (SSID ssid : mList) {
            if (ssid.isChecked()) {
                result.add(ssid);
            }
        }
        if (!TextUtils.isEmpty(txtmanualssid.getText())) {
            // The manual text is added as typed, without trimming. For example, with Home and
            // Office checked and "Cafe" typed, the result is Home, Office, Cafe in that order.
            result.add(new SSID(txtmanualssid.getText().toString()));
        }
        return result;
    }
}
