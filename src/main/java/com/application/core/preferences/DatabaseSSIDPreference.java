/*
 * Saves the SSID selection from SSIDPreference into the current project record instead of shared
 * preferences, keyed by the preference key. The value is the JSON array string built when the
 * dialog is confirmed, and it is read again from the database on each attach.
 */
package com.application.core.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.application.core.database.DatabaseHelper;

public class DatabaseSSIDPreference extends SSIDPreference {

    public DatabaseSSIDPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(getKey(), value);
        DatabaseHelper.getInstance(getContext()).updateCurrentProject(contentValues);
        return true;
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return DatabaseHelper.getInstance(getContext()).getCurrentProjectString(getKey(), defaultReturnValue);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // The inherited onSetInitialValue parses the stored string into the saved SSID set used to
        // pre-check the dialog.
        onSetInitialValue(true, null);
    }
}
