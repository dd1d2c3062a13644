package com.application.core.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local version configuration.
 */
public class LocalContent {
    /**
     * Tag key.
     */
    private static final String KEY_TAG = "tag";
    /**
     * Enabled key.
     */
    private static final String KEY_ENABLED = "enabled";

    /**
     * Tag.
     */
    private final String tag;
    /**
     * Enabled.
     */
    private final boolean enabled;
    /**
     * Original json object.
     */
    private final JSONObject object;

    /**
     * Instantiates a new Version configuration.
     *
     * @param object
     * @throws JSONException
     */
    public LocalContent(JSONObject object) throws JSONException {
        this.object = object;
        this.tag = object.getString(KEY_TAG);
        this.enabled = object.getBoolean(KEY_ENABLED);
    }

    /**
     * Returns the tag.
     *
     * @return
     */
    public String getTag() {
        return tag;
    }

    /**
     * Indicates whether the download html is enabled.
     *
     * @return
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the original json object.
     *
     * @return
     */
    public JSONObject getObject() {
        return object;
    }

    /**
     * Overrides to string method.
     *
     * @return
     */
    @Override
    public String toString() {
        return object.toString();
    }
}
