/*
 * Runs the app's download flow end to end under Robolectric against a local FileServer. Each test
 * starts from a reset app, logged in to a server that holds three files of fixed random content,
 * with MainActivity already listing them. A test taps rows to queue downloads and builds the
 * TransferActivity the app asked for. It then polls the download queue and FileDownloadTable until
 * the work settles, and compares local and remote bytes. Gates from AppTestSupport hold server
 * connections so a test can cancel or break a transfer while it is under way.
 */
package cn.belrifen.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.belrifen.android.AppTestSupport;
import cn.belrifen.android.R;
import cn.belrifen.android.api.client.ProgressListener.ProgressType;
import cn.belrifen.android.datasets.FileDownloadTable;
import cn.belrifen.android.engine.DownLoadProducer;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.model.MiniFile;
import fileserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private FileServer server;
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        server = AppTestSupport.startServer(false);
        AppTestSupport.login(server);
        // The sizes differ, so each file has its own content and length; b.pdf is large enough to
        // still be mid-transfer when it is cancelled.
        write("/a.txt", 3000);
        write("/b.pdf", 70000);
        write("/c.doc", 5);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) main.findViewById(R.id.xListView);
        // Four rows means the three files plus the row at index 0, which position() skips.
        AppTestSupport.waitUntil(() -> list.getCount() == 4);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void write(String path, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding Random with the size gives the same bytes on every run.
        new Random(size).nextBytes(data);
        Files.write(AppTestSupport.remote(server, path).toPath(), data);
    }

    /**
     * Mirrors the remote path under external storage, so "/a.txt" maps to
     * BelriFen/<uid>/download/a.txt. The uid is only known after login.
     */
    private static File local(String path) {
        return new File(Environment.getExternalStorageDirectory(),
                "BelriFen/" + MiniSharePre.getUid() + "/download" + path);
    }

    private int position(String path) {
        // Starts at 1 to skip the first row. An absent path throws an AssertionError naming it, so
        // a missing row fails the test.
        for (int i = 1; i < list.getCount(); i++) {
            if (path.equals(((MiniFile) list.getItemAtPosition(i)).getFilePath())) {
                return i;
            }
        }
        throw new AssertionError(path);
    }

    private void tap(String path) {
        int p = position(path);
        // getChildAt indexes the visible children, so this relies on the row being on screen; the
        // small list keeps every row visible.
        list.performItemClick(list.getChildAt(p), p, p);
    }

    /** Starts the transfer screen the app asked for, at once, as the host does. */
    private TransferActivity transferScreen(Activity from) {
        // Pops the recorded start, so each call sees the next intent only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(TransferActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so a missing "flag" extra fails this check as well.
        assertFalse(next.getBooleanExtra("flag", true));
        return Robolectric.buildActivity(TransferActivity.class, next).setup().get();
    }

    private void assertDownloaded(String path) throws Exception {
        assertArrayEquals(Files.readAllBytes(AppTestSupport.remote(server, path).toPath()),
                Files.readAllBytes(local(path).toPath()));
    }

    @Test
    public void downloadOneAndSelectedFilesThenOpenAndClearTheDownloadedList() throws Exception {
        tap("/a.txt");
        TransferActivity transfer = transferScreen(main);
        // An empty producer queue means the single download has finished.
        AppTestSupport.waitUntil(() -> DownLoadProducer.getInstance().getFiles().isEmpty());
        assertEquals(1, FileDownloadTable.getAll().size());
        assertDownloaded("/a.txt");
        // After the download ends, the transfer screen shows its relative view.
        assertEquals(View.VISIBLE, transfer.findViewById(R.id.relative).getVisibility());

        // long press selects, taps add to the selection, the download button queues it
        int p = position("/b.pdf");
        // Calls the long-press listener directly, with no row view, to enter select mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, p, p);
        // Runs the UI work the long press posted before the next tap adds to the selection.
        shadowOf(Looper.getMainLooper()).idle();
        tap("/c.doc");
        main.findViewById(R.id.download).performClick();
        transfer = transferScreen(main);
        // Three rows: a.txt from the first step plus the two selected files.
        AppTestSupport.waitUntil(() -> FileDownloadTable.getAll().size() == 3);
        assertDownloaded("/b.pdf");
        assertDownloaded("/c.doc");

        // btn_alread opens the list of downloaded files.
        transfer.findViewById(R.id.btn_alread).performClick();
        Intent next = shadowOf(transfer).getNextStartedActivity();
        DownloadedActivity downloaded = Robolectric.buildActivity(DownloadedActivity.class, next)
                .setup().get();
        ListView done = (ListView) downloaded.findViewById(R.id.lv_files);
        assertEquals(3, done.getCount());
        for (int i = 0; i < 3; i++) {
            // Finds b.pdf by path, so the test does not depend on the order of the downloaded
            // list.
            if (((MiniFile) done.getItemAtPosition(i)).getFilePath().equals("/b.pdf")) {
                done.performItemClick(null, i, i);
            }
        }
        Intent view = shadowOf(downloaded).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent opens the local copy with the PDF MIME type, not the remote file.
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(local("/b.pdf")), view.getData());

        // Clearing empties the table and deletes the local files; a.txt stands for all of them.
        AppTestSupport.clearThroughMenu(downloaded);
        assertTrue(FileDownloadTable.getAll().isEmpty());
        assertFalse(local("/a.txt").exists());
    }

    @Test
    public void theDownloadThreadEndsWhenItsDownloadIsDone() throws Exception {
        // Snapshot of the live threads, so only threads started by this download are examined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        tap("/a.txt");
        transferScreen(main);
        AppTestSupport.waitUntil(() -> FileDownloadTable.getAll().size() == 1);
        // Executors' default thread factory names its threads "pool-N-thread-M". The test passes
        // only when no such new thread is left.
        AppTestSupport.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
    }

    @Test
    public void downloadAfterTheTransferScreenOpenedEmpty() throws Exception {
        main.findViewById(R.id.nav_transfer).performClick();
        // The transfer screen is built and torn down at once, so the later tap runs with no live
        // TransferActivity.
        Robolectric.buildActivity(TransferActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().pause().stop().destroy();
        // the emptied screen's handler still takes the reports until a new screen is built
        tap("/a.txt");
        AppTestSupport.waitUntil(() -> FileDownloadTable.getAll().size() == 1);
        assertDownloaded("/a.txt");
    }

    @Test
    public void aDownloadFailingAfterTheTransferScreenClosedIsReported() throws Exception {
        // Connections are held before the tap, so the file request waits at the gate.
        AppTestSupport.Gate gate = AppTestSupport.holdConnections();
        tap("/a.txt");
        Robolectric.buildActivity(TransferActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().pause().stop().destroy();
        // Waits until the request for a.txt is parked at the gate.
        AppTestSupport.waitUntil(() -> gate.arrived.contains("/api.php/1/files/belrifen/a.txt"));
        // With the server stopped before the gate opens, the held request fails.
        server.stop();
        gate.open();
        AppTestSupport.waitUntil(() -> DownLoadProducer.getInstance().getFiles().isEmpty());
        // The failure toast is the file name followed by the failure string.
        assertEquals("a.txt" + main.getString(R.string.file_get_faile),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelARunningDownload() throws Exception {
        // Taken before the tap, so the test can read the listener of the same MiniFile the
        // download uses.
        MiniFile file = (MiniFile) list.getItemAtPosition(position("/b.pdf"));
        AppTestSupport.Gate gate = AppTestSupport.holdConnections();
        tap("/b.pdf");
        TransferActivity transfer = transferScreen(main);
        AppTestSupport.waitUntil(() -> gate.arrived.contains("/api.php/1/files/belrifen/b.pdf"));
        ListView rows = (ListView) transfer.findViewById(R.id.lv_files);
        // Row 0 is the only queued download; a fresh view of it is built and its cancel button
        // clicked.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.bn_cancel).performClick();
        // Cancel sets the status at once, while the request is still held.
        assertEquals(ProgressType.CANCEL, file.getListener().getStatus());
        gate.open();
        // the download stops at its first block and reports that it is no longer running (8)
        AppTestSupport.waitUntil(() -> file.getListener().getStatus() == ProgressType.RUN);
        assertEquals(View.VISIBLE, transfer.findViewById(R.id.relative).getVisibility());
        // A cancelled download leaves no row in the downloaded table.
        assertTrue(FileDownloadTable.getAll().isEmpty());
        byte[] remote = Files.readAllBytes(AppTestSupport.remote(server, "/b.pdf").toPath());
        // The local file holds only part of the data, so it differs from the remote bytes.
        assertFalse(Arrays.equals(remote, Files.readAllBytes(local("/b.pdf").toPath())));
    }
}
