/*
 * Runs the app's launcher: a drawer switches the container between the project list and the
 * settings, and project add and edit screens are pushed on the back stack above the list. Starting
 * a project stores it as the default, validates it and opens ProjectCordovaActivity for a result;
 * that activity's error message or reload request comes back through onActivityResult. Projects
 * are also imported from viewed files and scanned QR codes. Settings events arrive over EventBus
 * while the activity is started, and a server search broadcasts a UDP probe and fills a dialog
 * with the hosts that answer.
 */
package com.application.core;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.application.core.database.DatabaseHelper;
import com.application.core.dialogs.ConfirmDialogFragment;
import com.application.core.events.ClearArchivesEvent;
import com.application.core.events.InstallCertificationAuthorityEvent;
import com.application.core.events.RequestOrientationEvent;
import com.application.core.events.StartProjectEvent;
import com.application.core.objects.BaseProject;
import com.application.core.preferences.DatabaseEditTextPreference;
import com.google.common.io.ByteStreams;
import com.obvezo.drawer.DrawerActivity;
import com.obvezo.drawer.DrawerItem;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The launcher: a drawer with the project list and the settings. It acts for the fragments through
 * their listeners, starts projects (StartProjectEvent) in ProjectCordovaActivity and handles what
 * they return, imports projects from QR codes and .project files, and acts on the settings' events.
 */
public class MainActivity extends DrawerActivity implements ProjectsFragment.ProjectsFragmentListener,
        ProjectFragment.ProjectFragmentListener, ConfirmDialogFragment.ConfirmDialogFragmentListener {
    private static final String TAG = "MainActivity";

    /**
     * Request codes tell onActivityResult which started activity is answering.
     */
    private static final int REQUEST_PROJECT = 1;
    private static final int REQUEST_QRCODE = 2;
    /**
     * Bundle key that carries the ids to delete through the confirm dialog and back to
     * onPositiveSelected.
     */
    private static final String EXTRA_PROJECT_IDS = "project_ids";
    /** How long the server search collects replies, in milliseconds. */
    private static final int SEARCH_TIME = 3000;

    @Override
    public ArrayList<DrawerItem> getDrawerItems() {
        ArrayList<DrawerItem> items = new ArrayList<>();
        // Position 0 is the project list and 1 the settings, matching the branches of
        // onItemSelected.
        items.add(new DrawerItem(getString(R.string.projects_title)));
        items.add(new DrawerItem(getString(R.string.settings_title)));
        return items;
    }

    @Override
    public void onDrawerActivityCreated(Bundle savedInstanceState) {
        // Runs only on a fresh start; after a recreation such as a rotation, neither import nor
        // autostart runs again.
        if (savedInstanceState == null) {
            onItemSelected(0);
            // Opening a file with this activity (ACTION_VIEW) imports it instead of autostarting
            // the default project.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                importProject(getIntent());
            } else if (SettingsFragment.getAutostartProject(this)) {
                long projectId = getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE)
                        .getLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, -1L);
                // -1 is the preference's fallback and means no default project has been chosen.
                if (projectId != -1L) {
                    startProject(projectId);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reached when the activity is already running and another file is opened with it.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            importProject(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribers are registered only between onStart and onStop, so events posted while the
        // activity is stopped are not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void doRequestedOrientation() {
        ProjectCordovaActivity.doRequestedOrientation(this);
    }

    @Override
    public void onItemSelected(int position) {
        // Clears every pushed project screen first, so switching sections never leaves a
        // ProjectFragment under the new one.
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (position == 0) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new ProjectsFragment(), ProjectsFragment.TAG_PROJECTS_FRAGMENT).commit();
        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new SettingsFragment(), SettingsFragment.TAG_SETTINGS_FRAGMENT).commit();
        }
    }

    private void showProjectFragment(Fragment fragment) {
        // addToBackStack lets Back return to the project list, and the TAG_PROJECT tag lets
        // onSearchSelected find this fragment later.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment, ProjectFragment.TAG_PROJECT)
                .addToBackStack(null).commit();
    }

    private ProjectsFragment getProjectsFragment() {
        return (ProjectsFragment) getFragmentManager().findFragmentByTag(ProjectsFragment.TAG_PROJECTS_FRAGMENT);
    }

    private void refreshProjects() {
        ProjectsFragment projectsFragment = getProjectsFragment();
        // Skipped when the list fragment is absent or has no view yet.
        if (projectsFragment != null && projectsFragment.getView() != null) {
            projectsFragment.refresh();
        }
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProjectAdd() {
        showProjectFragment(new ProjectFragment());
    }

    @Override
    public void onProjectEdit(long projectId) {
        showProjectFragment(ProjectFragment.newInstance(projectId));
    }

    @Override
    public void onProjectsDelete(long[] projectIds) {
        Bundle bundle = new Bundle();
        // The ids ride in the dialog's bundle and come back in onPositiveSelected.
        bundle.putLongArray(EXTRA_PROJECT_IDS, projectIds);
        ConfirmDialogFragment.newInstance(getString(R.string.delete_title), getString(R.string.delete_message), bundle)
                .show(getSupportFragmentManager(), "tag_confirm");
    }

    @Override
    public void onPositiveSelected(Bundle params) {
        // Runs only after the user confirms; onNegativeSelected does nothing, so cancelling keeps
        // every project.
        DatabaseHelper.getInstance(this).removeProjects(params.getLongArray(EXTRA_PROJECT_IDS));
        refreshProjects();
    }

    @Override
    public void onNegativeSelected() {
    }

    @Override
    public void onProjectDownload() {
        // Acts on the row selected in the list; with no selection nothing happens.
        BaseProject project = getProjectsFragment().getSelectedProject();
        if (project != null) {
            // downloadProject reports success as a boolean; on success the message names the
            // public Downloads folder path.
            showMessage(project.downloadProject() ? getString(R.string.project_downloaded,
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath())
                    : getString(R.string.error_saving_project));
        }
    }

    @Override
    public void onProjectQrCode(int share) {
        try {
            // Launches an external scanner through its SCAN action; its text comes back under
            // SCAN_RESULT with REQUEST_QRCODE.
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_QRCODE);
        } catch (ActivityNotFoundException exception) {
            // Thrown when no installed app handles the SCAN action.
            showMessage(getString(R.string.error_no_scanner));
        }
    }

    private void importProject(Intent intent) {
        try {
            // Reads the whole viewed content as UTF-8 text and imports it the same way as a
            // scanned code; any failure while opening, reading or closing shows the
            // invalid-project message.
            InputStream stream = getContentResolver().openInputStream(intent.getData());
            try {
                importProject(new String(ByteStreams.toByteArray(stream), "UTF-8"));
            } finally {
                stream.close();
            }
        } catch (Exception exception) {
            showMessage(getString(R.string.error_invalid_project));
        }
    }

    private void importProject(String data) {
        try {
            // createProject parses the text; a parse or storage failure lands in the catch, and
            // the list is not refreshed.
            DatabaseHelper.getInstance(this).createProject(data);
            refreshProjects();
            showMessage(getString(R.string.project_imported));
        } catch (Exception exception) {
            showMessage(getString(R.string.error_invalid_project));
        }
    }

    /**
     * Makes the project the default one and opens it when it is valid.
     */
    private void startProject(long projectId) {
        // The default is written before validation, so an invalid project still becomes the
        // default even though it is not opened.
        getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, projectId).apply();
        try {
            // validate throws with a user-facing message, which is shown as a toast; for example,
            // an empty project gives the missing-username text.
            DatabaseHelper.getInstance(this).getProject(projectId).validate();
        } catch (BaseProject.InvalidAttributeException exception) {
            showMessage(exception.getMessage());
            return;
        }
        openProject(projectId);
    }

    private void openProject(long projectId) {
        // The id travels as the project_id extra, and REQUEST_PROJECT routes the result back to
        // onActivityResult.
        startActivityForResult(new Intent(this, ProjectCordovaActivity.class).putExtra("project_id", projectId),
                REQUEST_PROJECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanner results count only when the scan finished with RESULT_OK and data came back.
        if (requestCode == REQUEST_QRCODE && resultCode == RESULT_OK && data != null) {
            importProject(data.getStringExtra("SCAN_RESULT"));
        } else if (requestCode == REQUEST_PROJECT && data != null) {
            if (resultCode == ProjectCordovaActivity.RESULT_ERROR) {
                showMessage(data.getStringExtra("message"));
            } else if (resultCode == ProjectCordovaActivity.RESULT_RELOAD) {
                // RESULT_RELOAD reopens the activity for the returned id through openProject,
                // skipping startProject's validation and default update.
                openProject(data.getLongExtra("project_id", -1L));
            }
        }
    }

    // Delivered before ProjectsFragment's redraw, so the row shows the new default.
    @Subscribe(priority = 1)
    public void onStartProjectEvent(StartProjectEvent event) {
        startProject(event.id);
    }

    @Subscribe
    public void onInstallCertificationAuthorityEvent(InstallCertificationAuthorityEvent event) {
        ProjectCordovaActivity.installCertificates(this);
    }

    @Subscribe
    public void onClearArchivesEvent(ClearArchivesEvent event) {
        BaseProject.deleteArchives(this);
        showMessage(getString(R.string.archives_cleared));
    }

    @Subscribe
    public void onRequestOrientationEvent(RequestOrientationEvent event) {
        doRequestedOrientation();
    }

    @Override
    public void onSearchSelected() {
        // The dialog opens at once with an empty adapter; the list fills when the background
        // search returns, about SEARCH_TIME later.
        final AddressListAdapter adapter = new AddressListAdapter(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.search)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String host = adapter.getItem(which).getAddress().getHostAddress();
                        // Finds the ProjectFragment pushed by showProjectFragment and writes the
                        // chosen host into its host preference, both text and summary.
                        ProjectFragment projectFragment = (ProjectFragment) getFragmentManager().findFragmentByTag(ProjectFragment.TAG_PROJECT);
                        DatabaseEditTextPreference hostPreference = (DatabaseEditTextPreference) projectFragment.findPreference(ProjectFragment.KEY_PREF_HOST);
                        hostPreference.setText(host);
                        hostPreference.setSummary(host);
                    }
                })
                .show();
        new AsyncTask<Void, Void, List<InetSocketAddress>>() {
            @Override
            protected List<InetSocketAddress> doInBackground(Void... params) {
                // Runs off the main thread, since searchServers blocks for up to SEARCH_TIME
                // waiting for replies.
                return searchServers();
            }

            @Override
            protected void onPostExecute(List<InetSocketAddress> addresses) {
                // onPostExecute runs on the main thread, where the adapter may be updated.
                adapter.setData(addresses);
            }
        }.execute();
    }

    /**
     * Sends one UDP datagram to the Wi-Fi network's broadcast address and collects, for a few
     * seconds, the sender of each reply.
     */
    private List<InetSocketAddress> searchServers() {
        List<InetSocketAddress> addresses = new ArrayList<>();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // Setting the netmask's host bits to ones gives the subnet broadcast; for example,
        // ipAddress 0x0A01A8C0 with netmask 0x00FFFFFF gives 0xFF01A8C0.
        int broadcast = dhcpInfo.ipAddress | ~dhcpInfo.netmask;
        // The lowest byte goes first, so 0xFF01A8C0 becomes 0xC0, 0xA8, 0x01, 0xFF, that is
        // 192.168.1.255.
        byte[] address = {(byte) broadcast, (byte) (broadcast >> 8), (byte) (broadcast >> 16), (byte) (broadcast >> 24)};
        // The probe's payload is the app name encoded in the platform default charset.
        byte[] probe = getString(R.string.app_name).getBytes();
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Must be set before a datagram may be sent to a broadcast address.
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByAddress(address),
                    getResources().getInteger(R.integer.search_port)));
            // One deadline bounds the whole collection, however many replies arrive.
            long end = System.currentTimeMillis() + SEARCH_TIME;
            byte[] buffer = new byte[512];
            while (System.currentTimeMillis() < end) {
                // The timeout is the time left, so receive never waits past the deadline; it is at
                // least 1 because a socket timeout of 0 means waiting forever.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                // The buffer is reused for every reply; only the sender is kept, never the reply's
                // content.
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                InetSocketAddress sender = (InetSocketAddress) reply.getSocketAddress();
                // InetSocketAddress compares address and port, so repeated replies from one server
                // are listed once.
                if (!addresses.contains(sender)) {
                    addresses.add(sender);
                }
            }
        } catch (SocketTimeoutException exception) {
            // The search time is over.
        } catch (Exception exception) {
            // Other failures, such as a send with no network, are logged, and the replies gathered
            // so far are still returned.
            Log.e(TAG, "searchServers: " + exception);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return addresses;
    }
}
