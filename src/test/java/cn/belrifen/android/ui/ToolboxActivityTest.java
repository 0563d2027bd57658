/*
 * Checks that the toolbox grid shows one header and three backup tools in order, and that each
 * tool starts its screen with the expected "type" extra.
 */
package cn.belrifen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.belrifen.android.AppTestSupport;
import cn.belrifen.android.R;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

@RunWith(RobolectricTestRunner.class)
public class ToolboxActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    @Test
    public void gridShowsTheBackupToolsAndOpensEach() {
        ToolboxActivity toolbox = Robolectric.buildActivity(ToolboxActivity.class).setup().get();
        StickyGridHeadersGridView grid = toolbox.findViewById(R.id.autobackup_tools);
        List<String> shown = new ArrayList<>();
        shown.add(((TextView) grid.getHeaderAt(0).findViewById(R.id.header)).getText().toString());
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.item_text);
            // Children without an item_text view are skipped, so only tool names are collected
            // after the header text.
            if (name != null) {
                shown.add(name.getText().toString());
            }
        }
        assertEquals(List.of(toolbox.getString(R.string.autobackup), toolbox.getString(R.string.autobackup_album),
                toolbox.getString(R.string.autobackup_video), toolbox.getString(R.string.autobackup_folder)), shown);

        // Expected short class name and "type" extra per tool; -1 is the getIntExtra default, so
        // the folders screen gets either no "type" or -1.
        String[] opens = { "AutoBackupAlbumsActivity 0", "AutoBackupAlbumsActivity 1", "AutoBackupFoldersActivity -1" };
        for (int i = 0; i < 3; i++) {
            // The tools are the last three children, taken in order.
            View item = grid.getChildAt(grid.getChildCount() - 3 + i);
            grid.performItemClick(item, grid.getPositionForView(item), 0);
            Intent next = shadowOf(toolbox).getNextStartedActivity();
            // getShortClassName gives ".ui.AutoBackupAlbumsActivity" for a class in the app's
            // package, and removing ".ui." leaves the bare class name.
            assertEquals(opens[i], next.getComponent().getShortClassName().replace(".ui.", "") + " "
                    + next.getIntExtra("type", -1));
        }
    }
}
