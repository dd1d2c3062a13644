/*
 * Runs projects in ProjectCordovaActivity against a local MockWebServer and checks the toolbar,
 * the back key, connectivity broadcasts, CommunicationPlugin, the URL handling in the
 * WebViewClient, SSL error dialogs and RestClient's certificate trust. The server answers only
 * paths containing getConfigurationJSON, with the JSON in the configuration field, and answers 404
 * for everything else. Tests change that field between starts to switch features on or off. A
 * start posts a StartProjectEvent, takes the intent MainActivity launched for result, builds the
 * project activity from it and polls until the Cordova view reports the expected URL.
 */
package com.application.core;

import static com.application.core.Fixtures.waitFor;
import static com.application.core.Fixtures.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.application.core.events.StartProjectEvent;
import com.application.core.objects.Configuration;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Scanner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProjectViewTest {
    /**
     * The single %s fills isJsReloadSupported. For example, String.format(PLAIN, true) ends in
     * "\"isJsReloadSupported\":true}".
     */
    private static final String PLAIN = "{\"dbIsRequired\":false,\"showFavouritesInContextMenu\":true,\"isJsReloadSupported\":%s}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /** The configuration JSON that the server answers. */
    private volatile String configuration = String.format(PLAIN, true);
    /**
     * Shared by the plain server and every HTTPS server from https(), so all of them serve the
     * same configuration.
     */
    private final Dispatcher dispatcher = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            return request.getPath().contains("getConfigurationJSON")
                    ? new MockResponse().setBody(configuration) : new MockResponse().setResponseCode(404);
        }
    };
    private MainActivity main;
    /**
     * The intent of the last project start. It is kept so that receiveResult can return a result
     * to MainActivity for that same request.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(dispatcher);
        // The server takes a free port, and projects are created with server.getPort() so that
        // they reach it at host().
        server.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Fixtures.reset();
        server.shutdown();
    }

    private String host() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Starts the project from MainActivity and waits for its URL. */
    private ProjectCordovaActivity start(long id, final String url) throws Exception {
        // MainActivity reacts to the event by starting the project activity for result. Taking the
        // next started activity removes that intent from the shadow's queue.
        EventBus.getDefault().post(new StartProjectEvent(id));
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        final ProjectCordovaActivity activity = Robolectric.buildActivity(ProjectCordovaActivity.class, started).setup().get();
        // Page loading does not finish synchronously, so waitFor polls the loadedUrl field of the
        // activity's appView, read by reflection, until it equals the expected URL.
        waitFor(() -> url.equals(ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "appView"), "loadedUrl")));
        return activity;
    }

    private static void menu(ProjectCordovaActivity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String url(ProjectCordovaActivity activity) {
        // The last URL handed to the WebView, including javascript: calls that the activity loads
        // as URLs.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static WebViewClient client(ProjectCordovaActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static void back(ProjectCordovaActivity activity) {
        // Only a key-up event is sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void toolbarBackAndAbout() throws Exception {
        long id = Fixtures.newProject(context, "Home", server.getPort());
        ProjectCordovaActivity activity = start(id, host());
        menu(activity, R.id.menu_favorite);
        assertEquals("javascript:themeManager.favouriteLoad();", url(activity));
        menu(activity, R.id.menu_home);
        assertEquals("javascript:themeManager.homeLoad();", url(activity));
        menu(activity, R.id.menu_refresh);
        assertEquals(host(), url(activity));
        menu(activity, R.id.menu_about);
        DialogFragment about = (DialogFragment) activity.getFragmentManager().findFragmentByTag("tag_about");
        TextView message = about.getDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Version 1.0.0 (26)"));
        about.dismiss();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(View.GONE, toolbar.getVisibility());
        back(activity);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(context.getString(R.string.warn_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());

        // Clear ends in RESULT_RELOAD once about:blank has loaded, and MainActivity opens the project again.
        ProjectCordovaActivity second = start(id, host());
        // Clear loads about:blank and clears the history. The activity finishes with RESULT_RELOAD
        // only after onPageFinished for about:blank. MainActivity then answers that result by
        // starting the same project_id again.
        menu(second, R.id.menu_clear);
        assertEquals("about:blank", url(second));
        assertTrue(shadowOf(webView(second)).wasClearHistoryCalled());
        client(second).onPageFinished(webView(second), "about:blank");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        assertEquals(ProjectCordovaActivity.RESULT_RELOAD, shadowOf(second).getResultCode());
        shadowOf(main).receiveResult(started, ProjectCordovaActivity.RESULT_RELOAD, shadowOf(second).getResultIntent());
        assertEquals(id, shadowOf(main).getNextStartedActivityForResult().intent.getLongExtra("project_id", -1));
    }

    /**
     * Sends the system connectivity broadcast with the given network info. EXTRA_NO_CONNECTIVITY
     * is true for any state other than CONNECTED. Idling delivers it to the registered receivers.
     */
    private void connectivity(NetworkInfo.State state, int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, state != NetworkInfo.State.CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityChangesReachThePageOrReload() throws Exception {
        long page = Fixtures.newProject(context, "Page", server.getPort());
        ProjectCordovaActivity first = start(page, host());
        // A second start reads the cached configuration, which still supports the page's reload.
        ProjectCordovaActivity cached = start(page, host());
        connectivity(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE);
        assertEquals("javascript:themeManager.changeNetworkStatus(1)", url(cached));
        // Each open project hears the change itself.
        assertEquals("javascript:themeManager.changeNetworkStatus(1)", url(first));
        assertEquals(1, server.getRequestCount());

        configuration = String.format(PLAIN, false);
        ProjectCordovaActivity reloads = start(Fixtures.newProject(context, "Reload", server.getPort()), host());
        menu(reloads, R.id.menu_home);
        connectivity(NetworkInfo.State.DISCONNECTED, ConnectivityManager.TYPE_MOBILE);
        assertEquals("javascript:themeManager.homeLoad();", url(reloads));
        connectivity(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_ETHERNET);
        assertEquals(host(), url(reloads));
    }

    private PluginResult execute(ProjectCordovaActivity activity, String action) throws Exception {
        // A one-element array serves as a holder that the anonymous callback can write into.
        final PluginResult[] result = new PluginResult[1];
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        // Calls the plugin directly with a callback that captures its result. The method returns
        // null if the plugin did not answer before execute returned.
        appView.getPluginManager().getPlugin("CommunicationPlugin").execute(action, new JSONArray(),
                new CallbackContext("1", appView) {
                    @Override
                    public void sendPluginResult(PluginResult pluginResult) {
                        result[0] = pluginResult;
                    }
                });
        return result[0];
    }

    @Test
    public void communicationPluginAnswersLinksAndServesCordova() throws Exception {
        ProjectCordovaActivity activity = start(Fixtures.newProject(context, "Home", server.getPort()), host());
        JSONObject configuration = new JSONObject(execute(activity, "getProjectConfiguration").getStrMessage());
        assertEquals("127.0.0.1", configuration.getString("private_ip"));
        assertEquals(String.valueOf(server.getPort()), configuration.getString("private_port"));
        assertEquals("user", configuration.getString("username"));

        WebView webView = webView(activity);
        WebViewClient client = client(activity);
        assertTrue(client.shouldOverrideUrlLoading(webView, "ikonwebapp://show_loadingscreen?message=Wait"));
        assertEquals("Wait", ((TextView) activity.findViewById(R.id.progressText)).getText().toString());
        client.shouldOverrideUrlLoading(webView, "ikonwebapp://hide_loadingscreen");
        assertEquals(View.GONE, activity.findViewById(R.id.progressContainer).getVisibility());
        client.shouldOverrideUrlLoading(webView, "ikonwebapp://openURL?url=http%3A%2F%2Fexample.org%2F");
        assertEquals(Uri.parse("http://example.org/"), shadowOf(activity).getNextStartedActivity().getData());
        client.shouldOverrideUrlLoading(webView, "ikonwebapp://openCamera?url=rtsp%3A%2F%2Fcamera%2F1");
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals("rtsp://camera/1", camera.getDataString());
        assertEquals("video/*", camera.getType());
        assertTrue(client.shouldOverrideUrlLoading(webView, "rtsp://camera/2"));
        assertEquals("rtsp://camera/2", shadowOf(activity).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(webView, "ikonwebapp://checkCertificate");
        Fixtures.waitForDialog(context.getString(R.string.ssl_dialog_body_install_CA))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.credentials.INSTALL", shadowOf(activity).getNextStartedActivity().getAction());

        WebResourceResponse cordova = client.shouldInterceptRequest(webView,
                host() + "/themes/core/script/cordova/android/suites/5/cordova.js");
        InputStream expected = context.getAssets().open("www/cordova.js");
        assertEquals(new Scanner(expected, "UTF-8").useDelimiter("\\A").next(),
                new Scanner(cordova.getData(), "UTF-8").useDelimiter("\\A").next());
    }

    /** The app's CA of res/raw/rootca_v2, with its key from the test resources. */
    private HeldCertificate ca() throws Exception {
        // Loads the CA certificate from the app's raw resource and its RSA key, in PKCS#8 form,
        // from the test resources. Together they make a HeldCertificate that can sign server
        // certificates.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(context.getResources().openRawResource(R.raw.rootca_v2));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(ByteStreams.toByteArray(getClass().getResourceAsStream("/rootca_v2.key"))));
        return new HeldCertificate(new KeyPair(certificate.getPublicKey(), key), certificate);
    }

    private MockWebServer https(HeldCertificate certificate) throws Exception {
        MockWebServer https = new MockWebServer();
        // The server presents the given certificate. The false argument turns off proxy
        // tunnelling.
        https.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        https.setDispatcher(dispatcher);
        https.start();
        return https;
    }

    /** The WebView meets the certificate; returns the handler that the app answers. */
    private static SslErrorHandler sslError(ProjectCordovaActivity activity, HeldCertificate certificate) {
        // SslErrorHandler has no public constructor, so one is created by reflection. Its shadow
        // then records whether the app called proceed or cancel.
        SslErrorHandler handler = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        client(activity).onReceivedSslError(webView(activity), handler,
                new SslError(SslError.SSL_UNTRUSTED, certificate.certificate(), "https://127.0.0.1/"));
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    @Test
    public void sslErrorsAskToInstallTheCaOrTrustTheServer() throws Exception {
        HeldCertificate signed = new HeldCertificate.Builder().signedBy(ca()).addSubjectAlternativeName("127.0.0.1").build();
        HeldCertificate foreign = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        // With local content, a certificate that the app's CA signed passes as it is; another one asks first.
        configuration = "{\"dbIsRequired\":false,\"showFavouritesInContextMenu\":false,\"downloadHTML\":{\"tag\":\"s\",\"enabled\":true}}";
        EventBus.getDefault().post(new StartProjectEvent(Fixtures.newProject(context, "Home", server.getPort())));
        ProjectCordovaActivity activity = Robolectric.buildActivity(ProjectCordovaActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        Fixtures.waitForDialog(context.getString(R.string.error_suite_title)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(sslError(activity, signed)).wasProceedCalled());
        SslErrorHandler handler = sslError(activity, foreign);
        Fixtures.waitForDialog(context.getString(R.string.ssl_error_dialog_body_install_CA)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.credentials.INSTALL", intent.getAction());
        assertTrue(intent.getByteArrayExtra("CERT").length > 0);
        // Installing the CA does not make the other certificate trusted.
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertFalse(shadowOf(handler).wasProceedCalled());

        // A server whose certificate no trusted CA signed: the user accepts it and the project loads.
        configuration = String.format(PLAIN, true);
        MockWebServer https = https(foreign);
        try {
            long id = Fixtures.newProject(context, "Secure", https.getPort());
            // Switches the new project to HTTPS by writing the https and remoteHttps columns
            // directly, so the start goes to the TLS server.
            com.application.core.database.DatabaseHelper.getInstance(context).getWritableDatabase()
                    .execSQL("UPDATE projects SET https = 1, remoteHttps = 1 WHERE _id = ?", new Object[]{id});
            EventBus.getDefault().post(new StartProjectEvent(id));
            Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
            final ProjectCordovaActivity secure = Robolectric.buildActivity(ProjectCordovaActivity.class, start).setup().get();
            Fixtures.waitForDialog(context.getString(R.string.ssl_dialog_body_certificate_invalid)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            final String url = "https://127.0.0.1:" + https.getPort();
            waitFor(() -> url.equals(url(secure)));
            // The page may then pass the same certificate.
            handler = sslError(secure, foreign);
            Fixtures.waitForDialog(context.getString(R.string.ssl_error_dialog_body_install_CA)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(handler).wasProceedCalled());
        } finally {
            https.shutdown();
        }
    }

    private String loadConfiguration(RestClient client, MockWebServer https) throws Exception {
        // Maps each callback to a string: success gives "loaded", an SSL failure gives "refused",
        // another failure gives its message, and an unsupported server gives "unsupported".
        // waitFor blocks until one of them has fired.
        final String[] result = new String[1];
        client.loadConfiguration("https://127.0.0.1:" + https.getPort() + "/smartdomuspad/modules/system/dpadaction.php?op=getConfigurationJSON",
                new RestClient.LoadConfigurationHandler() {
                    @Override
                    public void onLoadConfigurationSucceeded(Configuration configuration) {
                        result[0] = "loaded";
                    }

                    @Override
                    public void onLoadConfigurationFailed(boolean sslError, String message) {
                        result[0] = sslError ? "refused" : message;
                    }

                    @Override
                    public void onLoadConfigurationUnsupported(String appsUrl) {
                        result[0] = "unsupported";
                    }
                });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void restClientTrustsTheCaAndTheAcceptedCertificateAlone() throws Exception {
        MockWebServer signed = https(new HeldCertificate.Builder().signedBy(ca()).addSubjectAlternativeName("127.0.0.1").build());
        MockWebServer accepted = https(new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build());
        MockWebServer other = https(new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build());
        MockWebServer misnamed = https(new HeldCertificate.Builder().signedBy(ca()).addSubjectAlternativeName("example.org").build());
        try {
            RestClient client = new RestClient(context, 3);
            assertEquals("loaded", loadConfiguration(client, signed));
            assertEquals("refused", loadConfiguration(client, accepted));
            client.trustAcceptedCertificate();
            assertEquals("loaded", loadConfiguration(client, accepted));
            assertEquals("refused", loadConfiguration(client, other));
            // A certificate for another host is refused too, and may be accepted.
            assertEquals("refused", loadConfiguration(client, misnamed));
            client.trustAcceptedCertificate();
            assertEquals("loaded", loadConfiguration(client, misnamed));
        } finally {
            signed.shutdown();
            accepted.shutdown();
            other.shutdown();
            misnamed.shutdown();
        }
    }
}
