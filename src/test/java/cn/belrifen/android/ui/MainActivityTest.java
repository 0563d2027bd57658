/*
 * Checks the main file browser against a FileServer seeded with docs (holding deep and a.txt), a
 * 2048-byte b.txt and c.txt. It covers listing, navigation, BACK, pull-to-refresh, the offline
 * list, folder creation, rename, move and delete, and SelectRemoteFolderActivity. Loads run off
 * the main thread, so most checks poll with waitUntil. A FutureTask queued on
 * AsyncTask.SERIAL_EXECUTOR serves as a barrier after earlier queued tasks.
 */
package cn.belrifen.android.ui;

import static cn.belrifen.android.AppTestSupport.login;
import static cn.belrifen.android.AppTestSupport.remote;
import static cn.belrifen.android.AppTestSupport.reset;
import static cn.belrifen.android.AppTestSupport.startServer;
import static cn.belrifen.android.AppTestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.belrifen.android.AppTestSupport;
import cn.belrifen.android.R;
import fileserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private FileServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        reset();
        server = startServer(false);
        // mkdirs also creates docs.
        remote(server, "/docs/deep").mkdirs();
        Files.write(remote(server, "/docs/a.txt").toPath(), new byte[10]);
        Files.write(remote(server, "/b.txt").toPath(), new byte[2048]);
        Files.write(remote(server, "/c.txt").toPath(), new byte[3]);
        login(server);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // b.txt marks the end of the first load.
        waitUntil(() -> rows().contains("b.txt"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.xListView);
    }

    private View row(int position) {
        // Builds a fresh view from the adapter, so this works whether or not the row is on screen.
        return list().getAdapter().getView(position, null, list());
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private List<String> rows() {
        return AppTestSupport.rows(list());
    }

    private int position(String name) {
        // rows() leaves out header rows, so their count is added back: with one header, "b.txt" at
        // index 1 is position 2.
        return rows().indexOf(name) + list().getHeaderViewsCount();
    }

    private void tap(String name) {
        AppTestSupport.tap(list(), name);
    }

    private void longTap(String name) {
        int p = position(name);
        list().getOnItemLongClickListener().onItemLongClick(list(), row(p), p, p);
        // Runs the select-mode UI work the long press posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.des_info)).getText().toString();
    }

    /** Types into the app's ShowDialog and presses OK. */
    private void enter(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_edit)).setText(text);
        d.findViewById(R.id.positiveButton).performClick();
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
    }

    private void waitForRows(String... names) {
        waitUntil(() -> rows().containsAll(Arrays.asList(names)));
    }

    @Test
    public void browseOpenUpBackRefreshAndOffline() throws Exception {
        // The folder comes before the files.
        assertEquals(Arrays.asList("docs", "b.txt", "c.txt"), rows());
        View b = row(position("b.txt"));
        // 2048 bytes show as "2.0KB".
        assertEquals("2.0KB", text(b, R.id.tv_file_size));
        assertFalse(text(b, R.id.tv_file_date).isEmpty());
        tap("docs");
        // In a subfolder, the first row is the up entry, named by this string.
        String up = activity.getString(R.string.listview_last_level);
        waitForRows(up, "deep", "a.txt");
        // The title is the open folder's name; at the root it is the belrifen string.
        assertEquals("docs", title());
        tap(up);
        waitForRows("docs", "b.txt");
        assertEquals(activity.getString(R.string.belrifen), title());
        tap("docs");
        waitForRows("a.txt");
        // BACK first leaves select mode, then goes up
        longTap("a.txt");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        // The first BACK hides the selection header but stays in docs.
        assertEquals(View.GONE, activity.findViewById(R.id.header_ope).getVisibility());
        assertEquals("docs", title());
        activity.dispatchKeyEvent(back);
        waitForRows("docs", "b.txt");

        // Added after the load, so new.txt appears only after a refresh.
        Files.write(remote(server, "/new.txt").toPath(), new byte[1]);
        long t = SystemClock.uptimeMillis();
        // A 400-pixel downward drag on the list triggers the pull refresh.
        for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 400 },
                { MotionEvent.ACTION_UP, 400 } }) {
            list().dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
        }
        waitForRows("new.txt");
        // With the server down, a new activity still lists all four rows, so the last load was
        // kept locally.
        server.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the loading view to hide before reading the rows.
        waitUntil(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("docs", "b.txt", "c.txt", "new.txt"), rows());
    }

    @Test
    public void theListComesBackFromTheBackStackTwice() {
        FragmentManager fm = activity.getSupportFragmentManager();
        for (int i = 0; i < 2; i++) {
            // Each loop covers the list fragment with another one and pops it, so the list view is
            // rebuilt twice.
            fm.beginTransaction().replace(R.id.file_fragment, new Fragment()).addToBackStack(null).commit();
            fm.executePendingTransactions();
            fm.popBackStackImmediate();
            waitForRows("docs", "b.txt");
        }
    }

    @Test
    public void createFolderHereAndInASubfolder() {
        press(R.id.dialog_create_folder);
        enter("new1");
        waitForRows("new1");
        assertTrue(remote(server, "/new1").isDirectory());
        assertEquals(activity.getString(R.string.belrifen), title());
        tap("docs");
        waitForRows("a.txt");
        press(R.id.dialog_create_folder);
        enter("new2");
        waitForRows("new2", "a.txt");
        assertTrue(remote(server, "/docs/new2").isDirectory());
        assertEquals("docs", title());
        // the upload target picker's create tells this screen too, which did not ask: it stays
        Activity select = Robolectric.buildActivity(SelectRemoteFolderActivity.class).setup().get();
        select.findViewById(R.id.add_sever).performClick();
        enter("picked");
        waitUntil(() -> ShadowToast.getTextOfLatestToast().endsWith("picked"));
        // The task completes only after every task queued before it on the serial executor,
        // including any refresh that create started.
        FutureTask<Void> queued = new FutureTask<>(() -> null); // after any list refresh it started
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        waitUntil(queued::isDone);
        // The docs view is unchanged; "picked" was created at the root by the picker.
        assertEquals(Arrays.asList(activity.getString(R.string.listview_last_level), "deep", "new2", "a.txt"), rows());
        // With the server down, creating a folder shows the server-error toast.
        server.stop();
        press(R.id.dialog_create_folder);
        enter("new3");
        String down = activity.getString(R.string.hf_sever_erro);
        waitUntil(() -> down.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void renameAFileAndAFolder() {
        longTap("b.txt");
        press(R.id.more);
        // Item 0 of the more menu is rename.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        enter("b2.txt");
        waitForRows("b2.txt");
        assertFalse(rows().contains("b.txt"));
        assertFalse(remote(server, "/b.txt").exists());
        assertTrue(remote(server, "/b2.txt").isFile());

        // a folder whose name begins its sibling's: the sibling keeps its rows, shown offline
        remote(server, "/doc").mkdirs();
        // Opening docs first keeps its rows for the offline check below.
        tap("docs");
        waitForRows("deep", "a.txt");
        tap(activity.getString(R.string.listview_last_level));
        waitForRows("doc", "docs");
        longTap("doc");
        press(R.id.more);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        enter("notes");
        waitForRows("notes", "docs");
        // Offline, docs still lists its rows, so renaming "doc" did not touch what was kept for
        // "docs".
        server.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        tap("docs");
        waitForRows("deep", "a.txt");
    }

    @Test
    public void twoFoldersOpenedQuicklyInThePickerEachShowTheirOwn() throws Exception {
        remote(server, "/other/sub").mkdirs();
        Activity select = Robolectric.buildActivity(SelectRemoteFolderActivity.class).setup().get();
        ListView folders = (ListView) select.findViewById(R.id.upload_path_list);
        waitUntil(() -> AppTestSupport.rows(folders).contains("other"));
        AppTestSupport.tap(folders, "docs");
        // The second tap comes before docs has loaded, so both loads are pending at once.
        AppTestSupport.tap(folders, "other"); // before docs is listed
        FutureTask<Void> queued = new FutureTask<>(() -> null); // after both loads
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        // Throws TimeoutException if both loads have not finished within 20 seconds.
        queued.get(20, TimeUnit.SECONDS); // the screen shows neither yet
        // Delivers both loads' results to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the folder tapped last is shown, with its own contents.
        assertEquals(Arrays.asList(activity.getString(R.string.listview_last_level), "sub"), AppTestSupport.rows(folders));
    }

    /** Moves the selection into the folder picked in SelectRemoteFolderActivity. */
    private void moveTo(String folder, Runnable beforeResult) {
        press(R.id.more);
        // Item 1 of the more menu is move.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        Activity select = Robolectric.buildActivity(SelectRemoteFolderActivity.class, pick.intent).setup().get();
        ListView folders = (ListView) select.findViewById(R.id.upload_path_list);
        // The adapter is set once the picker has listed its first folder.
        waitUntil(() -> folders.getAdapter() != null);
        // An empty name keeps the picker at the root.
        if (!folder.isEmpty()) {
            AppTestSupport.tap(folders, folder);
        }
        select.findViewById(R.id.result_path).performClick();
        // Runs between the pick and the result, so the caller can hold connections or stop the
        // server before the move is sent.
        beforeResult.run();
        // Delivers the picker's result straight to the main screen.
        activity.onActivityResult(pick.requestCode, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    @Test
    public void moveTheSelectionIntoAFolderAndBack() {
        longTap("b.txt");
        tap("c.txt");
        moveTo("docs", () -> { });
        waitUntil(() -> !rows().contains("b.txt"));
        assertTrue(remote(server, "/docs/b.txt").isFile());
        assertTrue(remote(server, "/docs/c.txt").isFile());
        // With both files moved, only docs is left at the root.
        assertEquals(Arrays.asList("docs"), rows());
        tap("docs");
        waitForRows("b.txt");
        longTap("b.txt");
        moveTo("", () -> { });
        waitUntil(() -> !rows().contains("b.txt"));
        assertTrue(remote(server, "/b.txt").isFile());
        longTap("a.txt");
        tap("c.txt");
        // Stopping the server before the result makes the move of both files fail.
        moveTo("", server::stop);
        // The toast gives the number of failed files, here 2, followed by the error string.
        String failed = "2" + activity.getString(R.string.file_move_err);
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deleteTheSelection() {
        // The selection mixes a folder and a file; both are deleted.
        longTap("docs");
        tap("b.txt");
        press(R.id.delete);
        waitUntil(() -> rows().equals(Arrays.asList("c.txt")));
        assertFalse(remote(server, "/docs").exists());
        assertFalse(remote(server, "/b.txt").exists());
        assertTrue(remote(server, "/c.txt").exists());
    }

    /** Delete and move return to the screen, which shows its progress dialog, while the server works. */
    @Test
    public void deleteAndMoveLeaveTheScreenFreeWhileTheServerWorks() {
        longTap("b.txt");
        // Held after the selection, so only the delete request waits.
        AppTestSupport.Gate gate = AppTestSupport.holdConnections();
        press(R.id.delete);
        // The progress dialog shows and the file remains while the request is held.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(remote(server, "/b.txt").exists());
        gate.open();
        waitUntil(() -> !rows().contains("b.txt"));
        assertFalse(remote(server, "/b.txt").exists());

        longTap("c.txt");
        AppTestSupport.Gate[] moveGate = new AppTestSupport.Gate[1];
        // The gate is set up inside beforeResult, so the picker's own listing is not held, only
        // the move.
        moveTo("docs", () -> moveGate[0] = AppTestSupport.holdConnections());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(remote(server, "/c.txt").exists());
        moveGate[0].open();
        waitUntil(() -> !rows().contains("c.txt"));
        assertTrue(remote(server, "/docs/c.txt").isFile());
    }
}
