/*
 * Supplies a fixed, read-only project whose settings all come from app resources rather than
 * stored data, identified by the constant -2. getCursor packs the same getters into a single-row
 * cursor with named columns, so code that reads project cursors can handle the tutorial like any
 * other project.
 */
package com.application.core.objects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.application.core.R;

public class TutorialProject extends BaseProject {

    /**
     * Fixed identifier passed to the superclass and returned by getId, so the tutorial's id never
     * depends on stored data.
     */
    public static final int TUTORIAL_ID = -2;

    public TutorialProject(Context context) {
        super(context, TUTORIAL_ID);
    }

    @Override
    public String getLabel() {
        return getString(R.string.tutorial_label);
    }

    @Override
    public String getUsername() {
        return getString(R.string.tutorial_username);
    }

    @Override
    public String getPassword() {
        return getString(R.string.tutorial_password);
    }

    /**
     * Reads the remote host resource, so the local and remote host values are equal; the local
     * port and HTTPS getters below read the remote resources in the same way.
     */
    @Override
    public String getLocalHost() {
        return getString(R.string.tutorial_remote_host);
    }

    @Override
    public int getLocalPort() {
        return getInteger(R.integer.tutorial_remote_port);
    }

    @Override
    public boolean isLocalHttps() {
        return getBoolean(R.bool.tutorial_remote_https);
    }

    @Override
    public SSIDs getSSIDs() {
        return new SSIDs(new SSID("prova"));
    }

    @Override
    public String getRemoteHost() {
        return getString(R.string.tutorial_remote_host);
    }

    @Override
    public int getRemotePort() {
        return getInteger(R.integer.tutorial_remote_port);
    }

    @Override
    public boolean isRemoteHttps() {
        return getBoolean(R.bool.tutorial_remote_https);
    }
    
    @Override
    public boolean useLocalContents() {
    	return getBoolean(R.bool.tutorial_use_local_contents);
    }

    @Override
    public boolean isWriteable() {
        return false;
    }

    public Cursor getCursor() {
        // Booleans become "1" or "0", numbers become decimal strings, and the ssid column is left
        // empty; for example, a port resource of 443 with HTTPS on gives "443" and "1".
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "label", "username", "password", "host", "port", "https", "ssid", "remoteHost", "remotePort", "remoteHttps", "useLocalContents"});
        cursor.addRow(new String[]{String.valueOf(getIdentifier()), getLabel(), getUsername(), getPassword(), getLocalHost(), String.valueOf(getLocalPort()), String.valueOf(isLocalHttps() ? 1 : 0),  "", getRemoteHost(), String.valueOf(getRemotePort()), String.valueOf(isRemoteHttps() ? 1 : 0), String.valueOf(useLocalContents() ? 1 : 0)});
        return cursor;
    }

	@Override
	public long getId() {
		return TUTORIAL_ID;
	}
}
