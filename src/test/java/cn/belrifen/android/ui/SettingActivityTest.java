/*
 * Tests the settings and account screens against a fresh local file server per test. It covers the
 * user name and quota shown, clearing the user's cache folder, logging out, and a session that a
 * restarted server refuses. confirm presses the positive button of the latest dialog, so it must
 * follow a click that opens one. assertLoggedOut checks that the screen finishes, that
 * WelcomeActivity is started and that no login remains.
 */
package cn.belrifen.android.ui;

import static cn.belrifen.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.belrifen.android.Belrifen;
import cn.belrifen.android.R;
import cn.belrifen.android.datasets.ReaderDatabase;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.service.AutoBackupFolderListenerService;
import cn.belrifen.android.service.BackupAlbumListenerService;
import cn.belrifen.android.service.BackupVideoListenerService;
import cn.belrifen.android.util.Utils;
import fileserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        reset();
        server = startServer(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
    }

    @Test
    public void showsUserAndAccount() throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(remote(server, "/big.bin"), "rw")) {
            // The long shift keeps 10 << 30 from overflowing an int; 10737418240 / 4 = 2684354560
            // bytes, shown below as 2.5GB of the 10.0GB quota.
            f.setLength((10L << 30) / 4); // sparse: a quarter of the 10 GB quota used
        }
        login(server);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The user name appears only after a wait, so the test polls for it before clicking.
        waitUntil(() -> USER.equals(text(setting, R.id.user_name)));
        setting.findViewById(R.id.setting_account).performClick();
        assertEquals(AccountSettingActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        // The account screen is built anew without the recorded intent; it shows the server
        // address, and USER as both name and id.
        AccountSettingActivity acc = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        assertEquals(host(server), text(acc, R.id.server_path));
        assertEquals(USER, text(acc, R.id.user_name));
        assertEquals(USER, text(acc, R.id.user_id));
        assertEquals("2.5GB/10.0GB", text(acc, R.id.space));
    }

    @Test
    public void clearCacheDeletesTheUsersFolder() throws Exception {
        login(server);
        File cache = new File(Environment.getExternalStorageDirectory(), "BelriFen/" + MiniSharePre.getUid());
        assertTrue(new File(cache, "d").mkdirs());
        // The 2048-byte file sits in the subfolder d, so "2.0KB" shows that the size counts nested
        // files; after clearing, the empty size reads "0KB" with no decimal.
        Files.write(new File(cache, "d/a.txt").toPath(), new byte[2048]);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("2.0KB", text(setting, R.id.tv_fileSize));
        setting.findViewById(R.id.cache_clean_tag).performClick();
        confirm();
        waitUntil(() -> "0KB".equals(text(setting, R.id.tv_fileSize)));
        assertFalse(cache.exists());
        assertEquals(setting.getString(R.string.cache_clean_success), ShadowToast.getTextOfLatestToast());
        // With the folder gone, the click gives cache_clean_null at once, with no confirm step.
        setting.findViewById(R.id.cache_clean_tag).performClick();
        assertEquals(setting.getString(R.string.cache_clean_null), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutClearsLoginAndDatabase() throws Exception {
        login(server);
        File db = Belrifen.getContext().getDatabasePath(ReaderDatabase.DB_NAME);
        assertTrue(db.exists());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_logout_btn).performClick();
        confirm();
        assertLoggedOut(setting);
        assertFalse(db.exists());
        // The three backup listener services must each be stopped, in this order, one recorded
        // stop each.
        for (Class<?> backup : new Class<?>[] { BackupAlbumListenerService.class, BackupVideoListenerService.class,
                AutoBackupFolderListenerService.class }) {
            assertEquals(backup.getName(), shadowOf(setting).getNextStoppedService().getComponent().getClassName());
        }
        // Robolectric records started intents for the whole application, so clearing them here
        // leaves the null check below seeing only what WelcomeActivity starts.
        shadowOf(setting).clearNextStartedActivities(); // a later start:
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Idling the main looper for a second runs what WelcomeActivity posted; with no login it
        // shows the login button and starts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_login).getVisibility());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        // A second server on its own temporary root, with the single account bob/bob.
        FileServer other = new FileServer(0, Files.createTempDirectory("other").toFile(),
                Collections.singletonMap("bob", "bob"), false);
        other.start();
        login(other, "bob", "bob"); // the next account, with no restart, has a database of its own
        other.stop();
        // The earlier user's database file stays gone after another account logs in.
        assertFalse(db.exists());
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        login(server);
        // After the restart the old login is refused, so the main screen finishes, logs out and
        // shows hf_402_verification_error.
        server = restart(server);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(main::isFinishing);
        assertLoggedOut(main);
        assertEquals(main.getString(R.string.hf_402_verification_error), ShadowToast.getTextOfLatestToast());
    }

    private static void assertLoggedOut(Activity from) {
        assertTrue(from.isFinishing());
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Utils.hasLogin());
    }
}
