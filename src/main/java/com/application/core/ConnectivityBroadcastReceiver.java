/*
 * Classifies the device's network as LOCAL, REMOTE or DISCONNECTED. Ethernet counts as local,
 * mobile data as remote, and Wi-Fi as local only when the current SSID is among those saved for
 * the current project. As a broadcast receiver it pushes each classified connectivity change to
 * its listener, while the static getStatus answers the same question on demand from the active
 * network.
 */
package com.application.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.application.core.database.DatabaseHelper;
import com.application.core.objects.BaseProject;
import com.application.core.objects.SSID;
import com.application.core.objects.SSIDs;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    private final static String TAG = "ConnectivityBroadcastReceiver";
    private Context mContext;
    private ConnectivityChangeListener mListener;

    /**
     * Interface implemented by classes the want to be notified about internet connectivity changes.
     */
    interface ConnectivityChangeListener {
        void connectivityChanged(Status status);
    }

    /**
     * Utility enumeration for internet connectivity.
     */
    public enum Status {LOCAL, REMOTE, DISCONNECTED}

    /**
     * Constructor
     *
     * @param context  The application Context.
     * @param listener the listener interface to be notified when internet connection changes.
     */
    public ConnectivityBroadcastReceiver(Context context, ConnectivityChangeListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null constructor context is replaced by the first broadcast's context, which
        // getContext then returns.
        if (mContext == null)
            mContext = context;

        if (intent.getExtras() != null) {

            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);

            // Only a CONNECTED network is classified; connecting or disconnecting states fall to
            // the branch below.
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {

                switch (ni.getType()) {

                    case ConnectivityManager.TYPE_WIFI:

                        SSIDs ssids = getSavedSSIDs(context);
                        // Unlike getStatus, no status is reported on Wi-Fi when the project has no
                        // saved SSIDs.
                        if (ssids != null)
                            mListener.connectivityChanged(ssids.contains(new SSID(getCurrentSSID(context))) ? Status.LOCAL : Status.REMOTE);
                        break;

                    case ConnectivityManager.TYPE_MOBILE:

                        mListener.connectivityChanged(Status.REMOTE);
                        break;

                    case ConnectivityManager.TYPE_ETHERNET:

                        mListener.connectivityChanged(Status.LOCAL);
                        break;

                    default:

                        mListener.connectivityChanged(Status.DISCONNECTED);
                        break;
                }
            } else {
                // Disconnected
                boolean disconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.TRUE);

                // A missing EXTRA_NO_CONNECTIVITY extra defaults to true, so the listener hears
                // DISCONNECTED unless the broadcast says connectivity remains, for example through
                // another network.
                if (disconnected)
                    mListener.connectivityChanged(Status.DISCONNECTED);

            }

        } else {
            boolean disconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.TRUE);
            if (disconnected) {
            }
        }
    }

    /**
     * Method used for retrieve saved SSIDs.
     *
     * @param context The application Context.
     * @return The SSIDs saved for the current project.
     */
    private static SSIDs getSavedSSIDs(Context context) {

        // The SSID list comes from whichever project the database marks as current, looked up
        // again on each call.
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        BaseProject project = db.getCurrentProject();
        return project.getSSIDs();
    }

    private static String getCurrentSSID(Context context) {

        String currentSSID = null;

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // WifiInfo reports a UTF-8 SSID wrapped in double quotes, so they are stripped to
            // match saved names; the quoted name "HomeNet" becomes HomeNet.
            if (wifiInfo != null && wifiInfo.getSSID() != null)
                currentSSID = wifiInfo.getSSID().replace("\"", "");

        } catch (Exception e) {
        }

        // Stays null when the Wi-Fi service throws or reports no SSID, and callers then build an
        // SSID from null.
        return currentSSID;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Ethernet and Wi-Fi on a saved SSID count as local, other connections as remote.
     */
    public static Status getStatus(Context context, SSIDs ssids) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();

        // Reads the currently active network rather than a broadcast extra, so it can be called at
        // any time, for example on start-up before any broadcast arrives.
        if (activeInfo != null && activeInfo.getState() == NetworkInfo.State.CONNECTED) {

            switch (activeInfo.getType()) {

                case ConnectivityManager.TYPE_WIFI:

                    // A null SSID list makes Wi-Fi count as REMOTE here.
                    boolean local = ssids != null && ssids.contains(new SSID(getCurrentSSID(context)));
                    return local ? Status.LOCAL : Status.REMOTE;

                case ConnectivityManager.TYPE_MOBILE:

                    return Status.REMOTE;

                case ConnectivityManager.TYPE_ETHERNET:

                    return Status.LOCAL;

                default:

                    return Status.DISCONNECTED;
            }

        } else {
            return Status.DISCONNECTED;
        }
    }

    public static boolean isLocal(Context context, SSIDs ssids) {
        return getStatus(context, ssids) == Status.LOCAL;
    }

    public static boolean isEthernet(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ethernet = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

        // Checks the Ethernet network directly rather than the active one, and also counts it
        // while still connecting, so this can be true while getStatus reports another type.
        return ethernet != null && ethernet.isConnectedOrConnecting();
    }

}
