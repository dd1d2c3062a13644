/*
 * Robolectric tests of opening projects end to end: starting from the list, the tutorial, network
 * and validation failures, autostart, and the configuration, suite and database downloads. Some
 * tests load from a Python server that Fixtures.startStandIn launches once for the class on the
 * tutorial project's port; its log is used to count requests. Others queue scripted answers on a
 * MockWebServer, which serves one response per request, in order. Projects open by building
 * ProjectCordovaActivity with the project_id extra, and each wait runs the main looper until the
 * WebView loads the expected URL or a dialog shows.
 */
package com.application.core;

import static com.application.core.Fixtures.waitFor;
import static com.application.core.Fixtures.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.application.core.database.DatabaseHelper;
import com.application.core.events.StartProjectEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProjectLoadTest {
    /**
     * Static, so one server process serves every test of the class; the first setUp starts it and
     * stopStandIn destroys it.
     */
    private static Process standIn;
    private Context context;
    private int port;
    /**
     * A fresh MockWebServer for each test instance; only tests that call start use it, and
     * tearDown shuts it down.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The tutorial project's port, so that the tutorial loads from the stand-in too.
        port = context.getResources().getInteger(R.integer.tutorial_remote_port);
        if (standIn == null) {
            // The server also takes a search port, and a free one is picked for it.
            standIn = Fixtures.startStandIn("stubs/example", port, Fixtures.freePort());
        }
    }

    @After
    public void tearDown() throws Exception {
        Fixtures.reset();
        server.shutdown();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
        standIn = null;
    }

    private static ProjectCordovaActivity open(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectCordovaActivity.class).putExtra("project_id", id);
        return Robolectric.buildActivity(ProjectCordovaActivity.class, intent).setup().get();
    }

    private void waitForSuite(final ProjectCordovaActivity activity, long id) throws Exception {
        // Project files live under files/projects/<id>; the suite served here is named suite-1.
        final File index = new File(context.getFilesDir(), "projects/" + id + "/www/suite-1/index.html");
        // The suite counts as loaded only when the WebView's last URL is the extracted index.html
        // as a file URL.
        waitFor(() -> ("file://" + index.getPath()).equals(shadowOf(webView(activity)).getLastLoadedUrl()));
        assertTrue(index.exists());
    }

    private static long standInRequests() throws Exception {
        // Each GET line in the server's log counts as one request, so comparing counts shows
        // whether anything was downloaded.
        return Files.readAllLines(Paths.get("target/stand-in.log")).stream().filter(line -> line.contains("GET")).count();
    }

    @Test
    public void startFromRowMakesDefaultAndLoadsFromStandIn() throws Exception {
        long id = Fixtures.newProject(context, "Home", port);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ProjectsFragment projects = (ProjectsFragment) main.getFragmentManager().findFragmentByTag(ProjectsFragment.TAG_PROJECTS_FRAGMENT);
        ListView list = projects.getListView();
        // Position 1 holds the new project, after the id -2 row; the click selects it.
        list.performItemClick(list.getChildAt(1), 1, id);
        shadowOf(Looper.getMainLooper()).idle();
        // Laying the list out creates the row views, so the row's action button can be clicked.
        Fixtures.layout(list);
        // The row's action button starts the project: MainActivity stores it as the default and
        // starts ProjectCordovaActivity for a result.
        list.getChildAt(1).findViewById(R.id.action).performClick();

        assertEquals(id, context.getSharedPreferences("ClientPrefs", Context.MODE_PRIVATE).getLong("pref_default_project", -1));
        projects.refresh();
        Fixtures.layout(list);
        // Rows bind before the list resets their activated state, so the marker shows on the next bind.
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        Fixtures.layout(list);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.is_default).getVisibility());
        // Robolectric records the activity MainActivity asked for without launching it, so the
        // test builds it from that intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(id, intent.getLongExtra("project_id", -1));
        ProjectCordovaActivity activity = Robolectric.buildActivity(ProjectCordovaActivity.class, intent).setup().get();
        waitForSuite(activity, id);
        // The required database was downloaded into the project folder as well.
        assertTrue(new File(context.getFilesDir(), "projects/" + id + "/database.db").length() > 0);

        // A second start reads the cached configuration, database and suite, loading before onResume.
        long requests = standInRequests();
        // Only create() runs, so a load seen here happened before onResume, and the request count
        // must stay the same.
        waitForSuite(Robolectric.buildActivity(ProjectCordovaActivity.class, intent).create().get(), id);
        assertEquals(requests, standInRequests());
    }

    @Test
    public void tutorialLoadsFromStandIn() throws Exception {
        waitForSuite(open(-2), -2);
    }

    @Test
    public void unreachableServerErrorIsShownByMain() throws Exception {
        // A port that was free a moment ago has no listener, so the connection fails.
        long id = Fixtures.newProject(context, "Away", Fixtures.freePort());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventBus.getDefault().post(new StartProjectEvent(id));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        final ProjectCordovaActivity activity = Robolectric.buildActivity(ProjectCordovaActivity.class, intent).setup().get();
        // The project activity finishes itself with RESULT_ERROR and puts the message in its
        // result intent.
        waitFor(activity::isFinishing);
        assertEquals(ProjectCordovaActivity.RESULT_ERROR, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Hands that result back to MainActivity, whose onActivityResult shows the message as a
        // toast.
        shadowOf(main).receiveResult(intent, ProjectCordovaActivity.RESULT_ERROR, result);
        assertEquals(context.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invalidProjectIsRefusedWithItsMessage() throws Exception {
        // A project created without attributes fails validation on its missing username.
        long id = DatabaseHelper.getInstance(context).createProject().getId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventBus.getDefault().post(new StartProjectEvent(id));
        assertEquals(context.getString(R.string.invalid_project_username), ShadowToast.getTextOfLatestToast());
        // startProject returns before openProject, so no activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void autostartOpensDefaultProject() throws Exception {
        long id = Fixtures.newProject(context, "Home", port);
        // This stored default is what onDrawerActivityCreated opens on a fresh start when
        // autostart is set.
        context.getSharedPreferences("ClientPrefs", Context.MODE_PRIVATE).edit().putLong("pref_default_project", id).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(id, shadowOf(main).getNextStartedActivity().getLongExtra("project_id", -1));
    }

    private static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    @Test
    public void configurationFallsBackToOldEndpointThenToDefault() throws Exception {
        // Responses go out in order: the first project gets a 404 and then the JSON, the second
        // project two 404s.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(json("{\"dbIsRequired\":false,\"showFavouritesInContextMenu\":true}"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        String host = "http://127.0.0.1:" + server.getPort();

        final ProjectCordovaActivity old = open(Fixtures.newProject(context, "Old", server.getPort()));
        // With a configuration but no suite download, the WebView loads the host's root URL.
        waitFor(() -> host.equals(shadowOf(webView(old)).getLastLoadedUrl()));
        // The dpadaction configuration request is tried first, and after its 404 the
        // webappconfig.json file.
        assertEquals("/smartdomuspad/modules/system/dpadaction.php?op=getConfigurationJSON", server.takeRequest().getPath());
        assertEquals("/smartdomuspad/webappconfig.json", server.takeRequest().getPath());
        android.support.v7.widget.Toolbar toolbar = old.findViewById(R.id.toolbar);
        // showFavouritesInContextMenu true in the second answer shows the favourite item.
        assertTrue(toolbar.getMenu().findItem(R.id.menu_favorite).isVisible());

        final ProjectCordovaActivity none = open(Fixtures.newProject(context, "None", server.getPort()));
        waitFor(() -> host.equals(shadowOf(webView(none)).getLastLoadedUrl()));
        toolbar = none.findViewById(R.id.toolbar);
        // With both requests answered 404, the page still loads and the favourite item stays
        // hidden.
        assertFalse(toolbar.getMenu().findItem(R.id.menu_favorite).isVisible());
        // Two requests per project: both paths were tried each time, and nothing more.
        assertEquals(4, server.getRequestCount());
    }

    /** A .tar.gz archive holding one entry, with the content unless it is null. */
    private static Buffer archive(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            // A null content gives an empty entry of size 0, because the declared size must match
            // the bytes written.
            entry.setSize(content == null ? 0 : content.length());
            tar.putArchiveEntry(entry);
            if (content != null) {
                tar.write(content.getBytes("UTF-8"));
            }
            tar.closeArchiveEntry();
        }
        // Wrapped as an okio Buffer so it can serve as a MockResponse body.
        return new Buffer().write(bytes.toByteArray());
    }

    @Test
    public void suiteEntryOutsideTargetIsRefused() throws Exception {
        // Configuration that enables a suite download under tag s; the next two responses are an
        // archive that must be refused and a good one for the refresh.
        server.enqueue(json("{\"dbIsRequired\":false,\"showFavouritesInContextMenu\":false,\"downloadHTML\":{\"tag\":\"s\",\"enabled\":true}}"));
        // An entry named .. would resolve to the parent of the suite folder, so extraction must
        // refuse it.
        server.enqueue(new MockResponse().setBody(archive("..", null)));
        server.enqueue(new MockResponse().setBody(archive("index.html", "<html></html>")));
        server.start();
        long id = Fixtures.newProject(context, "Evil", server.getPort());
        final ProjectCordovaActivity activity = open(id);
        Fixtures.waitForDialog(context.getString(R.string.error_suite_title)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the refusal, neither the downloaded archive in cache/archives nor the suite folder
        // remains.
        assertFalse(new File(context.getCacheDir(), "archives/s.tar.gz").exists());
        assertFalse(new File(context.getFilesDir(), "projects/" + id + "/www/s").exists());

        // Refreshing downloads the suite again and extracts it.
        ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        // The refresh consumes the third response, whose index.html is extracted and then loaded.
        final File index = new File(context.getFilesDir(), "projects/" + id + "/www/s/index.html");
        waitFor(() -> ("file://" + index.getPath()).equals(shadowOf(webView(activity)).getLastLoadedUrl()));
        assertTrue(index.exists());
    }

    @Test
    public void failedDatabaseDownloadOffersRetry() throws Exception {
        // The database is required and is fetched from /db relative to the host.
        server.enqueue(json("{\"dbIsRequired\":true,\"dbRelativePath\":\"/db\",\"showFavouritesInContextMenu\":false}"));
        // 100000 'x' characters make a body large enough for the connection to drop partway
        // through it.
        server.enqueue(json(new String(new char[100000]).replace('\0', 'x')).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.enqueue(json("database"));
        server.start();
        long id = Fixtures.newProject(context, "Retry", server.getPort());
        open(id);
        AlertDialog retry = Fixtures.waitForDialog(context.getString(R.string.error_retry_title));
        // Accepting the retry fetches /db again and gets the third response.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File database = new File(context.getFilesDir(), "projects/" + id + "/database.db");
        waitFor(database::exists);
        // Configuration, failed database and retried database make three requests.
        assertEquals(3, server.getRequestCount());
    }
}
