/*
 * Tests uploads from the file browser to a local file server through the transfer screen's upload
 * page. It covers files sent in blocks, MiniStor mode, cancel, pause, restart and stop, a block
 * the server refuses, and icon reuse in the uploaded list. Each test calls start to run a server
 * and log in to it, then writes random files into the browser's root folder and ticks them with
 * tick. The static helpers tick, upload, pickNewFolder, uploadPage, row and menu are shared with
 * MediaUploadTest. Gates from holdConnections record the request paths that reach the server and
 * hold them until opened.
 */
package cn.belrifen.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.belrifen.android.AppTestSupport;
import cn.belrifen.android.R;
import cn.belrifen.android.datasets.FileUploadedTable;
import cn.belrifen.android.datasets.UploadFileBlockTable;
import cn.belrifen.android.model.Detail;
import fileserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Path prefix of the request for a file uploaded to the remote root; the tests wait for SEC
     * plus a file name to know that file's upload has reached the server.
     */
    private static final String SEC = "/api.php/1/files_sec/belrifen/";
    /**
     * Set only by start, and tearDown stops it, so every test has to call start.
     */
    private FileServer server;
    /** The folder FileBrowserActivity lists first. */
    private File root;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        // ROOT_FILE is private, so it is read by reflection; files written into it are listed by
        // the browser.
        Field f = FileBrowserActivity.class.getDeclaredField("ROOT_FILE");
        f.setAccessible(true);
        root = (File) f.get(null);
        root.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start(boolean miniStor) throws Exception {
        server = AppTestSupport.startServer(miniStor);
        AppTestSupport.login(server);
    }

    /**
     * The bytes come from a Random seeded with the size, so each call is repeatable, and files of
     * different sizes, as every test here uses, have different contents.
     */
    private File local(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return Files.write(new File(root, name).toPath(), data).toFile();
    }

    /** FileBrowserActivity with the files ticked. */
    static FileBrowserActivity tick(File... files) {
        FileBrowserActivity browser =
                Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        ListView list = browser.getListView();
        for (File file : files) {
            // Every row with the file's name is clicked, which ticks it; a file that is not listed
            // stays unticked.
            for (int i = 0; i < list.getCount(); i++) {
                if (((Detail) list.getItemAtPosition(i)).getName().equals(file.getName())) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        return browser;
    }

    /** Presses the screen's upload button and starts the transfer screen it asks for. */
    static TransferActivity upload(Activity screen) {
        screen.findViewById(R.id.bt_upload).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The started intent must carry "flag" set to true; the transfer screen is then built from
        // that intent, as a real launch would be.
        assertTrue(next.getBooleanExtra("flag", false));
        return Robolectric.buildActivity(TransferActivity.class, next).setup().get();
    }

    /** Opens SelectRemoteFolderActivity as the screen asks, creates the folder there, picks it. */
    static void pickNewFolder(Activity screen, int button, String folder) {
        screen.findViewById(button).performClick();
        // The screen records its request for a result, and the folder picker is built from a copy
        // of that request's intent.
        IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("cn.belrifen.android.ui.SelectRemoteFolderActivity", asked.intent.getAction());
        SelectRemoteFolderActivity select = Robolectric.buildActivity(
                SelectRemoteFolderActivity.class, new Intent(asked.intent)).setup().get();
        ListView folders = (ListView) select.findViewById(R.id.upload_path_list);
        // The add button is pressed only after the folder list's adapter has been set.
        AppTestSupport.waitUntil(() -> folders.getAdapter() != null);
        select.findViewById(R.id.add_sever).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit)).setText(folder);
        dialog.findViewById(R.id.positiveButton).performClick();
        // the screen goes into the new folder, whose list has only the way back up
        AppTestSupport.waitUntil(() -> folders.getAdapter().getCount() == 1);
        // result_path picks the folder now shown, and receiveResult hands the picker's result back
        // to the screen together with the original request intent.
        select.findViewById(R.id.result_path).performClick();
        shadowOf(screen).receiveResult(asked.intent, shadowOf(select).getResultCode(),
                shadowOf(select).getResultIntent());
    }

    /** The upload page of the transfer screen. */
    static View uploadPage(TransferActivity transfer) {
        ViewGroup pager = (ViewGroup) transfer.findViewById(R.id.vp_content);
        // The loop has no bound; it stops at the first pager child holding btn_more, the upload
        // page's menu button.
        for (int i = 0;; i++) {
            if (pager.getChildAt(i).findViewById(R.id.btn_more) != null) {
                return pager.getChildAt(i);
            }
        }
    }

    static View row(View page, int i) {
        ListView rows = (ListView) page.findViewById(R.id.lv_files);
        // A fresh row view is built with no convertView, so clicks on it reach that row's
        // listeners without the row having to be on screen.
        return rows.getAdapter().getView(i, null, rows);
    }

    /** Presses an entry of the upload page's menu; false when the menu does not offer it. */
    static boolean menu(View page, int entry) {
        page.findViewById(R.id.btn_more).performClick();
        View item = ShadowDialog.getLatestDialog().findViewById(entry);
        // A hidden entry means the menu does not offer it; the dialog is dismissed so that the
        // next call opens a fresh one.
        if (item.getVisibility() != View.VISIBLE) {
            ShadowDialog.getLatestDialog().dismiss();
            return false;
        }
        item.performClick();
        return true;
    }

    private void assertUploaded(File file, String path) throws Exception {
        File remote = AppTestSupport.remote(server, path);
        // The remote copy may not exist yet, so the method waits for it before comparing bytes.
        AppTestSupport.waitUntil(remote::exists);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(remote.toPath()));
    }

    /** Uploads a file of two blocks and a small one; the blocks go to blockPath. */
    private View uploadIntoNewFolder(String blockPath, int blocks) throws Exception {
        // 4 * 1024 * 1024 + 1000 = 4195304 bytes; the normal server takes this file in 2 requests
        // to blockPath, and MiniStor mode in 3.
        File big = local("big.bin", 4 * 1024 * 1024 + 1000);
        File small = local("small.txt", 10);
        FileBrowserActivity browser = tick(big, small);
        pickNewFolder(browser, R.id.upload_path, "up");
        // an open gate only records the requests
        AppTestSupport.Gate gate = AppTestSupport.holdConnections();
        gate.open();
        View page = uploadPage(upload(browser));
        assertUploaded(big, "/up/big.bin");
        assertUploaded(small, "/up/small.txt");
        AppTestSupport.waitUntil(
                () -> page.findViewById(R.id.relative).getVisibility() == View.VISIBLE);
        // Only requests to blockPath are counted, so the small file's requests do not change the
        // number.
        assertEquals(blocks, Collections.frequency(gate.arrived, blockPath));
        return page;
    }

    @Test
    public void uploadFilesIntoANewFolderThenClearTheUploadedList() throws Exception {
        start(false);
        View page = uploadIntoNewFolder("/api.php/1/files_put/belrifen/up/big.bin", 2);
        // Both files end up in the uploaded table; tv_alread opens UploadedActivity, whose list
        // and table are then cleared.
        AppTestSupport.waitUntil(() -> FileUploadedTable.getAllUploadFile().size() == 2);

        assertTrue(menu(page, R.id.tv_alread));
        Intent next = shadowOf((Activity) page.getContext()).getNextStartedActivity();
        UploadedActivity uploaded =
                Robolectric.buildActivity(UploadedActivity.class, next).setup().get();
        assertEquals(2, ((ListView) uploaded.findViewById(R.id.lv_files)).getCount());
        AppTestSupport.clearThroughMenu(uploaded);
        assertTrue(FileUploadedTable.getAllUploadFile().isEmpty());
    }

    @Test
    public void uploadFilesThroughParamsDataInMiniStorMode() throws Exception {
        start(true);
        uploadIntoNewFolder("/ministor/upload", 3);
    }

    @Test
    public void cancelPauseRestartAndStopUploads() throws Exception {
        start(false);
        File a = local("a.bin", 3000);
        File b = local("b.bin", 3001);
        File c = local("c.bin", 3002);
        // The gate holds requests, so a.bin stays in progress while b is cancelled and the queue
        // is paused.
        AppTestSupport.Gate gate = AppTestSupport.holdConnections();
        View page = uploadPage(upload(tick(a, b, c)));
        AppTestSupport.waitUntil(() -> gate.arrived.contains(SEC + "a.bin"));
        // Row 1 is b.bin; cancelling it leaves a and c, which the count of 2 confirms.
        row(page, 1).findViewById(R.id.bn_cancel).performClick();
        assertTrue(menu(page, R.id.tv_pause));
        // Once the queue is paused, pause is no longer offered, so the second press finds it
        // hidden.
        assertFalse(menu(page, R.id.tv_pause));
        assertEquals(2, ((ListView) page.findViewById(R.id.lv_files)).getCount());
        gate.open();

        // uploads run one after the other: once d is there, the paused and cancelled ones ended
        File d = local("d.bin", 3003);
        upload(tick(d));
        assertUploaded(d, "/d.bin");
        assertFalse(AppTestSupport.remote(server, "/a.bin").exists());
        assertFalse(AppTestSupport.remote(server, "/c.bin").exists());

        // Restarting sends a and c, while the cancelled b never reaches the server.
        assertTrue(menu(page, R.id.tv_restart));
        assertUploaded(a, "/a.bin");
        assertUploaded(c, "/c.bin");
        assertFalse(AppTestSupport.remote(server, "/b.bin").exists());

        AppTestSupport.Gate held = AppTestSupport.holdConnections();
        page = uploadPage(upload(tick(b)));
        AppTestSupport.waitUntil(() -> held.arrived.contains(SEC + "b.bin"));
        // Stopping b while its request is held empties the upload page at once, as the visible
        // relative view shows.
        assertTrue(menu(page, R.id.tv_stop));
        assertEquals(View.VISIBLE, page.findViewById(R.id.relative).getVisibility());
        held.open();
        File e = local("e.bin", 3004);
        // e arriving means the stopped b ended first; b is absent and no block records remain.
        upload(tick(e));
        assertUploaded(e, "/e.bin");
        assertFalse(AppTestSupport.remote(server, "/b.bin").exists());
        assertTrue(UploadFileBlockTable.getUploadingFiles().isEmpty());
    }

    @Test
    public void aBlockTheServerRefusesKeepsTheFileOnTheUploadPage() throws Exception {
        start(false);
        // A remote folder with the same name as the local file makes the server refuse that file's
        // block with a 409.
        AppTestSupport.remote(server, "/clash").mkdirs();
        File clash = local("clash", 2222);
        File fine = local("fine.bin", 1111);
        View page = uploadPage(upload(tick(clash, fine)));
        assertUploaded(fine, "/fine.bin");
        AppTestSupport.waitUntil(() -> FileUploadedTable.getAllUploadFile().size() == 1);
        assertEquals("/fine.bin", FileUploadedTable.getAllUploadFile().get(0).getRemotePath());
        assertEquals(page.getContext().getString(R.string.hf_conflict_409),
                ShadowToast.getTextOfLatestToast());
        // The refused file stays on the upload page as its only row and is not added to the
        // uploaded table, while fine.bin is.
        assertEquals(1, ((ListView) page.findViewById(R.id.lv_files)).getCount());
        assertTrue(AppTestSupport.remote(server, "/clash").isDirectory());
    }

    @Test
    public void anUploadedRowReusedForAnotherFileKeepsItsIcon() throws Exception {
        start(false);
        File photo = local("p.jpg", 100);
        File text = local("t.txt", 10);
        FileUploadedTable.insert("/p.jpg", photo.getAbsolutePath(), photo.length());
        FileUploadedTable.insert("/t.txt", text.getAbsolutePath(), text.length());
        // A task waiting on this latch for up to 20 seconds occupies SERIAL_EXECUTOR, so the
        // thumbnail loads queued behind it cannot run yet.
        CountDownLatch busy = new CountDownLatch(1); // keeps the screen's thumbnail loads waiting
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        ListView rows = (ListView) Robolectric.buildActivity(UploadedActivity.class).setup().get()
                .findViewById(R.id.lv_files);
        List<String> names = AppTestSupport.rows(rows);
        // the photo's row is scrolled to show the text file while the photo's thumbnail loads
        View row = rows.getChildAt(names.indexOf("p.jpg") + rows.getHeaderViewsCount());
        // Rebinding the photo's row to t.txt reuses it, as a scroll would, while the photo's
        // thumbnail is still queued.
        rows.getAdapter().getView(names.indexOf("t.txt"), row, rows);
        ImageView icon = (ImageView) row.findViewById(R.id.iv_file_icon);
        Drawable shown = icon.getDrawable();
        busy.countDown();
        CountDownLatch loaded = new CountDownLatch(1);
        // Releasing the latch lets the queued loads run; this barrier task runs after them, and
        // the text file's icon must not have been replaced by the photo's late thumbnail.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        AppTestSupport.waitUntil(() -> loaded.getCount() == 0);
        assertSame(shown, icon.getDrawable());
    }
}
