/*
 * Stores a text preference in the current project record through DatabaseHelper instead of shared
 * preferences, with leading and trailing whitespace removed. Entered text is trimmed both before
 * change listeners see it and when it is set. Saving goes through updateCurrentProject and loading
 * through getCurrentProjectString.
 */
package com.application.core.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.application.core.database.DatabaseHelper;

public class DatabaseEditTextPreference extends EditTextPreference {
    public DatabaseEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DatabaseEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatabaseEditTextPreference(Context context) {
        super(context);
    }

    @Override
    protected boolean callChangeListener(Object newValue) {
        // Listeners get the trimmed text, so a listener approves the same value that setText later
        // stores. For example, "  Home " becomes "Home". A non-String value would fail the cast.
        return super.callChangeListener(newValue == null ? null : ((String) newValue).trim());
    }

    @Override
    public void setText(String text) {
        // Trimming here as well covers text set directly by code, not only text from the dialog.
        super.setText(text == null ? null : text.trim());
    }

    @Override
    protected boolean persistString(String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(getKey(), value);
        DatabaseHelper.getInstance(getContext()).updateCurrentProject(contentValues);
        // Reports success without checking what updateCurrentProject did.
        return true;
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return DatabaseHelper.getInstance(getContext()).getCurrentProjectString(getKey(), defaultReturnValue);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // Forces a restore from the database on attach, so the text reflects the current project.
        onSetInitialValue(true, null);
    }
}
