/*
 * Shows the preference screen from R.xml.preferences, keeps the orientation summary in step with
 * the stored value, and offers static getters that read the same settings without the fragment.
 * Clicks on the install-CA and clear-archives entries, and a recognised orientation change, are
 * not handled here but posted as EventBus events for subscribers. Entries that do not apply are
 * removed as the screen is built: the tutorial when the app has none, orientation when the device
 * neither rotates nor is a tablet. The change listener is registered only between onResume and
 * onPause, so changes made while paused are not acted on.
 */
package com.application.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.application.core.events.ClearArchivesEvent;
import com.application.core.events.InstallCertificationAuthorityEvent;
import com.application.core.events.RequestOrientationEvent;
import com.application.core.objects.TutorialProject;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment for editing settings.
 */
public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG_SETTINGS_FRAGMENT = "tag_settings_fragment";

    // Shared preferences.
    public static final String PREFS_NAME = "ClientPrefs";
    /**
     * Key of the category that entries are removed from; these keys must match those in
     * R.xml.preferences, or findPreference returns null.
     */
    public static final String KEY_PREF_GENERAL = "pref_general";
    /**
     * Stored in the PREFS_NAME file, not in the default preferences that the screen and the
     * getters below use, so it is read and removed there.
     */
    public static final String KEY_PREF_DEFAULT_PROJECT = "pref_default_project";
    public static final String KEY_PREF_AUTOSTART_PROJECT = "pref_autostart_project";
    public static final String KEY_PREF_FULLSCREEN = "pref_fullscreen";
    public static final String KEY_PREF_KEEP_SCREEN_ON = "pref_keep_screen_on";
    public static final String KEY_PREF_ORIENTATION = "pref_orientation";
    public static final String KEY_PREF_TUTORIAL = "pref_tutorial";
    public static final String KEY_PREF_INSTALL_CA = "pref_install_ca";
    public static final String KEY_PREF_CLEAR_ARCHIVES = "pref_clear_archives";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Must run before any findPreference call, which returns null until the preferences are
        // added.
        addPreferencesFromResource(R.xml.preferences);

        findPreference(KEY_PREF_INSTALL_CA).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                EventBus.getDefault().post(new InstallCertificationAuthorityEvent());
                // Returning true marks the click as handled.
                return true;
            }
        });

        findPreference(KEY_PREF_CLEAR_ARCHIVES).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                EventBus.getDefault().post(new ClearArchivesEvent());
                return true;
            }
        });

        if (!MainApplication.hasTutorial()) {
            PreferenceCategory generalPreferenceCategory = (PreferenceCategory) findPreference(KEY_PREF_GENERAL);
            generalPreferenceCategory.removePreference(findPreference(KEY_PREF_TUTORIAL));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set summaries.
        ListPreference orientationListPreference = (ListPreference) findPreference(KEY_PREF_ORIENTATION);
        // findIndexOfValue gives -1 for a value that is not an entry value, including the empty
        // default when nothing is stored, and the summary then stays as declared.
        int index = orientationListPreference.findIndexOfValue(getPreferenceScreen().getSharedPreferences().getString(KEY_PREF_ORIENTATION, ""));
        if (index >= 0) {
            orientationListPreference.setSummary(orientationListPreference.getEntries()[index]);
        }

        // Only show orientation preference if the device can rotate or is a tablet.
        if (!MainApplication.canRotate() && !MainApplication.isTablet()) {
            PreferenceCategory generalPreferenceCategory = (PreferenceCategory) findPreference(KEY_PREF_GENERAL);
            generalPreferenceCategory.removePreference(orientationListPreference);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(R.string.settings_title);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case KEY_PREF_ORIENTATION:
                // Set summary.
                ListPreference orientationListPreference = (ListPreference) findPreference(key);
                int index = orientationListPreference.findIndexOfValue(sharedPreferences.getString(key, ""));
                // A stored value outside the entry values (index -1) neither changes the summary
                // nor posts RequestOrientationEvent.
                if (index >= 0) {
                    orientationListPreference.setSummary(orientationListPreference.getEntries()[index]);
                    EventBus.getDefault().post(new RequestOrientationEvent());
                }
                break;

            case KEY_PREF_TUTORIAL:
                // Remove the stored default project if it is the tutorial project (id -2).
                SharedPreferences prefs = getActivity().getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE);
                // Runs whenever the tutorial setting changes, whether it was switched on or off;
                // the default -1 covers a file with no default project.
                if (prefs.getLong(KEY_PREF_DEFAULT_PROJECT, -1) == TutorialProject.TUTORIAL_ID) {
                    prefs.edit().remove(KEY_PREF_DEFAULT_PROJECT).apply();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so only a resumed fragment reacts to changes.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        ((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * These getters read the default shared preferences, the store the preference screen writes;
     * each default below applies only when the key was never stored.
     */
    @NonNull
    public static String getOrientation(Context context) {
        // Falls back to R.string.default_orientation.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                SettingsFragment.KEY_PREF_ORIENTATION,
                context.getString(R.string.default_orientation));
    }

    public static boolean getAutostartProject(Context context) {
        // Autostart is on until it is turned off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                SettingsFragment.KEY_PREF_AUTOSTART_PROJECT, true);
    }

    public static boolean getKeepScreenOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                SettingsFragment.KEY_PREF_KEEP_SCREEN_ON, false);
    }

    public static boolean getFullscreen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                SettingsFragment.KEY_PREF_FULLSCREEN, false);
    }

    private ActionBar getActionBar() {
        // Throws ClassCastException unless the host activity is a MainActivity.
        return ((MainActivity) getActivity()).getSupportActionBar();
    }
}
