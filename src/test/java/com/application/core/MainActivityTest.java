/*
 * Robolectric tests of the launcher and the project database: the drawer's two sections, the
 * project list and its toolbar menu by selection, the tutorial project read from resources, and
 * the creation and upgrade of the database schema. tearDown drops the database helper and EventBus
 * singletons, so no state carries over into the next test.
 */
package com.application.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.application.core.database.DatabaseHelper;
import com.application.core.objects.BaseProject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes decor.draw render real pixels into the bitmap that is saved as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Fixtures.reset();
    }

    private static ProjectsFragment projects(MainActivity activity) {
        // Runs pending main-looper work first, so the fragment's committed transaction has taken
        // effect before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (ProjectsFragment) activity.getFragmentManager().findFragmentByTag(ProjectsFragment.TAG_PROJECTS_FRAGMENT);
    }

    /** The start command (README): launches MainActivity and saves a PNG of its screen. */
    @Test
    public void launchShowsDrawerAndProjectList() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(com.obvezo.drawer.R.id.list_view_drawer);
        assertEquals(2, drawer.getAdapter().getCount());
        // On a fresh database the list holds one row: the project with id -2 that
        // tutorialProjectComesFromResources reads.
        assertEquals(1, projects(activity).getListView().getCount());

        View decor = activity.getWindow().getDecorView();
        // The decor view is laid out at 480 x 800 to match the bitmap; without a layout it would
        // have no size to draw.
        Fixtures.layout(decor);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        assertTrue(file.length() > 0);

        // Position 1 selects the settings section and position 0 the project list; idling applies
        // each replace transaction before the check.
        drawer.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        drawer.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof ProjectsFragment);
    }

    @Test
    public void selectionShowsMenuItemsByWriteability() throws Exception {
        long id = Fixtures.newProject(context, "Home", 80);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = projects(activity).getListView();
        // The added project follows the id -2 row, at position 1.
        assertEquals(2, list.getCount());
        assertEquals(id, list.getItemIdAtPosition(1));
        Menu menu = ((Toolbar) activity.findViewById(com.obvezo.drawer.R.id.toolbar_actionbar)).getMenu();
        // With nothing selected, the clear item is hidden.
        assertFalse(menu.findItem(R.id.clear).isVisible());

        // Selecting the writeable project shows every action, including edit, delete, download and
        // share.
        list.performItemClick(null, 1, id);
        shadowOf(Looper.getMainLooper()).idle();
        for (int item : new int[]{R.id.clear, R.id.edit, R.id.delete, R.id.download, R.id.share}) {
            assertTrue(menu.findItem(item).isVisible());
        }

        // The id -2 row is not writeable, so only clear stays visible.
        list.performItemClick(null, 0, -2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.clear).isVisible());
        for (int item : new int[]{R.id.edit, R.id.delete, R.id.download, R.id.share}) {
            assertFalse(menu.findItem(item).isVisible());
        }
    }

    @Test
    public void tutorialProjectComesFromResources() throws Exception {
        BaseProject tutorial = DatabaseHelper.getInstance(context).getProject(-2);
        tutorial.validate();
        assertFalse(tutorial.isWriteable());
        // The tutorial points at the local host on the port from resources, the same port
        // ProjectLoadTest serves on.
        assertEquals("http://127.0.0.1:" + context.getResources().getInteger(R.integer.tutorial_remote_port), tutorial.getHostUrl());
        assertEquals("tutorial", tutorial.getCordovaObject().getString("username"));
    }

    @Test
    public void databaseIsCreatedAndUpgradedFromVersion3() throws Exception {
        Cursor created = DatabaseHelper.getInstance(context).getReadableDatabase().query("projects", null, null, null, null, null, null);
        assertEquals(Arrays.asList("_id", "label", "username", "password", "host", "port", "https", "ssid",
                "remoteHost", "remotePort", "remoteHttps", "useLocalContents"), Arrays.asList(created.getColumnNames()));
        created.close();
        // Dropping the helper and deleting the file makes the next getInstance open the version 3
        // database built here.
        Fixtures.reset();
        File file = context.getDatabasePath("User_Data.sqlite");
        context.deleteDatabase("User_Data.sqlite");

        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Old schema with only private_ip, public_ip, public_port and an is_default flag, which
        // the upgrade maps to the columns checked above.
        old.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT, label VARCHAR, username VARCHAR, "
                + "password VARCHAR, private_ip VARCHAR, ssid VARCHAR, public_ip VARCHAR, public_port INTEGER, is_default INTEGER)");
        old.execSQL("INSERT INTO projects (label, username, password, private_ip, ssid, public_ip, public_port, is_default) "
                + "VALUES ('Old', 'user', 'secret', '10.0.0.2', '[{\"name\":\"home\"}]', 'example.org', 8443, 0)");
        old.execSQL("INSERT INTO projects (label, username, password, private_ip, ssid, public_ip, public_port, is_default) "
                + "VALUES ('Default', 'user', 'secret', '10.0.0.3', NULL, 'example.com', 443, 1)");
        old.setVersion(3);
        old.close();

        BaseProject project = DatabaseHelper.getInstance(context).getProject(1);
        assertEquals("Old", project.getLabel());
        assertEquals("10.0.0.2", project.getLocalHost());
        // The old schema has no local port or https column, so the upgraded row gets port 443 with
        // https on.
        assertEquals(443, project.getLocalPort());
        assertTrue(project.isLocalHttps());
        assertEquals("home", project.getSSIDs().get(0).getName());
        assertEquals("example.org", project.getRemoteHost());
        assertEquals(8443, project.getRemotePort());
        // The is_default flag moves into preferences: the second inserted row, id 2, becomes
        // pref_default_project.
        assertEquals(2, context.getSharedPreferences("ClientPrefs", Context.MODE_PRIVATE).getLong("pref_default_project", -1));
    }
}
