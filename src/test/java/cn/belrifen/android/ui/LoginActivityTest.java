/*
 * Checks LoginActivity. It covers picking a server through HostActivity, logging in with a right,
 * wrong or empty password, an account lookup that fails after the token is granted, and a server
 * the screen finds without being picked. Every test must set the server field, through pickServer
 * or directly, because tearDown stops it. logIn returns the started intent, or null when the
 * screen stayed and showed a toast.
 */
package cn.belrifen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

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
        // startActivityForResult is recorded both for-result and as a plain start. Popping the
        // plain start next leaves logIn to see only what login itself starts.
        ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).getNextStartedActivity();
        HostActivity host = Robolectric.buildActivity(HostActivity.class, pick.intent).setup().get();
        ListView rows = host.findViewById(R.id.TaxiList);
        // Row 0 is the only saved address.
        rows.performItemClick(null, 0, 0);
        // Hands HostActivity's result back to the login screen as the system would.
        shadowOf(login).receiveResult(pick.intent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        assertEquals("http://" + ip, ((TextView) login.findViewById(R.id.selet_server)).getText().toString());
        assertEquals("http://" + ip, MiniSharePre.getHost());
    }

    private Intent logIn(String password) {
        ((EditText) login.findViewById(R.id.account_ed)).setText(AppTestSupport.USER);
        ((EditText) login.findViewById(R.id.pwd_ed)).setText(password);
        login.findViewById(R.id.logining_btn).performClick();
        // Either outcome ends the wait. peek does not consume the intent, so the next line still
        // returns it, or null when only a toast appeared.
        AppTestSupport.waitUntil(() -> ShadowToast.shownToastCount() > 0 || shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void loginWithPickedServerOpensMain() throws Exception {
        pickServer();
        Intent next = logIn(AppTestSupport.PASSWORD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A successful login stores the token, the user name and a uid.
        assertFalse(OptionTable.getValue("accessToken").isEmpty());
        assertEquals(AppTestSupport.USER, OptionTable.getValue("userName"));
        assertFalse(MiniSharePre.getUid().isEmpty());
    }

    @Test
    public void wrongOrEmptyPasswordStaysWithToast() throws Exception {
        pickServer();
        assertNull(logIn("wrong"));
        // A wrong password shows the 401 message.
        assertEquals(login.getString(R.string.hf_unauthorized_401), ShadowToast.getTextOfLatestToast());
        assertNull(logIn(""));
        // An empty password shows the name/password error instead.
        assertEquals(login.getString(R.string.login_error_namepwd), ShadowToast.getTextOfLatestToast());
    }

    /** The token is granted, then the account lookup is answered 503 (a status httpFalse does not list). */
    @Test
    public void busyAccountLookupStaysWithToast() throws Exception {
        pickServer();
        // Port 0 picks a free loopback port.
        ServerSocket busy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Reads each request's headers up to the blank line and answers 503. It stops once accept
        // fails after the socket is closed.
        Thread answer = new Thread(() -> {
            while (true) {
                try (Socket c = busy.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                    }
                    c.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    return;
                }
            }
        });
        answer.start();
        ProxySelector next = ProxySelector.getDefault();
        // Only URIs ending in /account/info are sent through the busy socket as an HTTP proxy.
        // Everything else uses the previous selector, so the token request still reaches the real
        // server.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.getPath().endsWith("/account/info")
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, busy.getLocalSocketAddress()))
                        : next.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            assertNull(logIn(AppTestSupport.PASSWORD));
        } finally {
            // Restoring the selector and closing the socket in finally keeps the proxy from
            // outliving the test; the close also ends the answer thread.
            ProxySelector.setDefault(next);
            busy.close();
        }
        // A 503 shows the string for 500, 501 and 502.
        assertEquals(login.getString(R.string.hf_internal_server_error_500_501_502), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoDiscoveredServerIsShownAndUsed() throws Exception {
        // Starts the server on 18081 with nothing saved; the screen must find it by itself.
        server = AppTestSupport.startServerOn(18081);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView shown = login.findViewById(R.id.selet_server);
        AppTestSupport.waitUntil(() -> "http://localhost:18081".equals(shown.getText().toString()));
        assertEquals("http://localhost:18081", MiniSharePre.getHost());
        // The found address is saved, without the scheme, as the only entry.
        assertEquals(Collections.singletonList("localhost:18081"), new ServiceTable(login).getAllIp());
        assertEquals(MainActivity.class.getName(), logIn(AppTestSupport.PASSWORD).getComponent().getClassName());
    }
}
