package cn.belrifen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.belrifen.android.AppTestSupport;
import cn.belrifen.android.R;
import cn.belrifen.android.datasets.FileDownloadTable;
import cn.belrifen.android.model.MiniFile;
import fileserver.FileServer;

/** A document opened from the file list in the office app, edited there and sent back. */
@RunWith(RobolectricTestRunner.class)
public class WpsReuploadTest {
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        server = AppTestSupport.startServer(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The row of the file list whose path ends with name. */
    private static int row(Activity main, String name) {
        AppTestSupport.waitUntil(() -> main.findViewById(R.id.loading).getVisibility() == View.GONE);
        ListView list = (ListView) main.findViewById(R.id.xListView);
        for (int i = 1; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof MiniFile && ((MiniFile) row).getFilePath().endsWith(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void documentEditedInOfficeAppIsUploadedAgain() throws Exception {
        File remote = AppTestSupport.remote(server, "/report.doc");
        remote.getParentFile().mkdirs();
        Files.writeString(remote.toPath(), "first draft");
        // the office app is installed
        ComponentName wps = new ComponentName("cn.wps.moffice_eng", "cn.wps.moffice.Start");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(wps);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(wps, launcher);
        AppTestSupport.login(server);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView list = (ListView) main.findViewById(R.id.xListView);
        int row = row(main, "/report.doc");
        // downloaded before, as the download task records it
        MiniFile doc = (MiniFile) list.getItemAtPosition(row);
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.doc");
        Files.copy(remote.toPath(), copy.toPath());
        doc.setLocalPath(copy.getPath());
        FileDownloadTable.insert(doc);

        // opened in the office app
        list.performItemClick(null, row, row);
        Intent office = shadowOf(main).getNextStartedActivity();
        assertEquals(wps.getPackageName(), office.getComponent().getPackageName());
        assertTrue(office.getBooleanExtra("SendCloseBroad", false));
        File local = new File(office.getData().getPath());
        assertEquals("first draft", Files.readString(local.toPath()));

        // closed unchanged: nothing to send
        Intent closed = new Intent("cn.wps.moffice.file.close").putExtra("ThirdPackage",
                office.getStringExtra("ThirdPackage"));
        Dialog before = ShadowDialog.getLatestDialog();
        main.sendBroadcast(closed);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowDialog.getLatestDialog());

        // edited and closed there
        Files.writeString(local.toPath(), "second draft");
        main.sendBroadcast(closed);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) prompt.findViewById(R.id.message)).getText().toString().contains("report.doc"));
        prompt.findViewById(R.id.positiveButton).performClick();
        Intent transfer = shadowOf(main).getNextStartedActivity();
        assertTrue(transfer.getBooleanExtra("flag", false));
        Robolectric.buildActivity(TransferActivity.class, transfer).setup();
        AppTestSupport.waitUntil(() -> "second draft".equals(read(remote)));
    }

    private static String read(File f) {
        try {
            return Files.readString(f.toPath());
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
