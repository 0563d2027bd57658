package cn.belrifen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.belrifen.android.R;
import cn.belrifen.android.manager.MiniSharePre;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void noStoredLogin() {
        MiniSharePre.delSharePre();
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
    public void storedLoginGoesOnToMainActivity() {
        MiniSharePre.setUid("u1");
        MiniSharePre.setHost("http://localhost:18081");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.welcome_login).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
