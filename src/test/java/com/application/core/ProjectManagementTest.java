/*
 * Drives MainActivity under Robolectric through the project list and the project editor, and
 * checks the effects on the database, preference summaries, files on disk, exported files and
 * started intents. setUp builds a fresh resumed MainActivity for each test, and Fixtures.reset
 * runs after each one. Helpers find the list and editor fragments by their tags, click rows and
 * menu items, and open preference dialogs the way a click would. Every UI step is followed by
 * idling the main looper, so that work posted by that step has run before the next assertion.
 */
package com.application.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.TwoStatePreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.application.core.database.DatabaseHelper;
import com.application.core.objects.BaseProject;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ProjectManagementTest {
    /**
     * The application context reads string resources and is the key for every
     * DatabaseHelper.getInstance lookup in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, and idle() then runs
        // whatever those callbacks posted.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        Fixtures.reset();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so that fragment transactions and listeners
        // triggered by the previous step have finished before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ProjectsFragment projects() {
        return (ProjectsFragment) main.getFragmentManager().findFragmentByTag(ProjectsFragment.TAG_PROJECTS_FRAGMENT);
    }

    private ProjectFragment editor() {
        return (ProjectFragment) main.getFragmentManager().findFragmentByTag(ProjectFragment.TAG_PROJECT);
    }

    /**
     * Clicks every row whose id equals the given id, passing a null view. If no row matches,
     * nothing is clicked, but the looper is still idled.
     */
    private void select(long id) {
        ListView list = projects().getListView();
        for (int position = 0; position < list.getCount(); position++) {
            if (list.getItemIdAtPosition(position) == id) {
                list.performItemClick(null, position, id);
            }
        }
        idle();
    }

    private void menu(int item) {
        shadowOf(main).clickMenuItem(item);
        idle();
    }

    /** Opens a dialog preference's dialog as a click on it does. */
    private static AlertDialog open(DialogPreference preference) {
        // showDialog(Bundle) is not public on DialogPreference, so it is called by reflection with
        // a null state bundle. getDialog then returns the dialog that this call built.
        ReflectionHelpers.callInstanceMethod(DialogPreference.class, preference, "showDialog", ClassParameter.from(Bundle.class, null));
        return (AlertDialog) preference.getDialog();
    }

    /**
     * Sets the text inside the preference's dialog and presses OK, so the preference's change
     * handling runs the same way it does for a user edit.
     */
    private void type(String key, String value) {
        EditTextPreference preference = (EditTextPreference) editor().findPreference(key);
        AlertDialog dialog = open(preference);
        preference.getEditText().setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String summary(String key) {
        return editor().findPreference(key).getSummary().toString();
    }

    @Test
    public void addedProjectIsEditedInTheDatabaseAndSummaries() {
        menu(R.id.projects_add);
        String label = context.getString(R.string.project_default_label);
        assertEquals(label, DatabaseHelper.getInstance(context).getCurrentProject().getLabel());
        main.onBackPressed();
        idle();
        assertEquals(2, projects().getListView().getCount());
        menu(R.id.projects_add);
        BaseProject project = DatabaseHelper.getInstance(context).getCurrentProject();
        assertEquals(label + " 1", project.getLabel());

        // Clicking the two-state preference toggles the "https" setting. Afterwards isLocalHttps
        // is false and the port summary shows "80".
        ReflectionHelpers.callInstanceMethod(TwoStatePreference.class, editor().findPreference("https"), "onClick");
        assertFalse(project.isLocalHttps());
        assertEquals("80", summary("port"));
        // The label is typed with surrounding spaces and is later read back as "House", so the
        // value is trimmed before it is stored.
        type("label", " House ");
        type("host", "192.168.1.20");
        type("port", "8080");
        type("password", "hunter2");
        // No log message may contain the typed password.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("hunter2"));
        }
        assertEquals("House", project.getLabel());
        assertEquals("192.168.1.20", project.getLocalHost());
        assertEquals(8080, project.getLocalPort());
        assertEquals("House", summary("label"));
        assertEquals("192.168.1.20", summary("host"));
        assertEquals("8080", summary("port"));

        main.onBackPressed();
        idle();
        // Position 1 is the second row of the list's cursor, which is the project just edited. Its
        // label column must show the new label.
        Cursor row = (Cursor) projects().getListView().getItemAtPosition(1);
        assertEquals("House", row.getString(row.getColumnIndex("label")));
    }

    @Test
    public void validatorsFlagBadLabelHostAndPort() throws Exception {
        main.onProjectEdit(Fixtures.newProject(context, "Home", 80));
        idle();
        String[][] cases = {{"label", ""}, {"host", "not a host"}, {"port", "70000"}, {"port", "abc"}, {"remotePort", "0"}};
        for (String[] bad : cases) {
            EditText text = ((EditTextPreference) editor().findPreference(bad[0])).getEditText();
            text.setText(bad[1]);
            assertNotNull(bad[0] + "=" + bad[1], text.getError());
            // Clears the error so the next case that uses the same field (port appears twice)
            // starts without the previous case's error.
            text.setError(null);
        }
        String[][] good = {{"label", "Home"}, {"host", "example.org"}, {"port", ""}, {"port", "65535"}};
        for (String[] value : good) {
            EditText text = ((EditTextPreference) editor().findPreference(value[0])).getEditText();
            text.setText(value[1]);
            assertNull(value[0] + "=" + value[1], text.getError());
        }
    }

    @Test
    public void homeNetworksAreChosenInTheSsidDialog() throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = WifiInfo.class.getConstructor().newInstance();
        shadowOf(info).setSSID("\"home\"");
        shadowOf(wifi).setConnectionInfo(info);
        for (String name : new String[]{"office", "cafe"}) {
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = "\"" + name + "\"";
            wifi.addNetwork(configuration);
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        long id = DatabaseHelper.getInstance(context).createProject().getId();
        main.onProjectEdit(id);
        idle();

        DialogPreference preference = (DialogPreference) editor().findPreference("ssid");
        AlertDialog dialog = open(preference);
        ListView list = dialog.findViewById(R.id.lstssid);
        // Three rows: the connected network plus the two saved ones.
        assertEquals(3, list.getAdapter().getCount());
        // Only the checkbox at adapter position 1 is clicked, yet both home and office end up
        // stored, as the assertions below show.
        list.getAdapter().getView(1, null, list).findViewById(R.id.chkselect).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("home, office", BaseProject.printableSSIDs(DatabaseHelper.getInstance(context).getProject(id).getSSIDs()));
        assertEquals("home, office", preference.getSummary());

        // Away from Wi-Fi the saved networks are still listed, and confirming keeps them.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        open(preference).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("home, office", BaseProject.printableSSIDs(DatabaseHelper.getInstance(context).getProject(id).getSSIDs()));
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        long first = Fixtures.newProject(context, "A", 80);
        long second = Fixtures.newProject(context, "B", 80);
        long kept = Fixtures.newProject(context, "C", 80);
        projects().refresh();
        main.onProjectsDelete(new long[]{first, second});
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, projects().getListView().getCount());

        select(kept);
        menu(R.id.delete);
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("C", DatabaseHelper.getInstance(context).getProject(kept).getLabel());
        assertNull(DatabaseHelper.getInstance(context).getProject(first).getLabel());
    }

    private void confirm(int button) {
        idle();
        // The confirm dialog is a support DialogFragment tagged "tag_confirm", and its dialog is
        // the v7 AlertDialog. The looper is idled first so that the fragment has been added.
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tag_confirm");
        ((android.support.v7.app.AlertDialog) confirm.getDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void clearRemovesTheProjectsFiles() throws Exception {
        long id = Fixtures.newProject(context, "Home", 80);
        File files = DatabaseHelper.getInstance(context).getProject(id).getPath();
        assertTrue(new File(files, "www/suite").mkdirs());
        projects().refresh();
        select(id);
        menu(R.id.clear);
        assertFalse(files.exists());
    }

    private BaseProject newest() {
        // The highest _id is taken as the most recently created project, for example the one an
        // import has just added.
        Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery("SELECT max(_id) FROM projects", null);
        cursor.moveToFirst();
        long id = cursor.getLong(0);
        cursor.close();
        return DatabaseHelper.getInstance(context).getProject(id);
    }

    private static void assertSameProject(BaseProject expected, BaseProject actual) throws Exception {
        // Only the start of the label is compared, because a project imported under an existing
        // label can get a suffix, as with " 1" in the first test.
        assertTrue(actual.getLabel().startsWith(expected.getLabel()));
        assertEquals(expected.getCordovaObject().toString(), actual.getCordovaObject().toString());
        assertEquals(expected.isRemoteHttps(), actual.isRemoteHttps());
    }

    private static String read(InputStream stream) {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // stream as one string. An empty stream makes next() throw. The try block closes the
        // scanner and its stream.
        try (Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    @Test
    public void exportedProjectImportsFromFileAndScan() throws Exception {
        long id = Fixtures.newProject(context, "Home", 8080);
        BaseProject exported = DatabaseHelper.getInstance(context).getProject(id);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.mkdirs() || downloads.isDirectory());
        projects().refresh();
        select(id);
        menu(R.id.download);
        File file = new File(downloads, "Home.project");
        String content = read(new java.io.FileInputStream(file));
        assertFalse(content.contains("secret"));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        Robolectric.buildActivity(MainActivity.class, view).setup();
        assertSameProject(exported, newest());
        long imported = newest().getId();

        menu(R.id.projects_qrcode);
        // The QR menu item starts the scanner intent for result. Handing its SCAN_RESULT back
        // imports the project again under a higher id.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content));
        assertTrue(newest().getId() > imported);
        assertSameProject(exported, newest());

        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "no project"));
        assertEquals(context.getString(R.string.error_invalid_project), ShadowToast.getTextOfLatestToast());
        // checkActivities(true) makes Robolectric refuse intents that no activity resolves, so the
        // next scan request fails and the no-scanner toast appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(R.id.projects_qrcode);
        assertEquals(context.getString(R.string.error_no_scanner), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareHandsOnTheProjectFileUri() throws Exception {
        long id = Fixtures.newProject(context, "Home", 8080);
        projects().refresh();
        select(id);
        menu(R.id.share);
        Intent share = ReflectionHelpers.getField(projects(), "shareIntent");
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.example.webapp.provider", uri.getAuthority());
        String content = read(context.getContentResolver().openInputStream(uri));
        BaseProject imported = DatabaseHelper.getInstance(context).createProject(content);
        assertSameProject(DatabaseHelper.getInstance(context).getProject(id), imported);
    }
}
