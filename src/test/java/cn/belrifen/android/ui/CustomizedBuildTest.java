/*
 * Checks a customized build. setUp writes a temporary package holding assets/config.json, which
 * names the local test server as the host and a logo, and adds that package to the app's assets.
 * The welcome and login screens must show the 7-pixel-wide logo and hide the login control and the
 * server choice, and logging in must reach MainActivity and store the configured host. tearDown
 * stops the server and clears the global customized flag.
 */
package cn.belrifen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.belrifen.android.AppTestSupport;
import cn.belrifen.android.BelrifenConst;
import cn.belrifen.android.R;
import cn.belrifen.android.manager.MiniSharePre;
import fileserver.FileServer;

/** A customized build: config.json and its logo in the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class CustomizedBuildTest {
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        server = AppTestSupport.startServer(false);
        // this run's assets only: a package holding assets/config.json and the logo it names
        File apk = File.createTempFile("customized", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/config.json"));
            // The host points at this test's server port and the logo names the entry written
            // next.
            String json = "{\"host\":\"localhost:" + server.getPort() + "\",\"logo\":\"brand.png\"}";
            zip.write(json.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/brand.png"));
            // A 7x3 image, so a width of 7 shows that the configured logo is the one displayed.
            ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png", zip);
        }
        // Adds the zip as an extra asset source so the app can read config.json and brand.png
        // through its AssetManager.
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
    }

    @After
    public void tearDown() {
        server.stop();
        // the flag is a global that outlives this run
        BelrifenConst.CUSTOMIZED_VERSION = false;
    }

    private static int logoWidth(Activity a) {
        ImageView logo = (ImageView) a.findViewById(R.id.welcome_logo_img);
        // The logo's drawable is read as a bitmap to get its pixel width.
        return ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void logsInToTheConfiguredServerWithTheConfiguredLogo() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(7, logoWidth(welcome));
        // In the customized build the welcome login control is hidden.
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.welcome_login).getVisibility());
        // The welcome screen starts the next screen only after main-looper time passes; one second
        // is enough here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(welcome).getNextStartedActivity();

        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(7, logoWidth(login));
        // The server choice is hidden because config.json already fixes the host.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.select_server_layout).getVisibility());
        ((EditText) login.findViewById(R.id.account_ed)).setText(AppTestSupport.USER);
        ((EditText) login.findViewById(R.id.pwd_ed)).setText(AppTestSupport.PASSWORD);
        login.findViewById(R.id.logining_btn).performClick();
        // Login finishes asynchronously, so the test polls for the next started activity.
        AppTestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The stored host must be the one from config.json, this test's server.
        assertEquals(AppTestSupport.host(server), MiniSharePre.getHost());
    }
}
