/*
 * Tests the chooser that another app opens with a PICK intent. It lists the local file server's
 * files, lets the user go into and out of folders, and returns picked files as bundles with a
 * name, a size and a link that serves the content. Each test seeds /docs/a.txt and /gone.txt on
 * the server and builds the chooser from pick(); listed() and click() wait for loading to end
 * before touching rows. Error cases check the toast and that the chooser stays open, and a chooser
 * opened before login goes through LoginActivity and back.
 */
package cn.belrifen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.belrifen.android.AppTestSupport;
import cn.belrifen.android.R;
import cn.belrifen.android.model.MiniFile;
import fileserver.FileServer;

/** Another app picks a remote file through the chooser's intent-filter. */
@RunWith(RobolectricTestRunner.class)
public class BelrifenChooserActivityTest {
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        server = AppTestSupport.startServer(false);
        // Every test starts with one nested file and one top-level file; gone.txt is deleted or
        // picked by some tests.
        write("/docs/a.txt", "hello");
        write("/gone.txt", "x");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void write(String path, String content) throws Exception {
        // Maps the server path to a file in the server's storage; parent folders are created
        // first.
        File f = AppTestSupport.remote(server, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
    }

    /** The PICK intent another app sends, resolved through the manifest. */
    private Intent pick() {
        // The extras a calling app supplies; the key is the test user's and the host points at
        // this test's server port.
        Intent intent = new Intent(Intent.ACTION_PICK).putExtra("EXTRA_APP_KEY", AppTestSupport.USER)
                .putExtra("EXTRA_SDK_VERSION", 1).putExtra("EXTRA_ISMULTISELECT", false)
                .putExtra("EXTRA_APP_HOST", "localhost:" + server.getPort());
        // Resolves through the manifest, so the test fails if the chooser's intent-filter stops
        // matching PICK.
        assertEquals(BelrifenChooserActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    private static ListView listed(Activity a) {
        // The loading view turns GONE when the list is ready; until then the rows may be stale or
        // missing.
        AppTestSupport.waitUntil(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
        return (ListView) a.findViewById(R.id.chooser_list);
    }

    /** Clicks the row whose path ends with name, once the list has loaded. */
    private static void click(Activity a, String name) {
        ListView list = listed(a);
        for (int i = 0; i < list.getCount(); i++) {
            // endsWith lets "/docs" match the folder row and the go-up row match by its label
            // string; the first match is clicked.
            if (((MiniFile) list.getItemAtPosition(i)).getFilePath().endsWith(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A missing row fails the test instead of clicking nothing.
        throw new AssertionError(name + " not listed");
    }

    private static String label(Activity a) {
        return ((TextView) a.findViewById(R.id.des_info)).getText().toString();
    }

    private static void toast(int id) {
        // Waits for the toast to appear, then clears it, so a later toast() call cannot pass on an
        // old one.
        AppTestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    @Test
    public void browseGoUpAndPickReturnsTheLink() throws Exception {
        AppTestSupport.login(server);
        Activity a = Robolectric.buildActivity(BelrifenChooserActivity.class, pick()).setup().get();
        click(a, "/docs");
        assertEquals("docs", label(a));
        click(a, a.getString(R.string.listview_last_level));
        assertEquals(a.getString(R.string.belrifen), label(a));

        // a file that is gone from the server by the time it is picked
        listed(a);
        Files.delete(AppTestSupport.remote(server, "/gone.txt").toPath());
        click(a, "/gone.txt");
        toast(R.string.chooser_status_2);
        assertFalse(a.isFinishing());

        click(a, "/docs");
        click(a, "/a.txt");
        AppTestSupport.waitUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Parcelable[] results = shadowOf(a).getResultIntent().getParcelableArrayExtra("EXTRA_CHOOSER_RESULTS");
        Bundle file = (Bundle) results[0];
        assertEquals("a.txt", file.getString("name"));
        // 5 bytes is the length of "hello".
        assertEquals(5L, file.getLong("bytes"));
        Uri link = file.getParcelable("uri");
        // Opens the returned link to prove it serves the file's content.
        try (InputStream in = new URL(link.toString()).openStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
    }

    @Test
    public void multiSelectReturnsEachPickedFileAndTheNextChooserClosesAtItsRoot() {
        AppTestSupport.login(server);
        Activity a = Robolectric.buildActivity(BelrifenChooserActivity.class,
                pick().putExtra("EXTRA_ISMULTISELECT", true)).setup().get();
        // In multi-select mode clicking a file marks it instead of returning at once.
        click(a, "/gone.txt");
        click(a, "/docs");
        click(a, "/a.txt");
        a.findViewById(R.id.tv_sure).performClick();
        AppTestSupport.waitUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Parcelable[] results = shadowOf(a).getResultIntent().getParcelableArrayExtra("EXTRA_CHOOSER_RESULTS");
        // Two files, in the order they were clicked, across two folders.
        assertEquals(2, results.length);
        assertEquals("gone.txt", ((Bundle) results[0]).getString("name"));
        assertEquals("a.txt", ((Bundle) results[1]).getString("name"));

        // the last chooser ended in /docs; BACK at the new one's root closes it
        Activity next = Robolectric.buildActivity(BelrifenChooserActivity.class, pick()).setup().get();
        listed(next);
        // Both a down and an up event are sent, as a real key press would.
        next.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        next.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(next.isFinishing());
    }

    @Test
    public void notLoggedInLogsInFirstThenLists() {
        Activity chooser = Robolectric.buildActivity(BelrifenChooserActivity.class, pick()).setup().get();
        // Without a login the chooser finishes at once and hands off to the login screen.
        assertTrue(chooser.isFinishing());
        Intent toLogin = shadowOf(chooser).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // The server choice is hidden, since the caller's intent already named the host.
        assertEquals(View.GONE, login.findViewById(R.id.select_server_layout).getVisibility());
        ((EditText) login.findViewById(R.id.account_ed)).setText(AppTestSupport.USER);
        ((EditText) login.findViewById(R.id.pwd_ed)).setText(AppTestSupport.PASSWORD);
        login.findViewById(R.id.logining_btn).performClick();
        // Login finishes asynchronously, so the test polls for the next started activity.
        AppTestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(BelrifenChooserActivity.class.getName(), next.getComponent().getClassName());
        // the caller's key and its waiting for a result go through the login
        assertEquals(AppTestSupport.USER, next.getStringExtra("EXTRA_APP_KEY"));
        for (Intent i : new Intent[] { toLogin, next }) {
            // Both hops carry FLAG_ACTIVITY_FORWARD_RESULT, so the final chooser's result reaches
            // the original caller.
            assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        }

        Activity a = Robolectric.buildActivity(BelrifenChooserActivity.class, next).setup().get();
        click(a, "/docs");
        listed(a);
        // the server goes away before the pick: no answer is another status
        server.stop();
        click(a, "/a.txt");
        toast(R.string.chooser_status_0);
        assertFalse(a.isFinishing());
    }
}
