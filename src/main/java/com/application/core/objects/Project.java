/*
 * Supplies each project setting from the database row of the inherited identifier, through the
 * typed getters of the DatabaseHelper singleton with a default for each key. Every getter call
 * goes back to DatabaseHelper, so values edited in the database show up on the next call.
 */
package com.application.core.objects;

import android.content.Context;

import com.application.core.R;
import com.application.core.database.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Project from database.
 */
public class Project extends BaseProject {
    public Project(Context context, long identifier) {
        super(context, identifier);
    }

    public Project(Context context, JSONObject json) throws JSONException {
        super(context, json);
    }

    @Override
    public long getId() {
        // Reads the stored "_id" column and gives -1 when it is absent, which can differ from
        // getIdentifier, the value this object was built with.
        return getProjectInt("_id", -1);
    }

    @Override
    public String getLabel() {
        return getProjectString("label", null);
    }

    @Override
    public String getUsername() {
        return getProjectString("username", null);
    }

    @Override
    public String getPassword() {
        return getProjectString("password", null);
    }

    @Override
    public String getLocalHost() {
        return getProjectString("host", null);
    }

    @Override
    public int getLocalPort() {
        // 0 when unset, which getAuthority treats as having no explicit port.
        return getProjectInt("port", 0);
    }

    @Override
    public boolean isLocalHttps() {
        // A missing value falls back to the boolean resource R.bool.https.
        return getProjectBoolean("https", getBoolean(R.bool.https));
    }

    @Override
    public SSIDs getSSIDs() {
        // The stored text goes through toSSIDs, so it may be a JSON array or a bare name; a
        // missing value gives null.
        return Project.toSSIDs(getProjectString("ssid", null));
    }

    @Override
    public String getRemoteHost() {
        return getProjectString("remoteHost", null);
    }

    @Override
    public int getRemotePort() {
        return getProjectInt("remotePort", 0);
    }

    @Override
    public boolean isRemoteHttps() {
        return getProjectBoolean("remoteHttps", getBoolean(R.bool.remoteHttps));
    }

    @Override
    public boolean useLocalContents() {
        // Defaults to true, so downloaded local content is used unless it is turned off.
        return getProjectBoolean("useLocalContents", true);
    }

    /**
     * Returns integer from project table.
     *
     * @param key          String
     * @param defaultValue int
     * @return
     */
    private int getProjectInt(String key, int defaultValue) {
        // Each lookup goes through the DatabaseHelper singleton, keyed by this project's
        // identifier.
        return DatabaseHelper.getInstance(getContext()).getProjectInt(getIdentifier(), key, defaultValue);
    }

    /**
     * Returns string from project table.
     *
     * @param key          String
     * @param defaultValue String
     * @return
     */
    private String getProjectString(String key, String defaultValue) {
        return DatabaseHelper.getInstance(getContext()).getProjectString(getIdentifier(), key, defaultValue);
    }

    /**
     * Returns boolean from project table.
     *
     * @param key          String
     * @param defaultValue boolean
     * @return
     */
    private boolean getProjectBoolean(String key, boolean defaultValue) {
        return DatabaseHelper.getInstance(getContext()).getProjectBoolean(getIdentifier(), key, defaultValue);
    }

    @Override
    public boolean isWriteable() {
        // Database-backed projects can always be edited.
        return true;
    }
}
