package com.application.core.objects;

import org.json.JSONObject;

/**
 * JSON Object.
 */
abstract class Obj {
    /**
     * Returns json object representation.
     *
     * @return
     */
    JSONObject getObject() {
        return new JSONObject();
    }

    /**
     * Overrides json object toString.
     *
     * @return
     */
    @Override
    public String toString() {
        return getObject().toString();
    }
}
