/*
 * Checks the about screen under Robolectric: the version label is a string resource followed by
 * the package's versionName, the share tag starts a chooser for a result around a plain send
 * intent with the share text, and the update tag, once the main looper has run, shows the
 * no-update toast.
 */
package cn.belrifen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import cn.belrifen.android.AppTestSupport;
import cn.belrifen.android.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Before
    public void setUp() {
        // Resets shared app state so this screen starts as on a fresh install.
        AppTestSupport.reset();
    }

    @Test
    public void versionShareAndUpdate() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Reads the versionName from the package manager, so the expected text follows whatever
        // version the build declares.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals(about.getString(R.string.about_belrifen) + version,
                ((TextView) about.findViewById(R.id.app_version)).getText().toString());

        about.findViewById(R.id.about_share_tag).performClick();
        IntentForResult chooser = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(2007, chooser.requestCode);
        // The actual send intent travels inside the chooser as its EXTRA_INTENT extra.
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(about.getString(R.string.share_context), send.getStringExtra(Intent.EXTRA_TEXT));

        about.findViewById(R.id.about_upload_tag).performClick();
        // The update answer shows its toast only after work posted to the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(about.getString(R.string.about_no_update), ShadowToast.getTextOfLatestToast());
    }
}
