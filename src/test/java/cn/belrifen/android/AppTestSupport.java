package cn.belrifen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import cn.belrifen.android.R;
import cn.belrifen.android.datasets.ReaderDatabase;
import cn.belrifen.android.engine.LoginAsyncTask;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.ui.WelcomeActivity;
import fileserver.FileServer;

/**
 * Test support: starts the file-server stand-in, logs in through the app's own login task, waits
 * for background work, and resets the app's static state, which outlives one test in the same JVM.
 */
public final class AppTestSupport {
    public static final String USER = "admin";
    public static final String PASSWORD = "admin";

    private AppTestSupport() {
    }

    /** Clears the singletons and globals that a new process would start without. */
    public static void reset() {
        // Each pair is a class name and a static field to set to null. A renamed field fails with
        // IllegalStateException naming it.
        String[][] nulls = {
                { "cn.belrifen.android.manager.AppManager", "sInstance" },
                { "cn.belrifen.android.manager.SiteManager", "sInstance" },
                { "cn.belrifen.android.manager.UserManager", "sInstance" },
                { "cn.belrifen.android.manager.MiniActivityManager", "instance" },
                { "cn.belrifen.android.manager.MiniSharePre", "sp" },
                { "cn.belrifen.android.datasets.ReaderDatabase", "mReaderDb" },
                { "cn.belrifen.android.engine.DownLoadProducer", "downLoadProducer" },
                { "cn.belrifen.android.engine.DownLoadProducer", "files" },
                { "cn.belrifen.android.engine.DownLoadProducer", "handler" },
                { "cn.belrifen.android.engine.UploadingProducer", "producer" },
                { "cn.belrifen.android.engine.UploadingConsumer", "consumer" },
                { "cn.belrifen.android.engine.UploadingConsumer", "handler" },
                { "cn.belrifen.android.engine.network.CreateFolderService", "mApi" },
                { "cn.belrifen.android.service.BackupExecutorService", "executorService" },
                { "cn.belrifen.android.util.Installation", "sID" } };
        for (String[] f : nulls) {
            setStatic(f[0], f[1], null);
        }
        // Set after the nulls, so MiniSharePre's static context is this test's application.
        setStatic("cn.belrifen.android.manager.MiniSharePre", "context", Belrifen.getContext());
        ReaderDatabase.DB_NAME = "_belrifen.db";
        BelrifenConst.NOW_PATH = "/";
        BelrifenConst.CUSTOMIZED_VERSION = false;
        ChooserBelrifenConst.CHOOSER_NOW_PATH = "/";
        MiniSharePre.delSharePre();
        MiniSharePre.setAutoHost("");
        // A device's storage is mounted; unmounted, the app's paths fall back to the machine's root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gates are opened before they are dropped. A thread still held by a gate from an earlier
        // test is released instead of waiting out its timeout.
        GATES.forEach(Gate::open);
        GATES.clear();
    }

    private static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            // setAccessible allows private static fields. A static final field would still fail
            // here.
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + "." + field, e);
        }
    }

    /** Starts the stand-in on a free loopback port with the user admin:admin. */
    public static FileServer startServer(boolean miniStor) throws IOException {
        // With port 0 the system picks a free port. host() reads the real port back from the
        // server.
        return startServer(0, miniStor);
    }

    /** Starts the stand-in on a fixed port: the demo name's 80 or R.string.httpauto's 18081. */
    public static FileServer startServerOn(int port) throws IOException {
        return startServer(port, false);
    }

    private static FileServer startServer(int port, boolean miniStor) throws IOException {
        File data = Files.createTempDirectory("fileserver").toFile();
        FileServer server = new FileServer(port, data, Collections.singletonMap(USER, PASSWORD), miniStor);
        server.start();
        return server;
    }

    /** Stops the stand-in and starts it again on its port and data: it knows no token then. */
    public static FileServer restart(FileServer server) throws IOException {
        server.stop();
        // The restarted server always runs with miniStor false, whatever the first one used.
        FileServer again = new FileServer(server.getPort(), dataDir(server), Collections.singletonMap(USER, PASSWORD), false);
        again.start();
        return again;
    }

    public static String host(FileServer server) {
        return "http://localhost:" + server.getPort();
    }

    /** The user's folder on the stand-in's disk. */
    public static File remote(FileServer server, String path) {
        // The user's files sit under dataDir/admin, so path starts with "/". "/a.txt" gives
        // dataDir/admin/a.txt.
        return new File(dataDir(server), USER + path);
    }

    private static File dataDir(FileServer server) {
        try {
            // Read by reflection. Renaming FileServer's dataDir field breaks remote() and
            // restart().
            Field f = FileServer.class.getDeclaredField("dataDir");
            f.setAccessible(true);
            return (File) f.get(server);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void waitUntil(BooleanSupplier condition) {
        // Gives up after 20 seconds. Polling every 20 ms keeps running main looper tasks while
        // background threads finish.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One more idle runs tasks posted by the work that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clears a transfer history screen through its menu and waits for its empty layout; the menu
     * is placed from its left edge, under the button.
     */
    public static void clearThroughMenu(Activity screen) {
        screen.findViewById(R.id.more_sever).performClick();
        PopupWindow menu = shadowOf(screen.getApplication()).getLatestPopupWindow();
        WindowManager.LayoutParams window =
                (WindowManager.LayoutParams) menu.getContentView().getRootView().getLayoutParams();
        assertEquals(Gravity.LEFT, window.gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
        menu.getContentView().findViewById(R.id.tv_clear).performClick();
        waitUntil(() -> screen.findViewById(R.id.relative).getVisibility() == View.VISIBLE);
    }

    public static void login(FileServer server) {
        login(server, USER, PASSWORD);
    }

    /** Logs in as the program does after the login screen: the login task with the stored host. */
    public static void login(FileServer server, String user, String password) {
        String host = host(server);
        MiniSharePre.setHost(host);
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        new LoginAsyncTask(activity, 0).execute(host, user, password);
        // the task's onPostExecute stores the host as the auto host, then finishes the earlier screens
        waitUntil(() -> host.equals(MiniSharePre.getAutoHost()));
    }

    /** The names shown in a file list's rows (R.layout.item_file), headers left out. */
    public static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter again on every pass, so a list without one yields an empty list.
        // Header rows are skipped by starting after them.
        for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.tv_file_name)).getText().toString());
        }
        return names;
    }

    /** Taps the row that shows this name. */
    public static void tap(ListView list, String name) {
        int p = rows(list).indexOf(name);
        assertTrue(name + " not in " + rows(list), p >= 0);
        // rows() leaves headers out, so the index is shifted back to a list position. The same
        // value is passed as position and id.
        p += list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
    }

    /**
     * Holds each new connection the app opens through HttpURLConnection (API, downloads, uploads)
     * until open() is called, so a button can be pressed while a transfer waits to connect;
     * it records each request's path.
     */
    public static Gate holdConnections() {
        Gate gate = new Gate();
        GATES.add(gate);
        // Each gate wraps the selector before it, so gates chain. A connection waits on every gate
        // in the chain, and the default is never restored.
        ProxySelector next = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Recorded before waiting, so a test can poll arrived to know a request has
                // reached the gate.
                gate.arrived.add(uri.getPath());
                try {
                    // Waits at most 20 seconds and then lets the connection go even if open() was
                    // never called.
                    gate.open.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the connecting thread still sees it.
                    Thread.currentThread().interrupt();
                }
                return next.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return gate;
    }

    /** Gates a failed test left closed; reset() opens them. */
    private static final List<Gate> GATES = new CopyOnWriteArrayList<>();

    public static final class Gate {
        /** The paths of the requests held so far. */
        public final List<String> arrived = new CopyOnWriteArrayList<>();
        private final CountDownLatch open = new CountDownLatch(1);

        public void open() {
            // The latch starts at 1, so one call frees all current and later waiters; further
            // calls do nothing.
            open.countDown();
        }
    }
}
