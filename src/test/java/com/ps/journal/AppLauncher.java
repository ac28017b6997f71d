/*
 * A Robolectric runner that starts the app's launcher activity and prints every visible, non-empty
 * text in its view tree to standard output. It asserts nothing, so it passes whenever the activity
 * starts.
 */
package com.ps.journal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, in Robolectric, and prints the texts that the screen
 * shows. Not part of the test suite: run it with -Dtest=AppLauncher (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launch intent, so this still works if a different
        // activity becomes the entry point.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Runs the main-thread work still queued after setup, so texts set by posted callbacks
        // appear in the dump.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + launcher.getName() + " shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown also checks the ancestors, so a hidden view ends the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
