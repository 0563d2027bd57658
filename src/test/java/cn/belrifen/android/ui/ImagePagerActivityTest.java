/*
 * Checks the image viewer. Tapping an image in the main list opens ImagePagerActivity at that
 * image, a swipe shows the next one, and closing the viewer ends its timer thread. The setup
 * writes three blank JPEGs 30, 40 and 50 pixels wide, so the width of the shown bitmap tells which
 * file loaded. It also writes a text file that the viewer must not count.
 */
package cn.belrifen.android.ui;

import static cn.belrifen.android.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.belrifen.android.R;
import fileserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        reset();
        server = startServer(false);
        // The widths grow by 10 per file: a.jpg is 30, b.jpg is 40 and c.jpg is 50.
        int width = 30;
        for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
            ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "jpg", remote(server, "/" + name));
            width += 10;
        }
        Files.write(remote(server, "/d.txt").toPath(), new byte[3]);
        // Login comes after the files exist, so the first listing includes them all.
        login(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Width of the image shown on the pager's current page, once loaded; 0 before. */
    private int shownWidth(ViewPager pager) {
        // instantiateItem returns the fragment the adapter already holds for the current page.
        Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager,
                pager.getCurrentItem());
        // Before the page's view exists, or before its bitmap is set, the result is 0.
        Drawable d = page.getView() == null ? null : ((ImageView) page.getView().findViewById(R.id.image)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
    }

    @Test
    public void tappedImageIsShownAndSwipeShowsTheNext() throws InterruptedException {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.xListView);
        // d.txt is the last row, so its presence shows the listing is complete.
        waitUntil(() -> rows(list).contains("d.txt"));
        tap(list, "b.jpg");
        ActivityController<ImagePagerActivity> viewer = Robolectric.buildActivity(ImagePagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        Activity images = viewer.get();
        ViewPager pager = (ViewPager) images.findViewById(R.id.pager);
        TextView name = (TextView) images.findViewById(R.id.image_name);
        TextView indicator = (TextView) images.findViewById(R.id.image_indicator);
        assertEquals("b.jpg", name.getText().toString());
        // b.jpg is the second of three images; d.txt is not counted.
        assertEquals("2/3", indicator.getText().toString());
        waitUntil(() -> shownWidth(pager) == 40);

        long t = SystemClock.uptimeMillis();
        // A leftward drag at y = 100, from x 300 to 20, with events 10 ms apart, which turns the
        // pager to the next page.
        int[][] swipe = { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 250 }, { MotionEvent.ACTION_MOVE, 150 },
                { MotionEvent.ACTION_MOVE, 50 }, { MotionEvent.ACTION_UP, 20 } };
        for (int i = 0; i < swipe.length; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, swipe[i][0], swipe[i][1], 100, 0));
        }
        assertEquals("c.jpg", name.getText().toString());
        assertEquals("3/3", indicator.getText().toString());
        waitUntil(() -> shownWidth(pager) == 50);

        // closed, the viewer's title timer ends with it
        images.findViewById(R.id.title_go_back).performClick();
        viewer.pause().stop().destroy();
        // Each thread of the viewer's CountTimeThread class gets up to 5 seconds to end and must
        // then be dead.
        for (Thread timer : Thread.getAllStackTraces().keySet()) {
            if (timer.getClass().getName().endsWith("$CountTimeThread")) {
                timer.join(5000);
                assertFalse(timer.isAlive());
            }
        }
    }
}
