/*
 * Cordova plugin that adapts a loaded web app to the native host: it extends the WebView user
 * agent, answers a JavaScript request for the current project's configuration, and handles
 * custom-scheme and RTSP links by updating the progress view or opening video players, a browser
 * or a certificate dialog. remapUri redirects selected script and frame paths to bundled assets or
 * a patched local copy, wrapping them with toPluginUri so Cordova hands their reads back to
 * handleOpenForRead. Loading an unsupported cordova.js sets the static compatibilityMode flag and
 * reloads the activity. pluginInitialize reads that flag to keep the unmodified user agent.
 */
package com.application.core.plugins;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.application.core.ProjectCordovaActivity;
import com.application.core.R;
import com.application.core.database.DatabaseHelper;
import com.application.core.objects.BaseProject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class CommunicationPlugin extends CordovaPlugin {

    private static final String TAG = CommunicationPlugin.class.getSimpleName();

    /**
     * Static and captured only while null, so the unmodified user agent outlives plugin instances
     * and the suffix is appended to the original each time instead of piling up.
     */
    private static String originalUserAgent;
    /**
     * Static so the choice made in remapUri stays set for later plugin instances.
     */
    public static boolean compatibilityMode;
    public WebSettings settings;

    @Override
    public void pluginInitialize() {
        try {
            settings = ((WebView) webView.getEngine().getView()).getSettings();
            if (originalUserAgent == null) {
                originalUserAgent = settings.getUserAgentString();
            }
            if (compatibilityMode) {
                settings.setUserAgentString(originalUserAgent);
                getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getContext().setProgressShown(false);
                    }
                });
            } else {
                String userAgent = getContext().getString(R.string.user_agent);
                String kernelVersion = getFormattedKernelVersion();
                // The kernel build user-and-host string from getFormattedKernelVersion decides
                // whether an extra token is appended to the user agent.
                if (kernelVersion.contains("DIVUS")) {
                    userAgent = userAgent + " tz_a9";
                }
                settings.setUserAgentString(originalUserAgent + " " + userAgent);
            }
        } catch (final Exception e) {
            Log.e(TAG, "Cannot set the user agent", e);
            // Null settings mark that the WebView engine could not be configured.
            settings = null;
        }

    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Other actions return false, which Cordova reports to JavaScript as an invalid action.
        if (action.equalsIgnoreCase("getProjectConfiguration")) {
            getProjectConfiguration(callbackContext);
            return true;
        }
        return false;
    }

    private void getProjectConfiguration(CallbackContext callbackContext) {
        BaseProject project = DatabaseHelper.getInstance(cordova.getActivity()).getCurrentProject();
        if (project != null) {
            // The project's Cordova object is sent as a JSON string; with no current project the
            // error callback fires instead.
            callbackContext.success(project.getCordovaObject().toString());
            return;
        }
        callbackContext.error("Cannot find a current project.");
    }

    @Override
    public boolean onOverrideUrlLoading(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        switch (scheme) {
            case "ikonwebapp":
                switch (uri.getAuthority()) {
                    case "show_loadingscreen":
                        String progressText = uri.getQueryParameter("message");
                        getContext().setProgressText(progressText);
                        return true;
                    case "hide_loadingscreen":
                        getContext().setProgressShown(false);
                        return true;
                    case "openCamera":
                        openCamera(Uri.parse(uri.getQueryParameter("url")));
                        return true;
                    case "openURL":
                        openBrowser(Uri.parse(uri.getQueryParameter("url")));
                        return true;
                    case "checkCertificate":
                        // The dialog only appears when the root CA is missing; the URL is consumed
                        // either way.
                        if (!getContext().isRootCAInstalled()) {
                            showInstallCADialog();
                        }
                        return true;
                    default:
                        break;
                }
                break;
            case "rtsp":
                openCamera(uri);
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public Uri remapUri(Uri uri) {
        String path = uri.getPath();
        // Null tells Cordova to load the original URI. Each matching check below overwrites the
        // previous result, so later rules win.
        Uri patchedUri = null;
        if (path != null) {
            // Only on Android 4.4 is the external frame replaced by a local copy with an extended
            // Content-Security-Policy; failures are logged and leave that rule without effect.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && (path.endsWith("externalframe.html") || path.endsWith("externalframe.php"))) {
                try {
                    File targetFile = patchExternalFrame(uri);
                    patchedUri = toPluginUri(Uri.fromFile(targetFile));
                } catch (Exception e) {
                    Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
                }
            }
            if (path.contains("jsDpadPushManager.js")) {
                String overwriteName = "custom/" + "jsDpadPushManager.js";
                Uri overwriteUri = Uri.parse("file:///android_asset/" + overwriteName);
                patchedUri = toPluginUri(overwriteUri);
            }
            int wwwIndex = path.indexOf("themes/core/script/cordova/android/suites/5/");
            if (wwwIndex > -1) {
                Uri convertedUri = Uri.parse("file:///android_asset/www/" + path.substring(wwwIndex + 44));
                patchedUri = toPluginUri(convertedUri);
            } else {
                // A cordova.js outside the versioned folder switches to compatibility mode and
                // reloads the page on the UI thread; the URI itself is not remapped.
                wwwIndex = path.indexOf("themes/core/script/cordova/android/cordova.js");
                if (wwwIndex > -1) {
                    Log.e(TAG, "Unsupported Cordova, falling back to compatibility mode");
                    compatibilityMode = true;
                    getContext().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getContext().reload();
                        }
                    });
                }
            }
        }
        return patchedUri;
    }

    @Override
    public CordovaResourceApi.OpenForReadResult handleOpenForRead(Uri uri) throws IOException {
        // Undoes the toPluginUri wrapping from remapUri to get back the asset or file URI.
        uri = fromPluginUri(uri);
        String path = uri.getPath();

        InputStream inputStream = null;
        AssetFileDescriptor assetFileDescriptor = null;
        long length = -1;

        if (path.startsWith("/android_asset/")) {
            AssetManager am = getContext().getAssets();
            String assetPath = path.substring(15);
            try {
                // A file descriptor gives a known length; the fallback stream leaves length at -1,
                // meaning unknown.
                assetFileDescriptor = am.openFd(assetPath);
                inputStream = assetFileDescriptor.createInputStream();
                length = assetFileDescriptor.getLength();
            } catch (FileNotFoundException e) {
                // compressed assets cannot be opened as a file descriptor
                inputStream = am.open(assetPath);
            }
        } else {
            // Any other path is opened as a local file, such as the patched external frame.
            inputStream = new FileInputStream(path);
        }

        // No MIME type is supplied.
        return new CordovaResourceApi.OpenForReadResult(uri, inputStream, null, length, assetFileDescriptor);
    }

    public ProjectCordovaActivity getContext() {
        return (ProjectCordovaActivity) cordova.getActivity();
    }

    private void openCamera(Uri cameraUrl) {
        try {
            Intent cameraPlayer = new Intent(Intent.ACTION_VIEW);
            // The URL is handed to any app that plays video; if none can handle it, the exception
            // becomes a toast.
            cameraPlayer.setDataAndType(cameraUrl, "video/*");
            getContext().startActivity(cameraPlayer);
        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.error_noplayer), Toast.LENGTH_LONG).show();
        }
    }

    private void openBrowser(Uri url) {
        try {
            // A missing browser is reported with a toast instead of crashing.
            Intent browser = new Intent(Intent.ACTION_VIEW, url);
            getContext().startActivity(browser);
        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.error_nobrowser), Toast.LENGTH_LONG).show();
        }
    }

    private void showInstallCADialog() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());
        alertbox.setTitle(getContext().getString(R.string.ssl_error_dialog_title));
        alertbox.setMessage(getContext().getString(R.string.ssl_dialog_body_install_CA));

        // set a positive/yes button and create a listener
        alertbox.setPositiveButton(getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Confirming starts the certificate installation through the activity.
                ProjectCordovaActivity.installCertificates(getContext());
            }
        });
        // The negative button only dismisses the dialog.
        alertbox.setNegativeButton(getContext().getString(android.R.string.no), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertbox.create().show();
    }

    // Adds the schemes the app needs to the frame's Content-Security-Policy and caches the result
    private File patchExternalFrame(Uri uri) throws Exception {
        BaseProject project = DatabaseHelper.getInstance(cordova.getActivity()).getCurrentProject();
        // An existing copy in the project folder is returned without fetching the source again, so
        // the first successful patch is reused until that file is removed.
        File createdFile = new File(project.getPath(), "externalframe.html");
        if (createdFile.exists()) {
            return createdFile;
        }
        String scheme = uri.getScheme();
        Document doc;
        // Web sources are downloaded with Jsoup; any other URI is read as a local UTF-8 file.
        if (scheme.equals("http") || scheme.equals("https")) {
            doc = Jsoup.connect(uri.toString()).get();
        } else {
            doc = Jsoup.parse(new File(uri.getPath()), "UTF-8", "");
        }
        Elements elements = doc.head().select("meta[http-equiv=Content-Security-Policy]");
        // With no matching meta tag the content is empty, so the loop sees one empty rule and
        // setting the attribute on no elements changes nothing.
        String content = elements.attr("content");
        String[] rules = content.split(";");
        List<String> list = new ArrayList<>();
        for (String rule : rules) {
            rule = rule.trim();
            // Each directive is trimmed and only default-src and child-src get the missing sources
            // appended; for example, default-src 'self' gains gap:, the stylesheet host and each
            // custom scheme once. The contains checks are substring tests, so an entry already
            // present anywhere in the rule is skipped.
            if (rule.startsWith("default-src") || rule.startsWith("child-src")) {
                if (!rule.contains("gap:")) {
                    rule += " gap:";
                }
                if (!rule.contains("https://ssl.gstatic.com")) {
                    rule += " https://ssl.gstatic.com";
                }
                if (!rule.contains("ikonwebapp:")) {
                    rule += " ikonwebapp:";
                }
                if (!rule.contains("vvlc:")) {
                    rule += " vvlc:";
                }
                if (!rule.contains("byweb:")) {
                    rule += " byweb:";
                }
                if (!rule.contains("bywebdebug:")) {
                    rule += " bywebdebug:";
                }
            }
            list.add(rule);
        }
        // Rules are rejoined with bare semicolons because trimming removed the spaces that
        // followed them.
        elements.attr("content", StringUtil.join(list, ";"));
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(createdFile), "UTF-8"));
        try {
            writer.write(doc.outerHtml());
            writer.flush();
        } catch (IOException e) {
            // A partial file would be returned as the cached frame next time.
            createdFile.delete();
            throw e;
        } finally {
            writer.close();
        }
        return createdFile;
    }

    private static String getFormattedKernelVersion() {

        String procVersionStr;

        try {
            // Only the first line of /proc/version is read.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }

            // Expects the usual kernel banner: system name, the word version, release, build user
            // and host in parentheses, compiler details with a nested parenthesis, build number,
            // optional PREEMPT and the build date.
            final String PROC_VERSION_REGEX =
                    "\\w+\\s+" + /* ignore: Linux */
                            "\\w+\\s+" + /* ignore: version */
                            "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (build-user@build@h) */
                            "\\(.*?(?:\\(.*?\\)).*?\\)\\s+" + /* ignore: (gcc ..) */
                            "([^\\s]+)\\s+" + /* group 3: #26 */
                            "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                            "(.+)"; /* group 4: date */

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            // An empty /proc/version matches nothing.
            Matcher m = p.matcher(procVersionStr == null ? "" : procVersionStr);

            if (!m.matches()) {
                return "Unavailable";
            } else if (m.groupCount() < 4) {
                return "Unavailable";
            } else {
                return m.group(2);
            }
        } catch (IOException e) {
            // A read failure returns the same Unavailable marker as a failed match.
            return "Unavailable";
        }

    }
}
