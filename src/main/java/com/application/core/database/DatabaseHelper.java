/*
 * Keeps the app's single SQLite database of projects: getInstance hands out one shared helper,
 * onCreate builds the schema from SQL statements stored in an XML resource, and onUpgrade moves
 * version 3 data into the current column layout. Callers create, read, update and delete rows of
 * the projects table, and getProjects can put a tutorial entry ahead of the stored rows. A
 * remembered project id, set by getProject and createProject, is the one the getCurrent and
 * updateCurrent methods act on, so their results depend on which project was loaded or created
 * last.
 */
package com.application.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.application.core.MainApplication;
import com.application.core.R;
import com.application.core.objects.BaseProject;
import com.application.core.objects.SSID;
import com.application.core.objects.SSIDs;
import com.application.core.objects.TutorialProject;
import com.application.core.utils.AESCrypt;

import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatabaseHelper extends SQLiteOpenHelper {
    /** Logging tag. */
    private static final String TAG = "DatabaseHelper";

    /** App database name. */
    private static final String DATABASE_NAME = "User_Data.sqlite";
    /** App database version. */
    private static final int DATABASE_VERSION = 4;
    /** {@link #TABLE_PROJECTS} table name. */
    private static final String TABLE_PROJECTS = "projects";
    /** Application context. */
    private final Context context;
    /** The only instance of this class, used by all calling activities. */
    private static DatabaseHelper mInstance = null;

    /**
     * Id of the project last loaded through getProject or created; it stays 0 until one of those
     * runs and is shared by every caller of the single instance.
     */
    private long currentProjectId;

    /**
     * Lazily builds the one helper; synchronized so two threads calling at once can't each create
     * an instance.
     */
    public static synchronized DatabaseHelper getInstance(Context context)
    {
        // Use the application context so an Activity's context is not leaked.
        if (mInstance == null)
        {
            mInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Constructor.
     *
     * @param context Application context.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Save context for read it later.
        this.context = context;
    }

    /**
     * Called when the database is created for the first time.
     *
     * @param db The database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema comes from the raw resource R.raw.sql: each statement element's first child
        // node holds one SQL statement, run in document order, so a statement that depends on
        // another must come after it. An exception ends the loop and leaves the statements already
        // run in place.
        try {
            // Open xml file.
            InputStream stream = context.getResources().openRawResource(R.raw.sql);
            // Parse xml.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            Document document;
            try {
                document = documentBuilder.parse(stream, null);
            } finally {
                // The stream is closed once parsing ends, whether or not it succeeded, since the
                // parsed Document no longer needs it.
                stream.close();
            }
            // Get and execute all sql statements from xml.
            NodeList list = document.getElementsByTagName("statement");

            for (int i = 0; i < list.getLength(); i++) {
                Node statement = list.item(i);
                db.execSQL(statement.getChildNodes().item(0).getNodeValue());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Called when the database needs to be upgraded.
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version 3 database is migrated; any other old version reaches the throw below.
        if (oldVersion == 3) {
            // SQLite can't drop columns, so copy the data into a new table and replace the old one.
            try {
                // Save the default project id to the preferences manager.
                Cursor cursor = db.rawQuery("SELECT _id FROM projects WHERE is_default = 1;", null);

                // The is_default column disappears in the rebuilt table, so the flagged row's id
                // is first saved in the ClientPrefs file under pref_default_project; if no row is
                // flagged nothing is written, and with several only the first returned is kept.
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            // Save default project in preferences.
                            context.getSharedPreferences("ClientPrefs", Context.MODE_PRIVATE)
                                    .edit().putLong("pref_default_project", cursor.getLong(0))
                                    .apply();
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // Delete columns.
                db.execSQL("CREATE TABLE temp (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "label VARCHAR, " +
                        "username VARCHAR, " +
                        "password VARCHAR, " +
                        "host VARCHAR, " +
                        "port INTEGER, " +
                        "https INTEGER DEFAULT 1, " +
                        "ssid VARCHAR, " +
                        "remoteHost VARCHAR, " +
                        "remotePort INTEGER, " +
                        "remoteHttps INTEGER DEFAULT 1, " +
                        "useLocalContents INTEGER DEFAULT 1" +
                        ");");
                // Columns are copied by position into temp's twelve columns: private_ip becomes
                // host, public_ip and public_port become remoteHost and remotePort, port is set to
                // 443, and https, remoteHttps and useLocalContents to 1. Ids are kept, so the
                // saved default id still matches its row.
                db.execSQL("INSERT INTO temp SELECT " +
                        "_id, label, " +
                        "username, password, " +
                        "private_ip, 443, 1, ssid, " +
                        "public_ip, public_port, " +
                        "1, 1 FROM " + TABLE_PROJECTS + ";");
                db.execSQL("DROP TABLE " + TABLE_PROJECTS + ";");
                // SQLite table names are case-insensitive, so Temp names the temp table created
                // above.
                db.execSQL("ALTER TABLE Temp RENAME TO " + TABLE_PROJECTS + ";");
            } catch (Exception ignored) {
            }
        } else {
            throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

    private long getCurrentProjectId() {
        return currentProjectId;
    }

    public void updateCurrentProject(ContentValues values) {
        updateProject(getCurrentProjectId(), values);
    }

    public String getCurrentProjectString(String column, String defaultValue) {
        return getProjectString(getCurrentProjectId(), column, defaultValue);
    }

    public boolean getCurrentProjectBoolean(String column, boolean value) {
        return getProjectBoolean(getCurrentProjectId(), column, value);
    }

    /**
     * Rows come sorted by label; with the tutorial enabled, a MergeCursor reads the tutorial
     * cursor first and then the stored rows, so the tutorial is the first entry.
     */
    public Cursor getProjects() {
        Cursor projectsCursor = getReadableDatabase().query(TABLE_PROJECTS, null, null,
                null, null, null, "label");

        if (showTutorial()) {
            // Add tutorial project to the list.
            Cursor tutorialCursor = new TutorialProject(context).getCursor();
            return new MergeCursor(new Cursor[]{tutorialCursor, projectsCursor});
        } else {
            return projectsCursor;
        }
    }

    /**
     * Besides building the project, this makes projectId the current one for later getCurrent and
     * updateCurrent calls.
     */
    public BaseProject getProject(long projectId) {
        currentProjectId = projectId;
        return BaseProject.newInstance(context, projectId);
    }

    public BaseProject getCurrentProject() {
        return getProject(currentProjectId);
    }

    /**
     * The lookup is by primary key, so at most one row matches; the default is replaced only when
     * that row exists, so an unknown id returns value as passed.
     */
    public String getProjectString(long projectId, String column, String value) {
        String select = BaseColumns._ID + " = ?";

        Cursor cursor = getReadableDatabase().query(TABLE_PROJECTS, null, select, new String[]{String.valueOf(projectId)}, null, null, null);

        while (cursor.moveToNext()) {
            value = cursor.getString(cursor.getColumnIndex(column));
        }

        cursor.close();
        return value;
    }

    /**
     * Same lookup as getProjectString, read as an int.
     */
    public int getProjectInt(long projectId, String column, int value) {
        String select = BaseColumns._ID + " = ?";

        Cursor cursor = getReadableDatabase().query(TABLE_PROJECTS, null, select, new String[]{String.valueOf(projectId)}, null, null, null);

        while (cursor.moveToNext()) {
            value = cursor.getInt(cursor.getColumnIndex(column));
        }

        cursor.close();
        return value;
    }

    /**
     * Booleans are stored as integers: the default becomes 1 or 0, and only a stored 1 reads as
     * true, so 0 or any other number, such as 2, reads as false.
     */
    public boolean getProjectBoolean(long projectId, String column, boolean value) {
        return getProjectInt(projectId, column, value ? 1 : 0) == 1;
    }

    private long getProjectsCount(String label) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_PROJECTS, "label = ?", new String[]{label});
    }

    private BaseProject createProject(final ContentValues contentValues) {
        // insert returns the new row id, or -1 when the row can't be written, and that value
        // becomes the current id before the project is loaded.
        currentProjectId = getWritableDatabase().insert(TABLE_PROJECTS, null, contentValues);
        return getProject(currentProjectId);
    }

    /**
     * Appends an increasing number until no row has the label. Example: with Home and Home 1
     * stored, Home and Home 1 are both taken, so Home 2 is returned. Each try costs one count
     * query.
     */
    private String uniqueLabel(final String label) {
        int count = 1;
        String newLabel = label;
        while (getProjectsCount(newLabel) > 0)
            newLabel = String.format(Locale.getDefault(), "%s %d", label, count++);

        return newLabel;
    }

    /**
     * A blank project: a unique default label, empty username and password, and https and
     * remoteHttps from boolean resources; other columns keep the table's defaults.
     */
    public BaseProject createProject() {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("label", uniqueLabel(context.getString(R.string.project_default_label)));
        contentValues.put("username", "");
        contentValues.put("password", "");
        contentValues.put("https", context.getResources().getBoolean(R.bool.https));
        contentValues.put("remoteHttps", context.getResources().getBoolean(R.bool.remoteHttps));
        return createProject(contentValues);
    }

    /**
     * Maps an imported JSON object onto columns: the private_ keys fill host, port and https, the
     * public_ keys fill the remote columns, and local_content fills useLocalContents. Missing keys
     * fall back to empty text, port 0, the resource flags or true.
     */
    public BaseProject createProject(final JSONObject object) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("label", uniqueLabel(object.optString("label",
                context.getString(R.string.project_default_label))));
        contentValues.put("username", object.optString("username", ""));
        contentValues.put("password", object.optString("password", ""));
        contentValues.put("host", object.optString("private_ip", ""));
        contentValues.put("port", object.optInt("private_port", 0));
        contentValues.put("https", object.optBoolean("private_https", context.getResources().getBoolean(R.bool.https)));

        // The ssid column is set only when the JSON has an ssid array; each entry is wrapped in an
        // SSID, the list is stored as the text of SSIDs.getArray(), and an entry getString can't
        // read throws JSONException out of this method.
        JSONArray array = object.optJSONArray("ssid");
        if (array != null) {
            SSIDs ssids = new SSIDs();
            for (int index = 0; index < array.length(); index++) {
                ssids.add(new SSID(array.getString(index)));
            }

            contentValues.put("ssid", ssids.getArray().toString());
        }

        contentValues.put("remoteHost", object.optString("public_ip", ""));
        contentValues.put("remotePort", object.optInt("public_port", 0));
        contentValues.put("remoteHttps", object.optBoolean("public_https", context.getResources().getBoolean(R.bool.remoteHttps)));
        contentValues.put("useLocalContents", object.optBoolean("local_content", true));
        return createProject(contentValues);
    }

    /**
     * Accepts an encrypted payload or plain JSON: data is first decrypted with the app_secret
     * string, and if that throws, the original text is parsed instead. Text that is neither makes
     * the JSONObject constructor throw.
     */
    public BaseProject createProject(final String data) throws Exception {
        String json = data;
        try {
            json = AESCrypt.decrypt(data, context.getString(R.string.app_secret));
        } catch (Exception ignored) {
        }

        return createProject(new JSONObject(json));
    }

    private void updateProject(long projectId, ContentValues contentValues) {
        getWritableDatabase().update(TABLE_PROJECTS, contentValues, BaseColumns._ID + " = ?", new String[]{String.valueOf(projectId)});
    }

    /**
     * Deletes the rows with one statement of bound placeholders. Example: ids {3, 7} give _id IN
     * (?, ?) with arguments 3 and 7.
     */
    public void removeProjects(long[] selected) {
        String whereClause = BaseColumns._ID + " IN (" + getInClause(selected.length) + ")";
        getWritableDatabase().delete(TABLE_PROJECTS, whereClause, getStringIds(selected));
    }

    /**
     * Builds size comma-separated placeholders, e.g. 3 gives ?, ?, ?, one for each id
     * removeProjects binds.
     */
    private String getInClause(final int size) {
        StringBuilder builder = new StringBuilder("");
        for (int i = 0; i < size; i++) {
            if (i > 0)
                builder.append(", ");

            builder.append("?");
        }

        return builder.toString();
    }

    /**
     * Bind arguments are passed as strings, so ids are converted in the same order as their
     * placeholders.
     */
    private String[] getStringIds(long[] ids) {
        String stringIds[] = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            stringIds[i] = String.valueOf(ids[i]);

        return stringIds;
    }

    /**
     * The tutorial shows only when the application has one and pref_tutorial in the default
     * preferences isn't turned off; an unset preference counts as on.
     */
    private boolean showTutorial() {
        return MainApplication.hasTutorial() && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_tutorial", true);
    }
}
