package com.ps.journal;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.lm.artifex.mupdfdemo.SafeAnimatorInflater;
import com.ps.journal.activity.MainActivity;
import com.ps.journal.activity.R;
import com.ps.journal.activity.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void weChatEntryStartsAndFinishes() {
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }

    @Test
    public void mainActivityOpens() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertTrue(activity.getWindow().getDecorView().isShown());
    }

    @Test
    public void infoViewIsVisibleWhileTheAnimationRunsAndHiddenAfter() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View info = new View(activity);
        info.setVisibility(View.INVISIBLE);
        new SafeAnimatorInflater(activity, R.anim.info, info);
        assertEquals(View.VISIBLE, info.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, info.getVisibility());
    }
}
