package com.application.core.objects;

import java.util.Vector;

import org.json.JSONArray;

/**
 * Abstract array.
 */
abstract class Array<E> extends Vector<E> {
    JSONArray getArray() {
        return new JSONArray();
    }

    /**
     * Overrides json array toString method.
     *
     * @return
     */
    @Override
    public String toString() {
        return getArray().toString();
    }
}
