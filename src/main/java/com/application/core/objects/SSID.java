package com.application.core.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wi-Fi network name, with whether it is the current network and whether it is checked in the SSID
 * dialog. Two SSIDs are equal by name.
 */
public class SSID extends Obj {
    /**
     * Name key.
     */
    private static final String KEY_NAME = "name";
    /**
     * Current key.
     */
    private static final String KEY_CURRENT = "current";
    /**
     * Checked key.
     */
    private static final String KEY_CHECKED = "checked";

    private final String name;
    private boolean current;
    private boolean checked;

    /**
     * Instantiates a new SSID.
     *
     * @param name String
     */
    public SSID(String name) {
        this.name = name;
    }

    /**
     * Instantiates a new SSID from the object that getObject writes.
     *
     * @param object JSONObject
     * @throws JSONException
     */
    public SSID(JSONObject object) throws JSONException {
        this(object.getString(KEY_NAME));
        this.current = object.optBoolean(KEY_CURRENT);
        this.checked = object.optBoolean(KEY_CHECKED);
    }

    public String getName() {
        return name;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Returns json object.
     *
     * @return
     */
    @Override
    JSONObject getObject() {
        try {
            JSONObject json = super.getObject();
            json.put(KEY_NAME, name);
            json.put(KEY_CURRENT, current);
            json.put(KEY_CHECKED, checked);
            return json;
        } catch (JSONException exception) {
            return null;
        }
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof SSID && (name == null ? ((SSID) object).name == null : name.equals(((SSID) object).name));
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
