package cn.belrifen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.belrifen.android.AppTestSupport;
import cn.belrifen.android.R;
import cn.belrifen.android.datasets.OptionTable;
import cn.belrifen.android.manager.MiniSharePre;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.util.Utils;
import fileserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private FileServer server;

    @Before
    public void noStoredLogin() {
        AppTestSupport.reset();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startShowsLoginAndDemoButtons() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_demologin).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedLoginGoesOnToMainActivityListingTheRoot() throws Exception {
        server = AppTestSupport.startServer(false);
        AppTestSupport.remote(server, "/Docs").mkdirs();
        AppTestSupport.login(server);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.welcome_login).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListAdapter rows = ((ListView) main.findViewById(R.id.xListView)).getAdapter();
        AppTestSupport.waitUntil(() -> rows.getCount() > 1
                && "/Docs".equals(((MiniFile) rows.getItem(1)).getFilePath()));
    }

    @Test
    public void demoButtonLogsInToTheDemoServer() throws Exception {
        server = AppTestSupport.startServerOn(80);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        activity.findViewById(R.id.welcome_demologin).performClick();
        AppTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("http://demo.cloud.example", MiniSharePre.getHost());
        assertFalse(OptionTable.getValue("accessToken").isEmpty());
        // the demo login is not kept as a stored login
        assertFalse(Utils.hasLogin());
    }
}
