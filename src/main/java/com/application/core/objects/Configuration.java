package com.application.core.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App configuration object.
 */
public class Configuration {
    /**
     * To redirect context menu favourites to compatible html versions.
     */
    private static final String TAG_SHOW_FAVOURITES_IN_CONTEXT_MENU = "showFavouritesInContextMenu";
    /**
     * To indicate whether the application's schema change after the page is loaded and not reloaded.
     */
    private static final String TAG_IS_JS_RELOAD_SUPPORTED = "isJsReloadSupported";
    /**
     * Indicated whether the database is required.
     */
    private static final String TAG_DB_IS_REQUIRED = "dbIsRequired";
    /**
     * Relative path to download database.
     */
    private static final String TAG_DB_RELATIVE_PATH = "dbRelativePath";
    /**
     * Download HTML tag.
     */
    private static final String TAG_DOWNLOAD_HTML = "downloadHTML";
    /**
     * Indicated whether the database is required.
     */
    private final boolean dbIsRequired;
    /**
     * To redirect context menu favourites to compatible html versions.
     */
    private final boolean showFavouritesInContextMenu;
    /**
     * Relative path to download database.
     */
    private final String dbRelativePath;
    /**
     * To indicate whether the application's schema change after the page is loaded and not reloaded.
     */
    private final boolean isJsReloadSupported;
    /**
     * Download HTML tag.
     */
    private final LocalContent downloadHTML;

    /**
     * Instantiates a new Configuration.
     *
     * @param json JSONObject
     * @throws JSONException the json exception
     */
    public Configuration(JSONObject json) throws JSONException {
        this.dbIsRequired = json.getBoolean(TAG_DB_IS_REQUIRED);
        this.dbRelativePath = json.optString(TAG_DB_RELATIVE_PATH);
        this.isJsReloadSupported = json.optBoolean(TAG_IS_JS_RELOAD_SUPPORTED);
        this.showFavouritesInContextMenu = json.getBoolean(TAG_SHOW_FAVOURITES_IN_CONTEXT_MENU);
        JSONObject downloadHTML = json.optJSONObject(TAG_DOWNLOAD_HTML);
        this.downloadHTML = downloadHTML != null ? new LocalContent(downloadHTML) : null;
    }

    /**
     * Default configuration object.
     */
    public Configuration() {
        this.dbIsRequired = false;
        this.isJsReloadSupported = false;
        this.dbRelativePath = null;
        this.showFavouritesInContextMenu = false;
        this.downloadHTML = null;
    }

    /**
     * Returns json object.
     *
     * @return
     */
    public JSONObject getObject() {
        try {
            JSONObject json = new JSONObject();
            json.put(TAG_DB_IS_REQUIRED, dbIsRequired());
            json.put(TAG_DB_RELATIVE_PATH, getDbRelativePath());
            json.put(TAG_IS_JS_RELOAD_SUPPORTED, isJsReloadSupported());
            json.put(TAG_SHOW_FAVOURITES_IN_CONTEXT_MENU, showFavouritesInContextMenu());
            if (getDownloadHTML() != null) {
                json.put(TAG_DOWNLOAD_HTML, getDownloadHTML().getObject());
            }
            return json;
        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * Indicated whether the database is required.
     *
     * @return
     */
    public boolean dbIsRequired() {
        return dbIsRequired;
    }

    /**
     * To indicate whether the application's schema change after the page is loaded and not reloaded.
     *
     * @return
     */
    public boolean isJsReloadSupported() {
        return isJsReloadSupported;
    }

    /**
     * Relative path to download database.
     *
     * @return
     */
    public String getDbRelativePath() {
        return dbRelativePath;
    }

    /**
     * To redirect context menu favourites to compatible html versions.
     *
     * @return
     */
    public boolean showFavouritesInContextMenu() {
        return showFavouritesInContextMenu;
    }

    /**
     * Version configuration.
     *
     * @return
     */
    public LocalContent getDownloadHTML() {
        return downloadHTML;
    }

    /**
     * Overrides toString method.
     *
     * @return
     */
    @Override
    public String toString() {
        return getObject().toString();
    }
}
