package com.application.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.application.core.database.DatabaseHelper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Shared test helpers: the server stand-in of stubs/, projects pointed at it, and waiting. */
final class Fixtures {
    private Fixtures() {
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts stubs/server.py on 127.0.0.1:port serving the folder, and waits until it answers. */
    static Process startStandIn(String folder, int port, int searchPort) throws Exception {
        Process process = new ProcessBuilder("python3", "stubs/server.py", folder, "--port", String.valueOf(port),
                "--search-port", String.valueOf(searchPort))
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return process;
            } catch (Exception exception) {
                assertTrue("stand-in did not start", System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
        }
    }

    /** Stores a project on 127.0.0.1:port over http, local and remote alike, and returns its id. */
    static long newProject(Context context, String label, int port) throws Exception {
        JSONObject json = new JSONObject().put("label", label).put("username", "user").put("password", "secret")
                .put("private_ip", "127.0.0.1").put("private_port", port).put("private_https", false)
                .put("public_ip", "127.0.0.1").put("public_port", port).put("public_https", false)
                .put("ssid", new org.json.JSONArray().put("home"));
        return DatabaseHelper.getInstance(context).createProject(json).getId();
    }

    /** Lays the view out on a 480 x 800 screen. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Drops the singletons that outlive a test: the database helper and the default EventBus. */
    static void reset() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** The Cordova WebView of a project's activity. */
    static WebView webView(ProjectCordovaActivity activity) {
        return (WebView) ((CordovaWebView) ReflectionHelpers.getField(activity, "appView")).getView();
    }

    /**
     * Waits for a shown AlertDialog whose title or message is the text. Other dialogs may show
     * meanwhile: Cordova reports a load timeout of an earlier test's page in one of its own.
     */
    static AlertDialog waitForDialog(final String text) throws Exception {
        final AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
                    TextView message = dialog.findViewById(android.R.id.message);
                    if (title != null && text.equals(title.getText().toString())
                            || message != null && text.equals(message.getText().toString())) {
                        found[0] = (AlertDialog) dialog;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
