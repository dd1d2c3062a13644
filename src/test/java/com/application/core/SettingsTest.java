/*
 * Robolectric tests for the settings screen. Each test starts MainActivity and opens settings
 * through the drawer. It then drives one preference, either by calling its click listener or by
 * setting its value. Finally it checks an effect outside the screen: a started install intent,
 * cache files removed with a toast, the activity's requested orientation, stored shared
 * preferences and the projects list, or window flags of a project activity created afterwards.
 */
package com.application.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.google.common.io.ByteStreams;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ListView drawer;

    /**
     * Drawer row 1 opens the settings fragment. The looper is idled so the fragment is committed
     * before preference() looks it up by tag.
     */
    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer = main.findViewById(com.obvezo.drawer.R.id.list_view_drawer);
        drawer.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        Fixtures.reset();
    }

    /**
     * Finds the settings fragment by tag on every call, then returns the preference with the given
     * key. It only works once setUp has committed that fragment.
     */
    private Preference preference(String key) {
        SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentByTag(SettingsFragment.TAG_SETTINGS_FRAGMENT);
        return settings.findPreference(key);
    }

    /**
     * Calls the preference's click listener directly instead of clicking a view. A preference with
     * no listener set would make this call fail.
     */
    private void click(String key) {
        Preference preference = preference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void installCaStartsTheInstallWithTheCertificate() throws Exception {
        click(SettingsFragment.KEY_PREF_INSTALL_CA);
        // getNextStartedActivity returns the intent the click launched. Its CERT extra must match
        // the bundled raw certificate byte for byte, and its name extra must match the app's CA
        // name string.
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("android.credentials.INSTALL", install.getAction());
        assertArrayEquals(ByteStreams.toByteArray(context.getResources().openRawResource(R.raw.rootca_v2)), install.getByteArrayExtra("CERT"));
        assertEquals(context.getString(R.string.ca_name), install.getStringExtra("name"));
    }

    @Test
    public void clearArchivesEmptiesTheArchivesFolder() {
        File archives = new File(context.getCacheDir(), "archives/suite");
        // mkdirs must succeed so the nested folder really exists before clearing. The later check
        // is on its parent, so clearing must remove the whole archives folder, not just its
        // contents.
        assertTrue(archives.mkdirs());
        click(SettingsFragment.KEY_PREF_CLEAR_ARCHIVES);
        assertFalse(archives.getParentFile().exists());
        assertEquals(context.getString(R.string.archives_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void landscapeChangesSummaryAndOrientation() {
        // Under the sw600dp qualifier the activity starts with no requested orientation. Setting
        // the value must then change both the summary text and the orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
        ListPreference orientation = (ListPreference) preference(SettingsFragment.KEY_PREF_ORIENTATION);
        orientation.setValue("landscape");
        assertEquals("Landscape", orientation.getSummary());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
    }

    @Test
    public void tutorialOffRemovesItsRowAndStoredDefault() {
        // A default project id is stored first, so the test can show that unchecking the tutorial
        // deletes that key.
        context.getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, -2).apply();
        ((CheckBoxPreference) preference(SettingsFragment.KEY_PREF_TUTORIAL)).setChecked(false);
        assertFalse(context.getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE)
                .contains(SettingsFragment.KEY_PREF_DEFAULT_PROJECT));
        // Drawer row 0 opens the projects list, which must now hold no rows.
        drawer.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ProjectsFragment projects = (ProjectsFragment) main.getFragmentManager().findFragmentByTag(ProjectsFragment.TAG_PROJECTS_FRAGMENT);
        assertEquals(0, projects.getListView().getCount());
    }

    @Test
    public void fullscreenAndKeepScreenOnReachAStartedProject() {
        ((CheckBoxPreference) preference(SettingsFragment.KEY_PREF_FULLSCREEN)).setChecked(true);
        ((CheckBoxPreference) preference(SettingsFragment.KEY_PREF_KEEP_SCREEN_ON)).setChecked(true);
        // Both checkboxes are set before the project activity is built. The project id passed is
        // the same value the tutorial test stores as the default.
        Intent intent = new Intent(context, ProjectCordovaActivity.class).putExtra("project_id", -2L);
        ProjectCordovaActivity project = Robolectric.buildActivity(ProjectCordovaActivity.class, intent).setup().get();
        // Keep-screen-on is checked as a window flag right after setup. Fullscreen is checked in
        // the decor view's system UI visibility only after window focus is given.
        assertTrue((project.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        project.onWindowFocusChanged(true);
        assertTrue((project.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }
}
