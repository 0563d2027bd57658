package cn.belrifen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.belrifen.android.AppTestSupport;
import cn.belrifen.android.R;
import cn.belrifen.android.datasets.OptionTable;
import cn.belrifen.android.datasets.ServiceTable;
import cn.belrifen.android.manager.MiniSharePre;
import fileserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private FileServer server;
    private LoginActivity login;

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the login screen and picks the stand-in in HostActivity, as the user does. */
    private void pickServer() throws Exception {
        server = AppTestSupport.startServer(false);
        String ip = "localhost:" + server.getPort();
        new ServiceTable(RuntimeEnvironment.getApplication()).addIp(ip);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.select_server_layout).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).getNextStartedActivity();
        HostActivity host = Robolectric.buildActivity(HostActivity.class, pick.intent).setup().get();
        ListView rows = host.findViewById(R.id.TaxiList);
        rows.performItemClick(null, 0, 0);
        shadowOf(login).receiveResult(pick.intent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        assertEquals("http://" + ip, ((TextView) login.findViewById(R.id.selet_server)).getText().toString());
        assertEquals("http://" + ip, MiniSharePre.getHost());
    }

    private Intent logIn(String password) {
        ((EditText) login.findViewById(R.id.account_ed)).setText(AppTestSupport.USER);
        ((EditText) login.findViewById(R.id.pwd_ed)).setText(password);
        login.findViewById(R.id.logining_btn).performClick();
        AppTestSupport.waitUntil(() -> ShadowToast.shownToastCount() > 0 || shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void loginWithPickedServerOpensMain() throws Exception {
        pickServer();
        Intent next = logIn(AppTestSupport.PASSWORD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(OptionTable.getValue("accessToken").isEmpty());
        assertEquals(AppTestSupport.USER, OptionTable.getValue("userName"));
        assertFalse(MiniSharePre.getUid().isEmpty());
    }

    @Test
    public void wrongOrEmptyPasswordStaysWithToast() throws Exception {
        pickServer();
        assertNull(logIn("wrong"));
        assertEquals(login.getString(R.string.hf_unauthorized_401), ShadowToast.getTextOfLatestToast());
        assertNull(logIn(""));
        assertEquals(login.getString(R.string.login_error_namepwd), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoDiscoveredServerIsShownAndUsed() throws Exception {
        server = AppTestSupport.startServerOn(18081);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView shown = login.findViewById(R.id.selet_server);
        AppTestSupport.waitUntil(() -> "http://localhost:18081".equals(shown.getText().toString()));
        assertEquals("http://localhost:18081", MiniSharePre.getHost());
        assertEquals(Collections.singletonList("localhost:18081"), new ServiceTable(login).getAllIp());
        assertEquals(MainActivity.class.getName(), logIn(AppTestSupport.PASSWORD).getComponent().getClassName());
    }
}
