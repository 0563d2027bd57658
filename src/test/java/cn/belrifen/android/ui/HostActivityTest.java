/*
 * Checks HostActivity's list of server addresses: adding, editing and deleting rows through its
 * dialogs. After each change it verifies the addresses saved in ServiceTable and the chosen host
 * kept in MiniSharePre. Each test resets app state and builds a fresh activity. The helpers type
 * into the latest dialog or drive a row's long-press menu, and idle the main looper so posted work
 * finishes before the asserts.
 */
package cn.belrifen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.belrifen.android.AppTestSupport;
import cn.belrifen.android.R;
import cn.belrifen.android.datasets.ServiceTable;
import cn.belrifen.android.manager.MiniSharePre;

@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {
    private HostActivity activity;
    private ListView rows;

    @Before
    public void open() {
        AppTestSupport.reset();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        rows = activity.findViewById(R.id.TaxiList);
    }

    /** Types text into the open server dialog and presses OK; returns the dialog. */
    private Dialog enter(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit)).setText(text);
        dialog.findViewById(R.id.positiveButton).performClick();
        // Runs what OK posted, such as the toast, the table write and the list refresh, before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void add(String text) {
        activity.findViewById(R.id.add_sever).performClick();
        enter(text);
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void longPress(int row, int menuItem) {
        rows.getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // update_ip maps to menu item 0; any other id picks item 1, which is delete.
        menu.clickOnItem(menuItem == R.id.update_ip ? 0 : 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addEditAndDeleteServers() {
        add("http://localhost:1111");
        add("localhost:2222");
        assertEquals(Arrays.asList("localhost:1111", "localhost:2222"), new ServiceTable(activity).getAllIp());
        assertEquals("http://localhost:1111", ((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.select_servertxt)).getText().toString());
        longPress(0, R.id.update_ip);
        enter("localhost:3333");
        // Makes the edited address the chosen host, so the following deletes can show whether the
        // chosen one is kept.
        MiniSharePre.setHost("http://localhost:3333");
        longPress(1, R.id.delete_ip); // another server: the chosen one stays
        assertEquals(Collections.singletonList("localhost:3333"), new ServiceTable(activity).getAllIp());
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("http://localhost:3333", MiniSharePre.getHost());
        // Deleting the row that matches the chosen host clears the host to "".
        longPress(0, R.id.delete_ip);
        assertEquals("", MiniSharePre.getHost());
    }

    @Test
    public void emptyOrRepeatedAddressIsRefused() {
        add("localhost:1111");
        activity.findViewById(R.id.add_sever).performClick();
        // A blank address is refused with a toast; the dialog is kept so the next entry can be
        // typed into it.
        Dialog dialog = enter(" ");
        assertEquals(activity.getString(R.string.ip_not_null), ShadowToast.getTextOfLatestToast());
        enter("http://localhost:1111");
        assertEquals(activity.getString(R.string.ip_isexist), ShadowToast.getTextOfLatestToast());
        // Neither refusal closes the dialog.
        assertTrue(dialog.isShowing());
        assertEquals(Collections.singletonList("localhost:1111"), new ServiceTable(activity).getAllIp());
    }
}
