package cn.belrifen.android.service;

import static cn.belrifen.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.datasets.BackupFileBlockTable;
import cn.belrifen.android.datasets.BackupFilePathsTable;
import cn.belrifen.android.datasets.BackupFilesTable;
import cn.belrifen.android.model.Detail;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.model.ThumbnailFolder;
import cn.belrifen.android.ui.FileBrowserActivity;
import cn.belrifen.android.ui.FolderImageActivity;
import cn.belrifen.android.ui.FolderVideoActivity;
import cn.belrifen.android.ui.MainActivity;
import cn.belrifen.android.ui.ToolboxActivity;
import cn.belrifen.stubs.MediaStoreStandIn;
import fileserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {
    /**
     * Remote destinations for the Camera album, the Camera video folder and the Docs folder; tests
     * pass them to remote(server, ...) to get the file in the server's storage to check.
     */
    private static final String ALBUM = BelrifenConst.AUTOBACKUP_ROOT + "/\u76f8\u518c/Camera";
    private static final String VIDEO = BelrifenConst.AUTOBACKUP_ROOT + "/\u89c6\u9891/Camera";
    private static final String FOLDER = BelrifenConst.AUTOBACKUP_ROOT + "/文件目录/Docs";
    /**
     * Replaced in the miniStor test, which stops this server and starts one with the other flag.
     */
    private FileServer server;
    private File media;

    @Before
    public void setUp() throws Exception {
        reset();
        // The flag is false here; only the miniStor test restarts the server with true.
        server = startServer(false);
        login(server);
        media = Files.createTempDirectory("media").toFile();
        MediaStoreStandIn.root = media;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network, so code that checks connectivity sees Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        server.stop();
        MediaStoreStandIn.root = null;
    }

    /**
     * Picks the Camera album of a type. A folder in the place of its file makes the server refuse
     * the first pass; the next pass sends the file, and a third does not send it again.
     */
    private ServiceController<?> pickRefusedThenSentOnce(int type, Class<? extends Activity> folders, File remote) {
        remote.mkdirs();
        ServiceController<?> service = pick(type, folders);
        // The first pass must finish before the blocking folder is removed; otherwise the delete
        // could race the upload and the refusal would not be tested.
        drain();
        // Deleting works only because the folder was left empty.
        remote.delete();
        // startId 2 numbers this start after runService's first start (startId 1), as the system
        // would.
        service.startCommand(0, 2);
        // isFile, not exists, because the blocking folder also existed; only the upload makes it a
        // regular file.
        waitUntil(remote::isFile);
        drain();
        // Removing the sent file makes any resend visible: if the third pass uploaded again,
        // remote would exist at the check below.
        remote.delete();
        service.startCommand(0, 3);
        drain();
        assertFalse(remote.exists());
        return service;
    }

    @Test
    public void albumBackupSendsPickedAlbumOnceAndStopsWhenOff() throws Exception {
        // Each png gets its own rgb value so the two files differ in content.
        png("Apps/x.png", 1); // not picked; takes a lower media id than the picked photo
        png("Camera/a.png", 2);
        ServiceController<?> service =
                pickRefusedThenSentOnce(0, FolderImageActivity.class, remote(server, ALBUM + "/a.png"));
        // Nothing from the unpicked album may reach the server.
        assertFalse(remote(server, BelrifenConst.AUTOBACKUP_ROOT + "/\u76f8\u518c/Apps").exists());

        png("Camera/b.png", 3); // a new photo while on goes up
        // With the service still running, the change notice alone must trigger the upload.
        photosChanged();
        waitUntil(remote(server, ALBUM + "/b.png")::exists);

        Activity screen = open(0); // the stored flag turns the toggle on; a click turns it off
        // restoring it opens no picker
        assertFalse(String.valueOf(shadowOf(screen).peekNextStartedActivity()).contains("FolderImage"));
        // Backup is now off, so the next photo must stay local.
        screen.findViewById(R.id.album_checkbox).performClick();
        png("Camera/c.png", 4);
        photosChanged();
        // Waits out any upload the change could have queued, so the check below is not just early.
        drain();
        assertFalse(remote(server, ALBUM + "/c.png").exists());
        // Destroys the service so its observers do not outlive the test.
        service.destroy();
    }

    @Test
    public void videoBackupSendsPickedFolderOnce() throws Exception {
        // Not picked; like the album test, it only shows that unpicked folders are left out.
        video("Apps/x.mp4", 1);
        video("Camera/v.mp4", 2);
        pickRefusedThenSentOnce(1, FolderVideoActivity.class, remote(server, VIDEO + "/v.mp4")).destroy();
    }

    @Test
    public void miniStorBackupsSendWhatTheServerRefusedAgain() throws Exception {
        // The server is restarted with the other flag, so login has to be repeated against the new
        // instance.
        server.stop();
        server = startServer(true);
        login(server);
        // Same number for both files is fine: one is a png and the other an mp4, so their contents
        // differ anyway.
        png("Camera/a.png", 2);
        video("Camera/v.mp4", 2);
        // Runs photos then videos in turn; each service is destroyed before the next pick starts
        // another.
        pickRefusedThenSentOnce(0, FolderImageActivity.class, remote(server, ALBUM + "/a.png")).destroy();
        pickRefusedThenSentOnce(1, FolderVideoActivity.class, remote(server, VIDEO + "/v.mp4")).destroy();
    }

    @Test
    public void folderBackupSendsFolderAndNewFilesAndRemovesFolder() throws Exception {
        // The Docs folder sits under the browser's fixed root so it shows as a row there; sub
        // checks that nested folders are watched too.
        File docs = new File(browserRoot(), "Docs");
        new File(docs, "sub").mkdirs();
        Files.write(new File(docs, "a.txt").toPath(), "a".getBytes());
        Activity screen = open(2);
        // Turning folder backup on opens the folder list screen rather than starting a service.
        screen.findViewById(R.id.folder_checkbox).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        Activity folders = Robolectric.buildActivity(activityClass(next), next).setup().get();
        // The add button opens the file browser for a result.
        folders.findViewById(R.id.add_sever).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(folders).getNextStartedActivityForResult();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse.intent)
                .setup().get();
        ListView list = browser.getListView();
        // Selects the Docs row through its own button; other rows are left alone.
        for (int i = 0; i < list.getCount(); i++) {
            if ("Docs".equals(((Detail) list.getItemAtPosition(i)).getName())) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.btn_layout).performClick();
            }
        }
        // Lets work the click posted to the main looper run before select is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting the folder is what starts the folder listener service.
        browser.findViewById(R.id.select_folder_btn).performClick();
        ServiceController<?> service = runService(shadowOf(app()).getNextStartedService());
        waitUntil(remote(server, FOLDER + "/a.txt")::exists);

        // Each drop is an atomic move, so the watcher sees the whole file at once.
        dropIn(docs, "b.txt"); // new files, as the host reports them
        dropIn(docs, "sub/c.txt");
        waitUntil(() -> remote(server, FOLDER + "/b.txt").exists() && remote(server, FOLDER + "/sub/c.txt").exists());

        // The browser's result is cancelled so the folder list screen carries on without another
        // pick.
        shadowOf(folders).receiveResult(browse.intent, Activity.RESULT_CANCELED, null);
        ListView rows = (ListView) folders.findViewById(R.id.loacllist);
        assertEquals("Docs", rows.getItemAtPosition(0));
        // Clicking the row opens a confirm dialog; its positive button removes the folder.
        rows.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // With the only folder removed, the empty-list layout is shown again.
        assertEquals(View.VISIBLE, folders.findViewById(R.id.add_autobackupfolder_layout).getVisibility());
        assertTrue(BackupFilePathsTable.selectDisplayNames(2).isEmpty());
        Intent restart = shadowOf(app()).getNextStartedService(); // so the folder is no longer watched
        assertEquals(AutoBackupFolderListenerService.class.getName(), restart.getComponent().getClassName());
        // Delivers the restart as a second start, startId 2, of the running service.
        service.withIntent(restart).startCommand(0, 2);
        // After the restart nothing watches any folder.
        assertTrue(watchers(service).isEmpty());
        service.destroy();
    }

    @Test
    public void albumPickersCountListedAlbumsOffScreen() throws Exception {
        // All ten albums and ten video folders are already stored, so each picker opens with all
        // of them picked; unpicking the first leaves 9.
        for (int i = 0; i < 10; i++) { // more albums than the screen shows, all listed already
            png("A" + i + "/p.png", i + 1);
            video("V" + i + "/v.mp4", i + 1);
            // The last argument is the kind used across these tests: 0 album, 1 video, 2 folder,
            // the same order as open().
            BackupFilePathsTable.insert(new File(media, "A" + i).getPath(), ALBUM + i, "A" + i, 0);
            BackupFilePathsTable.insert(new File(media, "V" + i).getPath(), VIDEO + i, "V" + i, 1);
        }
        // Pairs each picker with the string its button count is formatted into.
        Object[][] pickers = { { FolderImageActivity.class, R.string.selected_album },
                { FolderVideoActivity.class, R.string.selected_video } };
        for (Object[] p : pickers) {
            @SuppressWarnings("unchecked")
            Activity picker = Robolectric.buildActivity((Class<? extends Activity>) p[0],
                    new Intent().putExtra("autobackup", true)).setup().get();
            ((ListView) picker.findViewById(R.id.view_album)).performItemClick(null, 0, 0); // unpicks one
            // Expects the count after unpicking one, 10 - 1 = 9, though only some rows are on
            // screen.
            assertEquals(String.format(picker.getString((Integer) p[1]), 9),
                    ((TextView) picker.findViewById(R.id.select_album_btn)).getText().toString());
        }
    }

    @Test
    public void folderPickerRowReusedForAFileTogglesNoFolder() throws Exception {
        File root = browserRoot();
        new File(root, "Pics").mkdirs();
        Files.write(new File(root, "n.txt").toPath(), "n".getBytes());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent().putExtra("autobackup", true)).setup().get();
        ListView list = browser.getListView();
        View row = null;
        for (String name : new String[] { "Pics", "n.txt" }) { // scrolled: the folder's row shows the file
            for (int i = 0; i < list.getCount(); i++) {
                if (name.equals(((Detail) list.getItemAtPosition(i)).getName())) {
                    // Passing the last row back as convertView makes the adapter rebind it, as a
                    // ListView does when rows scroll by; after the loop the row shows n.txt.
                    row = list.getAdapter().getView(i, row, list);
                }
            }
        }
        // Clicks the button of the rebound row, which now stands for the file, not the folder.
        row.findViewById(R.id.btn_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Select stays disabled because no folder was toggled.
        assertFalse(browser.findViewById(R.id.select_folder_btn).isEnabled());
    }

    @Test
    public void folderBackupSendsRefusedFileNextPassAndStopsWhenOff() throws Exception {
        File docs = new File(media, "MyDocs/Docs"); // its name also occurs earlier in its path
        docs.mkdirs();
        File local = new File(docs, "z.txt");
        Files.write(local.toPath(), "z".getBytes());
        // Stored directly as a folder entry, kind 2, so no picker is needed.
        BackupFilePathsTable.insert(docs.getPath(), FOLDER, "Docs", 2);
        // With the stored flag on, the service watches the stored folder when it starts.
        app().getSharedPreferences("service", Context.MODE_PRIVATE).edit().putBoolean("AUTOBACKUP_FOLDER", true).commit();
        File z = remote(server, FOLDER + "/z.txt");
        z.mkdirs(); // so the server refuses the first pass
        // Started directly, not through the screens.
        ServiceController<?> service = runService(new Intent(app(), AutoBackupFolderListenerService.class));
        drain();
        // After the refusal the file must not be recorded as backed up under its path and
        // modification time.
        assertFalse(BackupFilesTable.isExist(local.getPath(), local.lastModified()));
        z.delete();
        // Second start, startId 2, runs the next pass now that the blocking folder is gone.
        service.startCommand(0, 2);
        waitUntil(z::isFile);
        // A new file while backup is on must also go up.
        dropIn(docs, "later.txt");
        waitUntil(remote(server, FOLDER + "/later.txt")::exists);

        // With the flag on, clicking the checkbox turns backup off and stops the service.
        open(2).findViewById(R.id.folder_checkbox).performClick();
        Intent stop = shadowOf(app()).getNextStoppedService();
        assertEquals(AutoBackupFolderListenerService.class.getName(), stop.getComponent().getClassName());
        // The service is destroyed, as the system would do once it is stopped.
        service.destroy();
        dropIn(docs, "off.txt");
        // Gives any upload a chance to run before checking that none happened.
        drain();
        assertFalse(remote(server, FOLDER + "/off.txt").exists());
    }

    @Test
    public void aFileChangedAfterAPartUploadResumesFromItsStart() {
        // its first 4 MiB block went up; then it changed, and the next pass sent no block of it
        String remote = FOLDER + "/z.bin";
        // 8388608 is 8 MiB and 4194304 is 4 MiB, the end of the first block the comment above
        // describes.
        BackupFileBlockTable.getData(remote, "old", "/sd/z.bin", 1, 8388608);
        BackupFileBlockTable.update("old", "/sd/z.bin", remote, 4194304);
        assertEquals(0, BackupFileBlockTable.getData(remote, "new", "/sd/z.bin", 2, 8388608));
        // A second identical call must still return 0.
        assertEquals(0, BackupFileBlockTable.getData(remote, "new", "/sd/z.bin", 2, 8388608));
    }

    @Test
    public void bootRestartsTheServicesWhoseFlagsAreOn() throws Exception {
        // what an earlier session left: an album and a folder picked, video backup off
        png("Camera/a.png", 5);
        File docs = new File(media, "Docs");
        docs.mkdirs();
        Files.write(new File(docs, "d.txt").toPath(), "d".getBytes());
        BackupFilePathsTable.insert(new File(media, "Camera").getPath(), ALBUM, "Camera", 0);
        BackupFilePathsTable.insert(docs.getPath(), FOLDER, "Docs", 2);
        // The video flag is never set, so the boot receiver must leave video backup off.
        app().getSharedPreferences("service", Context.MODE_PRIVATE).edit()
                .putBoolean("AUTOBACKUP_PHOTO", true).putBoolean("AUTOBACKUP_FOLDER", true).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot receiver run on the main looper before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The album service is expected to be started first and the folder service second; the
        // order matters to these reads.
        ServiceController<?> albums = runService(shadowOf(app()).getNextStartedService());
        ServiceController<?> folders = runService(shadowOf(app()).getNextStartedService());
        // No third service is started, since video backup is off.
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(BackupAlbumListenerService.class, albums.get().getClass());
        assertEquals(AutoBackupFolderListenerService.class, folders.get().getClass());
        waitUntil(() -> remote(server, ALBUM + "/a.png").exists() && remote(server, FOLDER + "/d.txt").exists());
        albums.destroy();
        folders.destroy();
    }

    @Test
    public void tag2OpensMainActivityOnTheBackupFolder() {
        // The remote album folder must exist for the main screen to list it.
        remote(server, ALBUM).mkdirs();
        Activity screen = open(0);
        screen.findViewById(R.id.tag2).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = (ListView) main.findViewById(R.id.xListView);
        // The main screen's list fills in later, so the test polls for the album row instead of
        // checking once.
        waitUntil(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                Object row = list.getItemAtPosition(i);
                if (row instanceof MiniFile && ALBUM.equals(((MiniFile) row).getFilePath())) {
                    return true;
                }
            }
            return false;
        });
    }

    private ServiceController<?> pick(int type, Class<? extends Activity> folders) {
        Activity screen = open(type);
        // Turning backup on opens the picker activity; the assertion below checks which picker it
        // is.
        screen.findViewById(R.id.album_checkbox).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(folders.getName(), next.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(folders, next).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.view_album);
        // Picks only the row named Camera; every other album stays unpicked.
        for (int i = 0; i < list.getCount(); i++) {
            if ("Camera".equals(((ThumbnailFolder) list.getItemAtPosition(i)).getDisplayName())) {
                // Position and id are both i.
                list.performItemClick(null, i, i);
            }
        }
        picker.findViewById(R.id.select_album_btn).performClick();
        // Pressing select must finish the picker, which starts the backup service.
        assertTrue(picker.isFinishing());
        // Runs the service the picker started, as its first start.
        return runService(shadowOf(app()).getNextStartedService());
    }

    /** ToolboxActivity's grid item (0 album, 1 video, 2 folder) and the screen it opens. */
    private Activity open(int tool) {
        ToolboxActivity tools = Robolectric.buildActivity(ToolboxActivity.class).setup().get();
        AdapterView<?> grid = (AdapterView<?>) tools.findViewById(R.id.autobackup_tools);
        // For example, the folder tool (2) clicks cell 5 with id 2.
        grid.performItemClick(null, tool + 3, tool); // the header row takes the first 3 cells
        Intent next = shadowOf(tools).getNextStartedActivity();
        return Robolectric.buildActivity(activityClass(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a service the app started, as the system would. */
    private static ServiceController<?> runService(Intent intent) {
        try {
            Class<? extends Service> c = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            // Uses startId 1 for the first start; the tests use 2 and 3 for later starts of the
            // same service.
            return Robolectric.buildService(c, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets queued observers run, then waits until the backup executor has done its work. */
    private static void drain() {
        // Idling first lets queued observers hand their work to the executor before the marker
        // below is queued.
        shadowOf(Looper.getMainLooper()).idle();
        // The empty task is only a marker; waiting on its Future stands for waiting on the work
        // queued before it.
        Future<?> done = BackupExecutorService.getInstance().submit(() -> { });
        waitUntil(done::isDone);
    }

    /** What the device's media scanner does when it has added a photo. */
    private void photosChanged() {
        // Sends the change on the external images URI to the content observers registered there.
        app().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }

    @SuppressWarnings("unchecked")
    private static List<RecursiveFileObserver> watchers(ServiceController<?> folderService) throws Exception {
        // Reads the service's private observer list by reflection, since the test cannot reach it
        // otherwise.
        Field f = AutoBackupFolderListenerService.class.getDeclaredField("fileObservers");
        f.setAccessible(true);
        return (List<RecursiveFileObserver>) f.get(folderService.get());
    }

    /** Writes a file beside the watched folder and moves it in whole. */
    private static void dropIn(File folder, String path) throws Exception {
        // The file is written next to the watched folder, not inside it, so the watcher sees only
        // the finished file when it moves in; the same part name is reused because each move
        // completes before the next call.
        File part = new File(folder.getParentFile(), "drop.part");
        Files.write(part.toPath(), path.getBytes());
        // A nested path such as sub/c.txt needs its folder to exist already.
        Files.move(part.toPath(), new File(folder, path).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /** The folder FileBrowserActivity lists: fixed when the class is loaded, maybe by another test. */
    private static File browserRoot() throws Exception {
        // A static field, so it is read with a null receiver.
        Field f = FileBrowserActivity.class.getDeclaredField("ROOT_FILE");
        f.setAccessible(true);
        File root = (File) f.get(null);
        // Created if absent, since no earlier run may have made it.
        root.mkdirs();
        return root;
    }

    /** An MP4 header (ftyp box), different for each n. */
    private void video(String name, int n) throws Exception {
        File f = new File(media, name);
        f.getParentFile().mkdirs();
        byte[] ftyp = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', (byte) n };
        Files.write(f.toPath(), ftyp);
    }

    private void png(String name, int rgb) throws Exception {
        File f = new File(media, name);
        f.getParentFile().mkdirs();
        // A 2x2 image with only the top-left pixel set to rgb; different rgb values give different
        // files.
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ImageIO.write(image, "png", f);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
