package com.application.core.objects;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * SSIDs.
 */
public class SSIDs extends Array<SSID> {
    /**
     * Instantiates new SSIDs.
     */
    public SSIDs() {
    }

    /**
     * Instantiates new SSIDs.
     *
     * @param ssid the ssiD
     */
    public SSIDs(SSID ssid) {
        super();
        add(ssid);
    }

    /**
     * Instantiates new SSIDs.
     *
     * @param array
     * @throws JSONException
     */
    public SSIDs(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            add(new SSID(array.getJSONObject(i)));
        }
    }

    /**
     * Returns json array of objects.
     *
     * @return
     */
    @Override
    public JSONArray getArray() {
        JSONArray array = super.getArray();
        for (int i = 0; i < size(); i++) {
            array.put(get(i).getObject());
        }
        return array;
    }

    /**
     * Returns json array of names.
     *
     * @return
     */
    JSONArray getStringArray() {
        JSONArray array = super.getArray();
        for (int i = 0; i < size(); i++) {
            array.put(get(i).getName());
        }
        return array;
    }
}
