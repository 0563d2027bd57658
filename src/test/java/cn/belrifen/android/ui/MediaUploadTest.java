package cn.belrifen.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.belrifen.android.AppTestSupport;
import cn.belrifen.android.R;
import cn.belrifen.android.datasets.FileBackup;
import cn.belrifen.android.model.MediaCamera;
import cn.belrifen.android.model.ThumbnailFolder;
import cn.belrifen.stubs.MediaStoreStandIn;
import fileserver.FileServer;

// the grids' thumbnails decode only with the native graphics
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest {
    private FileServer server;
    private File media;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        server = AppTestSupport.startServer(false);
        AppTestSupport.login(server);
        media = Files.createTempDirectory("media").toFile();
        MediaStoreStandIn.root = media;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Each file holds its own name plus " bytes", so every file differs and a byte comparison
        // tells any two apart.
        for (String name : new String[] { "Camera/p1.jpg", "Camera/p2.jpg", "Camera/p3.jpg",
                "Screens/s1.png", "Movies/v1.mp4", "Movies/v2.3gp" }) {
            File file = new File(media, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (name + " bytes").getBytes("UTF-8"));
        }
    }

    @After
    public void tearDown() {
        server.stop();
        // root is static and outlives this test instance, so it is cleared before the next test
        // runs.
        MediaStoreStandIn.root = null;
    }

    /** Opens the album of the folder screen in the media screen the folder screen asks for. */
    private static <T extends Activity> T openAlbum(Class<? extends Activity> folders,
            Class<T> screen, String album) {
        Activity list = Robolectric.buildActivity(folders).setup().get();
        AdapterView<?> albums = (AdapterView<?>) list.findViewById(R.id.view_album);
        // Every album whose display name equals the argument is clicked; Robolectric records the
        // intent the folder screen then starts rather than launching it, and the album screen is
        // built from that intent.
        for (int i = 0; i < albums.getCount(); i++) {
            if (((ThumbnailFolder) albums.getItemAtPosition(i)).getDisplayName().equals(album)) {
                albums.performItemClick(null, i, i);
            }
        }
        Intent next = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Taps the grid cell of the named file (the grid adds header and filler cells). */
    private static void tap(Activity screen, String name) {
        AdapterView<?> grid = (AdapterView<?>) screen.findViewById(R.id.asset_grid);
        Adapter cells = grid.getAdapter();
        // Cells that are not MediaCamera items are skipped, and a match is on the end of the path,
        // so "p1.jpg" hits ".../Camera/p1.jpg". Each click toggles that item's tick, as the counts
        // in the first test show.
        for (int i = 0; i < cells.getCount(); i++) {
            Object cell = cells.getItem(i);
            if (cell instanceof MediaCamera && ((MediaCamera) cell).getData().endsWith(name)) {
                grid.performItemClick(null, i, i);
            }
        }
    }

    private static String uploadButton(Activity screen) {
        // The button text is upload_multi formatted with the number of ticked items, which the
        // tests compare against.
        return ((TextView) screen.findViewById(R.id.bt_upload)).getText().toString();
    }

    /** Picks a new remote folder, uploads the selection and waits for the upload page to empty. */
    private void upload(Activity screen, String folder) {
        UploadTest.pickNewFolder(screen, R.id.upload_path, folder);
        View page = UploadTest.uploadPage(UploadTest.upload(screen));
        // The relative view turning visible is what the test takes as the upload page having
        // emptied, that is, the queued uploads having ended.
        AppTestSupport.waitUntil(
                () -> page.findViewById(R.id.relative).getVisibility() == View.VISIBLE);
    }

    private void assertUploaded(String local, String remote) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(media, local).toPath()),
                Files.readAllBytes(AppTestSupport.remote(server, remote).toPath()));
    }

    @Test
    public void uploadImagesPickedBySelectInvertAndSelectAll() throws Exception {
        MediaImageActivity images =
                openAlbum(FolderImageActivity.class, MediaImageActivity.class, "Camera");
        String one = images.getString(R.string.upload_multi);
        // Trace: tapping p1 gives 1; check_all with a partial selection ticks all 3; check_all
        // again with all ticked clears to 0.
        tap(images, "p1.jpg");
        assertEquals(String.format(one, 1), uploadButton(images));
        images.findViewById(R.id.check_all).performClick();
        assertEquals(String.format(one, 3), uploadButton(images));
        images.findViewById(R.id.check_all).performClick();
        assertEquals(String.format(one, 0), uploadButton(images));
        // all ticked by taps: select all clears them
        for (String p : new String[] { "p1.jpg", "p2.jpg", "p3.jpg" }) {
            tap(images, p);
        }
        images.findViewById(R.id.check_all).performClick();
        assertEquals(String.format(one, 0), uploadButton(images));
        tap(images, "p1.jpg");
        // With only p1 ticked, inverting leaves p2 and p3, hence 2; only those two are uploaded,
        // and p1 must be absent on the server.
        images.findViewById(R.id.reverse_selection_layout).performClick();
        assertEquals(String.format(one, 2), uploadButton(images));
        upload(images, "photos");
        assertUploaded("Camera/p2.jpg", "/photos/p2.jpg");
        assertUploaded("Camera/p3.jpg", "/photos/p3.jpg");
        assertFalse(AppTestSupport.remote(server, "/photos/p1.jpg").exists());
    }

    @Test
    public void uploadAllVideosOfAnAlbum() throws Exception {
        MediaVideoActivity videos =
                openAlbum(FolderVideoActivity.class, MediaVideoActivity.class, "Movies");
        // Nothing is ticked yet, so check_all selects both the mp4 and the 3gp, and both go to
        // /videos.
        videos.findViewById(R.id.check_all).performClick();
        upload(videos, "videos");
        assertUploaded("Movies/v1.mp4", "/videos/v1.mp4");
        assertUploaded("Movies/v2.3gp", "/videos/v2.3gp");
    }

    @Test
    public void aBackedUpPhotoCellReusedForAnotherPhotoWhileItsThumbnailLoads() throws Exception {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            if (c.getString(c.getColumnIndex("_data")).endsWith("p1.jpg")) {
                FileBackup.insert(c.getLong(c.getColumnIndex("_id")), "Camera");
            }
        }
        c.close();
        MediaImageActivity images =
                openAlbum(FolderImageActivity.class, MediaImageActivity.class, "Camera");
        // The adapter is read from the private field rather than through grid.getAdapter(),
        // because every item of this one casts to MediaCamera while the grid also has header and
        // filler cells.
        Field f = MediaImageActivity.class.getDeclaredField("imgGridAdapter");
        f.setAccessible(true);
        Adapter photos = (Adapter) f.get(images);
        AdapterView<?> grid = (AdapterView<?>) images.findViewById(R.id.asset_grid);
        View cell = null;
        for (String name : new String[] { "p1.jpg", "p2.jpg" }) { // p1's cell shows p2 before p1's thumbnail came
            for (int i = 0; i < photos.getCount(); i++) {
                String path = ((MediaCamera) photos.getItem(i)).getData();
                if (path.endsWith(name)) {
                    if (cell == null) {
                        // The cell is found once, as the parent of the view tagged with p1's path,
                        // and is then reused for both binds.
                        cell = (View) grid.findViewWithTag(path).getParent();
                    }
                    // Binding p1 into the cell and then p2 into the same cell reuses the view, as
                    // a scroll would, while p1's thumbnail is still loading.
                    photos.getView(i, cell, grid);
                }
            }
        }
        CountDownLatch loaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this latch task has run,
        // every load queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        AppTestSupport.waitUntil(() -> loaded.getCount() == 0);
        // p2 is not backed up, so the backed mark must stay hidden even after p1's late load
        // completes on the reused cell.
        assertEquals(View.GONE, cell.findViewById(R.id.backed_tag).getVisibility());
    }
}
