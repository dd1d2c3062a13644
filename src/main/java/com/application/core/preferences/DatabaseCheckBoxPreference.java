/*
 * Stores a checkbox preference's value in the current project record through DatabaseHelper
 * instead of shared preferences, using the preference key as the field name. Writes go through
 * updateCurrentProject and reads through getCurrentProjectBoolean, and the value is read again
 * each time the preference is attached to a hierarchy.
 */
package com.application.core.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.application.core.database.DatabaseHelper;

public class DatabaseCheckBoxPreference extends CheckBoxPreference {

    public DatabaseCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DatabaseCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatabaseCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected boolean persistBoolean(boolean value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(getKey(), value);
        DatabaseHelper.getInstance(getContext()).updateCurrentProject(contentValues);
        // Returns true so the framework treats the write as done; the helper's result is not
        // checked.
        return true;
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        return DatabaseHelper.getInstance(getContext()).getCurrentProjectBoolean(getKey(), defaultReturnValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Both arguments are ignored and a restore is forced, so the checked state always comes
        // from getPersistedBoolean (the database) and never from the XML default.
        super.onSetInitialValue(true, null);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // Reads the project value again on every attach, so the checkbox matches the current
        // project at that point.
        onSetInitialValue(true, null);
    }
}
