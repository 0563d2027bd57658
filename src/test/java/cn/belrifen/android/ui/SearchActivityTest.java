/*
 * Checks the search screen against a local file server seeded with /docs/reports/x.txt,
 * /docs/notes.txt and /other/doc2.txt. The test opens search from the main screen, checks the
 * message for a blank key, and searches "doc". It then walks into result folders and back up with
 * the list's up row. Finally it restarts the server so that a repeated search is refused.
 */
package cn.belrifen.android.ui;

import static cn.belrifen.android.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.belrifen.android.R;
import fileserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        reset();
        server = startServer(false);
        remote(server, "/docs/reports").mkdirs();
        remote(server, "/other").mkdirs();
        for (String f : new String[] { "/docs/reports/x.txt", "/docs/notes.txt", "/other/doc2.txt" }) {
            // Five zero bytes each; only the names matter to the search.
            Files.write(remote(server, f).toPath(), new byte[5]);
        }
        login(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void searchOpenAResultFolderAndGoUp() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.search).performClick();
        Activity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText key = (EditText) search.findViewById(R.id.title_search_edit);
        TextView tag = (TextView) search.findViewById(R.id.search_tag);
        ListView list = (ListView) search.findViewById(R.id.search_listview);
        shadowOf(search).setCurrentFocus(key);
        // A key of only spaces gives searching_null, so a whitespace-only key counts as empty.
        key.setText("  ");
        search.findViewById(R.id.search_btn).performClick();
        assertEquals(search.getString(R.string.searching_null), tag.getText().toString());

        key.setText("doc");
        search.findViewById(R.id.search_btn).performClick();
        waitUntil(() -> !rows(list).isEmpty());
        // "doc" matches the folder docs and the file doc2.txt from another folder, but not
        // notes.txt, x.txt or other; docs comes first.
        assertEquals(Arrays.asList("docs", "doc2.txt"), rows(list));
        String up = search.getString(R.string.listview_last_level);
        String belrifen = search.getString(R.string.belrifen);
        tap(list, "docs");
        waitUntil(() -> rows(list).contains("reports"));
        tap(list, "reports");
        waitUntil(() -> rows(list).contains("x.txt"));
        // The tag shows the browsed path after the belrifen label; going up once lists the up row,
        // then reports and notes.txt.
        assertEquals(belrifen + "/docs/reports", tag.getText().toString());
        tap(list, up);
        waitUntil(() -> !rows(list).contains("x.txt"));
        assertEquals(Arrays.asList(up, "reports", "notes.txt"), rows(list));
        assertEquals(belrifen + "/docs", tag.getText().toString());
        tap(list, up);
        waitUntil(() -> rows(list).contains("doc2.txt"));
        // Going up from /docs leaves the folders and brings back the search results with
        // search_finish.
        assertEquals(search.getString(R.string.search_finish), tag.getText().toString());

        // a later search the server refuses is reported, not shown with the earlier results
        server = restart(server);
        search.findViewById(R.id.search_btn).performClick();
        waitUntil(search::isFinishing);
        assertEquals(search.getString(R.string.hf_402_verification_error), ShadowToast.getTextOfLatestToast());
    }
}
