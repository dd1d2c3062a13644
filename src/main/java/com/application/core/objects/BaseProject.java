/*
 * Models a connectable project. Subclasses supply the credentials, local and remote addresses and
 * flags, and this class derives from them the connection URL, the file layout under app storage
 * and the serialised forms. Callers get a project ready in three steps: loadConfiguration fetches
 * and keeps the Configuration, which loadDatabase and loadSuite then need, because both the
 * database path and the suite's tag come from it. Each step first uses what is already in memory
 * or on disk and downloads only when it is missing, and an UnTarGzAsyncTask then extracts the
 * downloaded suite archive. The configuration loader, REST client and extraction task are created
 * lazily and held per instance, so cancelAllRequests and certificate trust act on this project's
 * own clients.
 */
package com.application.core.objects;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.application.core.BuildConfig;
import com.application.core.ConfigurationLoader;
import com.application.core.ConnectivityBroadcastReceiver;
import com.application.core.R;
import com.application.core.RestClient;
import com.application.core.UnTarGzAsyncTask;
import com.application.core.utils.AESCrypt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Project object.
 */
public abstract class BaseProject {
    /**
     * Tag for logging purposes.
     */
    private static final String TAG = "BaseProject";
    /**
     * App context.
     */
    private final Context context;
    /**
     * Project identifier.
     */
    private final long identifier;
    /**
     * Remote configuration loader.
     */
    private ConfigurationLoader configurationLoader;
    /**
     * Rest client instance.
     */
    private RestClient restClient;
    /**
     * Assets async task.
     */
    private UnTarGzAsyncTask unTarGzAsyncTask;
    /**
     * Configuration object.
     */
    private Configuration configuration;

    /**
     * Creates the project for the given identifier; -2 is the tutorial project.
     *
     * @param context
     * @param id
     * @return
     */
    public static BaseProject newInstance(Context context, long id) {
        // Any identifier other than the tutorial one yields a database-backed Project, and nothing
        // here checks that a row for that id exists.
        return id == TutorialProject.TUTORIAL_ID ? new TutorialProject(context) : new Project(context, id);
    }

    /**
     * Instantiates a new Project.
     *
     * @param context
     * @param identifier
     */
    public BaseProject(Context context, long identifier) {
        this.context = context;
        this.identifier = identifier;
    }

    /**
     * Instantiates a new Project.
     *
     * @param context
     * @param json
     * @throws JSONException
     */
    public BaseProject(Context context, JSONObject json) throws JSONException {
        // Expects the shape produced by getObject, an "id" number and a required "configuration"
        // object; a missing key throws JSONException before the configuration is set.
        this(context, json.getInt("id"));
        JSONObject configuration = json.getJSONObject("configuration");
        this.configuration = new Configuration(configuration);
    }

    /**
     * Validates project attributes.
     *
     * @throws InvalidAttributeException
     */
    public void validate() throws InvalidAttributeException {
        // Checks run in a fixed order and the first failure wins, so the message names one problem
        // at a time; each message comes from string resources.
        if (getUsername() == null || getUsername().isEmpty()) {
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_username));
        }
        if (getPassword() == null || getPassword().isEmpty()) {
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_password));
        }
        // An SSID list is demanded only when the device is not on Ethernet, as reported by
        // ConnectivityBroadcastReceiver.isEthernet.
        if (!ConnectivityBroadcastReceiver.isEthernet(context) && (getSSIDs() == null || getSSIDs().isEmpty())) {
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_home_network));
        }
        // getHost returns the local or the remote host depending on the current network, so the
        // same project can pass here on one network and fail on another. This null-or-empty test
        // must stay before getHostUrl, because getAuthority calls host.length().
        if (getHost() == null || getHost().isEmpty()) {
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_address));
        }
        if (HttpUrl.parse(getHostUrl()) == null) {
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_address));
        }
        // Zero passes this check, and getAuthority then leaves the port out so the scheme's
        // default applies.
        if (getPort() < 0 || getPort() > 65535) {
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_port));
        }
    }

    /**
     * Returns SSIDs comma separated string.
     *
     * @param ssids SSIDs
     * @return
     */
    public static String printableSSIDs(SSIDs ssids) {
        // Joins the names with ", ": SSIDs named Home and Office give "Home, Office", while a null
        // or empty list gives an empty string.
        StringBuilder stringBuilder = new StringBuilder();
        if (ssids != null) {
            for (int i = 0; i < ssids.size(); i++) {
                if (i > 0) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(ssids.get(i).getName());
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Returns SSIDs object from string.
     *
     * @param string
     * @return
     */
    public static SSIDs toSSIDs(String string) {
        // Null input gives null rather than an empty list.
        SSIDs ssids = null;
        try {
            if (string != null) {
                // Text that parses as a JSON array of objects becomes one SSID per element, and
                // "[]" yields an empty list.
                ssids = new SSIDs(new JSONArray(string));
            }
        } catch (JSONException exception) {
            // Any text that is not such an array, such as a bare network name or an array holding
            // non-objects, is kept whole as a single SSID.
            ssids = new SSIDs(new SSID(string));
        }
        return ssids;
    }

    /**
     * Returns local scheme (http or https).
     *
     * @return
     */
    private String getLocalScheme() {
        return isLocalHttps() ? "https" : "http";
    }

    /**
     * Returns remote scheme (http or https).
     *
     * @return
     */
    private String getRemoteScheme() {
        return isRemoteHttps() ? "https" : "http";
    }

    /**
     * Returns projects directory path.
     *
     * @param context Context
     * @return
     */
    @NonNull
    private static File getProjectsPath(Context context) {
        // Project data lives under the app's private files directory, with one subdirectory per
        // identifier (see getPath).
        return new File(context.getFilesDir(), "projects");
    }

    /**
     * Returns archives directory path.
     *
     * @param context Context
     * @return
     */
    @NonNull
    private static File getArchivesPath(Context context) {
        // Archives live in the cache directory, which Android may clear; loadSuite downloads again
        // when the archive is gone and the suite is not yet extracted.
        return new File(context.getCacheDir(), "archives");
    }

    /**
     * Returns project directory path;
     *
     * @return
     */
    @NonNull
    public File getPath() {
        // Example: identifier 7 gives <files>/projects/7, which holds configuration.json,
        // database.db and www/.
        return new File(getProjectsPath(context), String.valueOf(identifier));
    }

    /**
     * Returns contents directory inside project.
     *
     * @return
     */
    @NonNull
    private File getLocalContentsPath() {
        return new File(getPath(), "www");
    }

    /**
     * Returns local content path.
     *
     * @param tag
     * @return
     */
    @NonNull
    private File getLocalContentPath(String tag) {
        return new File(getLocalContentsPath(), tag);
    }

    /**
     * Returns configuration file inside project.
     *
     * @return
     */
    @NonNull
    public File getConfigurationFile() {
        return new File(getPath(), "configuration.json");
    }

    /**
     * Returns archive file.
     *
     * @return
     */
    private File getArchiveFile() {
        // Needs a loaded configuration with a downloadHTML entry, whose tag names the archive: tag
        // v2 gives <cache>/archives/v2.tar.gz.
        return new File(getArchivesPath(context), configuration.getDownloadHTML().getTag() + ".tar.gz");
    }

    /**
     * Returns file containing suite contents.
     *
     * @return
     */
    private File getSuiteDirectory() {
        // Each tag is extracted into its own www/<tag> directory, so a changed tag makes loadSuite
        // fetch and extract again.
        return getLocalContentPath(configuration.getDownloadHTML().getTag());
    }

    /**
     * Returns the scheme for connecting to client.
     *
     * @return
     */
    private String getScheme() {
        // Scheme, host and port each call ConnectivityBroadcastReceiver.isLocal with the project's
        // SSIDs and pick the local or the remote setting from the answer.
        return ConnectivityBroadcastReceiver.isLocal(context, getSSIDs()) ? getLocalScheme() : getRemoteScheme();
    }

    /**
     * Returns the host for connecting to client.
     *
     * @return
     */
    private String getHost() {
        return ConnectivityBroadcastReceiver.isLocal(context, getSSIDs()) ? getLocalHost() : getRemoteHost();
    }

    /**
     * Returns the port for connecting to client.
     *
     * @return
     */
    private int getPort() {
        return ConnectivityBroadcastReceiver.isLocal(context, getSSIDs()) ? getLocalPort() : getRemotePort();
    }

    /**
     * Returns the authority for connecting to client.
     *
     * @return
     */
    private String getAuthority() {
        int port = getPort();
        String host = getHost();
        if (host.length() > 0 && port > 0) {
            return host + ":" + port;
        }
        return host;
    }

    /**
     * Returns url of internal content.
     *
     * @return
     */
    private String getInternalUrl() {
        return Uri.fromFile(new File(getSuiteDirectory(), "index.html")).toString();
    }

    /**
     * Returns url from host.
     *
     * @return
     */
    public String getHostUrl() {
        // Used both as the page URL and as the base for the database and suite downloads.
        return getScheme() + "://" + getAuthority();
    }

    /**
     * Returns the url for connecting to deploy.
     *
     * @return
     */
    public String getUrl() {
        // Without a configuration the result is "about:blank"; with one, the extracted local
        // content is chosen over the host whenever usingLocalContent holds.
        return configuration != null ? (usingLocalContent() ? getInternalUrl() : getHostUrl()) : "about:blank";
    }

    /**
     * Validates whether the downloaded html is capable of being executed.
     *
     * @return
     */
    public boolean usingLocalContent() {
        // True only when the project opts in, the configuration has a downloadHTML entry and that
        // entry is enabled; a null configuration gives false.
        if (configuration != null) {
            LocalContent downloadHTML = configuration.getDownloadHTML();
            return useLocalContents() && downloadHTML != null && downloadHTML.isEnabled();
        }
        return false;
    }

    /**
     * Load project configuration.
     */
    public void loadConfiguration(final LoadConfigurationHandler handler) {
        // A configuration already held is handed back synchronously, and no request is made.
        if (this.configuration != null) {
            handler.onConfigurationReady(this.configuration);
        } else {
            getConfigurationLoader().loadConfiguration(new ConfigurationLoader.LoadConfigurationHandler() {
                @Override
                public void onLoadConfigurationSucceeded(Configuration configuration) {
                    // Stores the result before notifying, so a handler that goes on to call
                    // loadDatabase or loadSuite already finds the configuration set.
                    BaseProject.this.setConfiguration(configuration);
                    handler.onConfigurationReady(configuration);
                }

                @Override
                public void onLoadConfigurationFailed(boolean sslError, String error) {
                    // The loader's (sslError, error) argument order is swapped into the handler's
                    // (error, sslError).
                    handler.onConfigurationFailed(error, sslError);
                }
            });
        }
    }

    /**
     * Load project database.
     */
    public void loadDatabase(final LoadDatabaseHandler handler) {
        // A database file already on disk is reused as it is; nothing checks whether it is
        // current.
        final File databaseFile = getDatabaseFile();
        if (databaseFile.exists()) {
            handler.onDatabaseReady(databaseFile);
        } else {
            // The URL is the current host URL plus the configuration's relative path, so
            // loadConfiguration must have succeeded first.
            getRestClient().loadDatabase(getHostUrl() + configuration.getDbRelativePath(), new RestClient.LoadDatabaseHandler() {
                @Override
                public void onLoadDatabaseSucceeded(File file) {
                    // Moves the downloaded file into the project directory; if the move fails, the
                    // caller gets an error with no SSL flag and no retry offered.
                    if (file.renameTo(databaseFile)) {
                        handler.onDatabaseReady(databaseFile);
                    } else {
                        handler.onDatabaseFailed(context.getString(R.string.error_saving_database), false, false);
                    }
                }

                @Override
                public void onLoadDatabaseProgress(double progress) {
                    handler.onDatabaseProgress(progress);
                }

                @Override
                public void onLoadDatabaseFailed(int code, boolean sslError, boolean allowRetry, String error) {
                    // The HTTP code is dropped here, and only the message and the two flags reach
                    // the handler.
                    handler.onDatabaseFailed(error, sslError, allowRetry);
                }
            });
        }
    }

    /**
     * Load project suite.
     */
    public void loadSuite(final LoadSuiteHandler handler) {
        // Both paths depend on the configured tag, so they are resolved and checked before any
        // file is touched.
        final File suiteDirectory = getSuiteDirectory();
        final File archiveFile = getArchiveFile();
        // Rejects a tag that resolves outside the expected directories, for example one containing
        // "../", and reports HTTP 500 with no retry.
        if (!isInside(getLocalContentsPath(), suiteDirectory) || !isInside(getArchivesPath(context), archiveFile)) {
            handler.onLoadSuiteFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, false, false, context.getString(R.string.error_saving_suite));
            return;
        }
        // Order matters: an extracted directory is used first, then a cached archive, and only
        // then a download.
        if (suiteDirectory.exists()) {
            handler.onLoadSuiteSucceeded(suiteDirectory);
        } else {
            if (archiveFile.exists()) {
                // Only a task in PENDING state is executed, since an AsyncTask runs once; while an
                // extraction is running this call starts nothing, and its handler gets no callback
                // from that task.
                if (getUnTarGzAsyncTask().getStatus().equals(AsyncTask.Status.PENDING)) {
                    getUnTarGzAsyncTask().execute(archiveFile, suiteDirectory, handler);
                }
            } else {
                // The suite always comes from this fixed path on the host, whereas the database
                // path comes from the configuration.
                getRestClient().loadSuite(getHostUrl() + "/smartdomuspad/modules/system/dpadaction.php", new RestClient.LoadSuiteHandler() {
                    @Override
                    public void onLoadSuiteSucceeded(File file) {
                        // rename creates the archives directory when needed before it moves the
                        // downloaded file.
                        if (rename(file, archiveFile)) {
                            if (getUnTarGzAsyncTask().getStatus().equals(AsyncTask.Status.PENDING)) {
                                getUnTarGzAsyncTask().execute(archiveFile, suiteDirectory, handler);
                            }
                        } else {
                            handler.onLoadSuiteFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, false, false, context.getString(R.string.error_saving_suite));
                        }
                    }

                    @Override
                    public void onLoadSuiteProgress(double progress) {
                        handler.onLoadSuiteProgress(progress);
                    }

                    @Override
                    public void onLoadSuiteFailed(int code, boolean sslError, boolean allowRetry, String error) {
                        // Download failures pass through unchanged, including the HTTP code.
                        handler.onLoadSuiteFailed(code, sslError, allowRetry, error);
                    }
                });
            }
        }
    }

    /**
     * Indicates whether the file lies below the given base directory.
     *
     * @param base Directory
     * @param file File
     * @return
     */
    private static boolean isInside(File base, File file) {
        // Canonical paths resolve "..", "." and symbolic links before the comparison.
        try {
            String basePath = base.getCanonicalPath();
            // The trailing separator stops a sibling prefix from matching, so base /x/www does not
            // accept /x/www2/a, and the base directory itself does not count as inside.
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException exception) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * Renames file to target.
     *
     * @param file     File
     * @param fileDest File
     * @return
     */
    private boolean rename(File file, File fileDest) {
        // mkdirs returns false when the directory already exists, so isDirectory covers that case;
        // File.renameTo returns false when it cannot move the file.
        if ((fileDest.getParentFile().mkdirs() || fileDest.getParentFile().isDirectory())) {
            return file.renameTo(fileDest);
        }
        return false;
    }

    /**
     * Returns configuration object.
     *
     * @return
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Sets configuration object.
     *
     * @param configuration Configuration
     */
    private void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Returns database file.
     *
     * @return
     */
    public File getDatabaseFile() {
        return new File(getPath(), "database.db");
    }

    /**
     * Clears project files.
     */
    public boolean clear() {
        // A missing project directory counts as cleared; otherwise the result tells whether every
        // file and directory under it was deleted.
        return !getPath().exists() || deleteRecursive(getPath());
    }

    /**
     * Recursively deletes file.
     *
     * @param fileOrDirectory File
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        // Children go before their directory because File.delete fails on a non-empty directory,
        // and the first failure stops the walk and leaves the rest in place.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (!deleteRecursive(child)) {
                    return false;
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Clears archives.
     *
     * @param context App context
     * @return boolean
     */
    public static boolean deleteArchives(Context context) {
        // The archives directory is shared by all projects, so this is static and needs only a
        // context.
        return !getArchivesPath(context).exists() || deleteRecursive(getArchivesPath(context));
    }

    /**
     * Returns the object to cordova plugin.
     *
     * @return
     */
    public JSONObject getCordovaObject() {
        try {
            JSONObject json = new JSONObject();
            // A zero port becomes the scheme's default: local port 0 with HTTPS gives "443" and
            // without it "80", while explicit ports pass through; the ports are sent as strings.
            int localPort = getLocalPort() != 0 ? getLocalPort() : isLocalHttps() ? 443 : 80;
            int remotePort = getRemotePort() != 0 ? getRemotePort() : isRemoteHttps() ? 443 : 80;
            // "protocol" reflects only the local HTTPS flag, whatever network is current.
            json.put("protocol", getLocalScheme());
            json.put("private_ip", getLocalHost());
            json.put("private_port", String.valueOf(localPort));
            json.put("public_ip", getRemoteHost());
            json.put("public_port", String.valueOf(remotePort));
            json.put("username", getUsername());
            json.put("password", getPassword());
            if (getSSIDs() != null) {
                json.put("ssid", getSSIDs().getArray());
            }
            // "status" is the ordinal of the value from ConnectivityBroadcastReceiver.getStatus,
            // so reordering that enum changes the number the plugin receives.
            json.put("status", ConnectivityBroadcastReceiver.getStatus(context, getSSIDs()).ordinal());
            json.put("version_code", BuildConfig.VERSION_CODE);
            json.put("version_name", BuildConfig.VERSION_NAME);
            return json;
        } catch (JSONException exception) {
            // A JSON error gives null rather than a partial object.
            return null;
        }
    }

    /**
     * Returns the object.
     *
     * @return
     */
    public JSONObject getObject() {
        try {
            JSONObject json = new JSONObject();
            // Writes only id and configuration, the two keys the JSON constructor reads; without a
            // configuration the key is left out, and that constructor would then throw.
            json.put("id", identifier);
            if (configuration != null) {
                json.put("configuration", configuration.getObject());
            }
            return json;
        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * Returns the file associated to project.
     *
     * @return
     */
    public Uri getFileUri() {
        try {
            // The JSON that downloadProject also exports is encrypted with AESCrypt using a key
            // from string resources, written to the cache directory and shared through
            // FileProvider.
            JSONObject json = getJson();
            if (json != null) {
                String content = AESCrypt.encrypt(json.toString(), getString(R.string.app_secret));
                File directory = context.getCacheDir();
                // Characters other than letters, digits, dot and hyphen become underscores, so
                // label "Home 1/A" gives "Home_1_A.project".
                File file = new File(directory, getLabel().replaceAll("[^a-zA-Z0-9.\\-]", "_") + ".project");
                Writer writer = new BufferedWriter(new FileWriter(file));
                try {
                    writer.write(content);
                } finally {
                    // Closing in finally releases the file even when write throws.
                    writer.close();
                }
                return FileProvider.getUriForFile(getContext(), "com.example.webapp.provider", file);
            }
            return null;
        } catch (Exception exception) {
            // Any failure, including a null label, yields null, so callers cannot tell the cause
            // apart.
            return null;
        }
    }

    /**
     * Downloads a project file.
     *
     * @return whether the file was written
     */
    public boolean downloadProject() {
        try {
            final JSONObject json = getJson();
            if (json != null) {
                String content = AESCrypt.encrypt(json.toString(), getString(R.string.app_secret));
                // The file goes to the public Downloads directory instead of the cache, and
                // FileWriter overwrites any file with the same sanitised name.
                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File file = new File(directory, getLabel().replaceAll("[^a-zA-Z0-9.\\-]", "_") + ".project");
                Writer writer = new BufferedWriter(new FileWriter(file));
                try {
                    writer.write(content);
                } finally {
                    writer.close();
                }
                return true;
            }
        } catch (Exception exception) {
            Log.e(TAG, String.valueOf(exception.getLocalizedMessage()));
        }
        return false;
    }

    /**
     * Returns the object to be used to encode as json.
     *
     * @return
     */
    private JSONObject getJson() {
        // Export format: ports stay raw, so 0 is kept, and SSIDs are stored as a plain array of
        // names, unlike getCordovaObject.
        try {
            JSONObject json = new JSONObject();
            json.put("label", getLabel());
            json.put("username", getUsername());
            json.put("password", getPassword());
            json.put("private_ip", getLocalHost());
            json.put("private_port", getLocalPort());
            json.put("private_https", isLocalHttps());
            if (getSSIDs() != null) {
                json.put("ssid", getSSIDs().getStringArray());
            }
            json.put("public_ip", getRemoteHost());
            json.put("public_port", getRemotePort());
            json.put("public_https", isRemoteHttps());
            json.put("local_content", useLocalContents());
            return json;
        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * Trusts the server certificate that the user accepted.
     */
    public void trustAcceptedCertificate() {
        // The REST client and the configuration loader are separate instances, so both must be
        // told to trust the accepted certificate for their later requests.
        getRestClient().trustAcceptedCertificate();
        getConfigurationLoader().trustAcceptedCertificate();
    }

    /**
     * Whether the server certificate is signed by the app's CA or was accepted by the user.
     *
     * @param certificate X509Certificate
     * @return
     */
    public boolean isTrusted(X509Certificate certificate) {
        // Only the REST client is asked, and it is created here if it does not exist yet.
        return getRestClient().isTrusted(certificate);
    }

    /**
     * Cancels all requests.
     */
    public void cancelAllRequests() {
        // Fields are read directly rather than through the getters, so cancelling never creates a
        // client or task only to cancel it.
        if (configurationLoader != null) {
            configurationLoader.cancelAllRequests();
        }
        if (restClient != null) {
            restClient.cancelAllRequests();
        }
        if (unTarGzAsyncTask != null) {
            // cancel(true) lets AsyncTask interrupt the thread doing the extraction.
            unTarGzAsyncTask.cancel(true);
        }
    }

    /**
     * Returns configuration loader instance.
     *
     * @return
     */
    private ConfigurationLoader getConfigurationLoader() {
        if (configurationLoader == null) {
            // The loader is built with this project and kept for later configuration requests and
            // certificate trust.
            configurationLoader = new ConfigurationLoader(context, this);
        }
        return configurationLoader;
    }

    /**
     * Gets the rest client instance.
     *
     * @return
     */
    private RestClient getRestClient() {
        if (restClient == null) {
            // Created once per project and reused for database and suite downloads and for
            // certificate checks.
            restClient = new RestClient(context, 30);
        }
        return restClient;
    }

    /**
     * Returns assets async task.
     *
     * @return
     */
    private UnTarGzAsyncTask getUnTarGzAsyncTask() {
        // A task runs once: a finished one is replaced, so that loading the suite again extracts it.
        if (unTarGzAsyncTask == null || unTarGzAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            unTarGzAsyncTask = new UnTarGzAsyncTask();
        }
        return unTarGzAsyncTask;
    }

    /**
     * Returns app context.
     *
     * @return
     */
    public Context getContext() {
        return context;
    }

    /**
     * The identifier fixed at construction, which names the project directory; getId is supplied
     * by subclasses instead.
     */
    public long getIdentifier() {
        return identifier;
    }

    /**
     * The abstract getters supply every connection setting, and each derived value in this class
     * (URL, validation, exports) calls them again on every use instead of caching.
     */
    public abstract long getId();

    public abstract String getLabel();

    public abstract String getUsername();

    public abstract String getPassword();

    public abstract String getLocalHost();

    public abstract int getLocalPort();

    public abstract boolean isLocalHttps();

    public abstract SSIDs getSSIDs();

    public abstract String getRemoteHost();

    public abstract int getRemotePort();

    public abstract boolean isRemoteHttps();

    public abstract boolean useLocalContents();

    public abstract boolean isWriteable();

    /**
     * Returns object description.
     *
     * @return
     */
    @Override
    public String toString() {
        // Example: id 3 labelled Home prints "3, Home".
        return getId() + ", " + getLabel();
    }

    /**
     * These helpers read resources through the context and throw Resources.NotFoundException for
     * an unknown id.
     */
    @NonNull
    String getString(int id) throws Resources.NotFoundException {
        return getContext().getResources().getString(id);
    }

    int getInteger(int id) throws Resources.NotFoundException {
        return getContext().getResources().getInteger(id);
    }

    boolean getBoolean(int id) throws Resources.NotFoundException {
        return getContext().getResources().getBoolean(id);
    }

    /**
     * Load configuration handler.
     */
    public interface LoadConfigurationHandler {
        /**
         * Receives either the configuration already held or the one just loaded, which the project
         * has stored by then.
         */
        void onConfigurationReady(Configuration configuration);

        void onConfigurationFailed(String error, boolean sslError);
    }

    /**
     * Load database handler.
     */
    public interface LoadDatabaseHandler {
        /**
         * Receives the final database.db path in the project directory, never the temporary
         * download.
         */
        void onDatabaseReady(File databaseFile);

        void onDatabaseProgress(double progress);

        void onDatabaseFailed(String error, boolean sslError, boolean allowRetry);
    }

    /**
     * Load suite handler.
     */
    public interface LoadSuiteHandler {
        /**
         * Called directly only when the suite directory already exists; in the other cases the
         * handler is handed to the extraction task.
         */
        void onLoadSuiteSucceeded(File contents);

        void onLoadSuiteProgress(double progress);

        void onLoadSuiteFailed(int code, boolean sslError, boolean allowRetry, String error);

        /**
         * This class never calls it itself; the handler is passed to UnTarGzAsyncTask together
         * with the archive and the target directory.
         */
        void onExtractSuiteProgress(int progress);
    }

    /**
     * The type Invalid attribute exception.
     */
    public class InvalidAttributeException extends Exception {
        /**
         * Instantiates a new Invalid attribute exception.
         *
         * @param message String
         */
        InvalidAttributeException(String message) {
            // As a non-static inner class, each instance holds a reference to its BaseProject; the
            // message is the localised text chosen in validate.
            super(message);
        }
    }
}
