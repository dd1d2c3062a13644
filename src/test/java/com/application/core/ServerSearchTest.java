package com.application.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.application.core.database.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerSearchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Fixtures.reset();
    }

    /**
     * Clicks the search menu item through the activity shadow and returns the most recent dialog,
     * whose list view holds the responders found.
     */
    private static AlertDialog search(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_search);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void searchListsRespondersAndPickedOneBecomesHost() throws Exception {
        // The Wi-Fi network is the loopback: 127.0.0.1/32, so the probe stays on this machine.
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = 0x0100007f;
        dhcpInfo.netmask = 0xffffffff;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
        // A new project is opened in the editor so the search has a project to set the host on.
        // Idling the main looper lets that fragment work finish first.
        long id = DatabaseHelper.getInstance(context).createProject().getId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onProjectEdit(id);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog nobody = search(main);
        // A fixed wait followed by an idle gives any reply time to reach the list before the empty
        // count is checked.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, nobody.getListView().getAdapter().getCount());
        nobody.dismiss();

        // The process gets a free port plus the app's search port. It is destroyed in finally so
        // it never outlives a failing step.
        Process standIn = Fixtures.startStandIn("stubs/example", Fixtures.freePort(),
                context.getResources().getInteger(R.integer.search_port));
        try {
            final AlertDialog dialog = search(main);
            // Polls until exactly one responder appears rather than sleeping for a fixed time.
            Fixtures.waitFor(() -> dialog.getListView().getAdapter().getCount() == 1);
            // Position 0 picks that responder. The idle runs the resulting main-thread work before
            // the database and summary are read.
            dialog.getListView().performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            standIn.destroy();
        }
        assertEquals("127.0.0.1", DatabaseHelper.getInstance(context).getProject(id).getLocalHost());
        ProjectFragment editor = (ProjectFragment) main.getFragmentManager().findFragmentByTag(ProjectFragment.TAG_PROJECT);
        assertEquals("127.0.0.1", editor.findPreference(ProjectFragment.KEY_PREF_HOST).getSummary());
    }
}
