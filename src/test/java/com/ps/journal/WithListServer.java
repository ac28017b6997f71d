package com.ps.journal;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import com.ps.journal.activity.R;

import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import listserver.ListServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Points the app at the list server of stubs/, started once on a free port, and mounts the SD
 * card.
 */
public abstract class WithListServer {

    private static String server;

    protected static String server() throws Exception {
        if (server == null) {
            server = "http://127.0.0.1:"
                    + ListServer.start(0, new File("stubs/listserver")).getAddress().getPort();
        }
        return server;
    }

    @Before
    public void pointAtListServer() throws Exception {
        System.setProperty("journal.server", server());
        System.setProperty("journal.token.url", server() + "/token?api_key=YOUR_API_KEY");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Waits until the grid shows count books and each of their covers has loaded, so that no
     * cover load outlives the test. The placeholder is 24x28; Picasso resizes the cover that the
     * server sends to 240x280.
     */
    protected static void awaitCovers(final GridView grid, final int count) throws Exception {
        await(() -> {
            boolean loaded = grid.getChildCount() == count;
            for (int i = 0; loaded && i < count; i++) {
                ImageView cover = (ImageView) grid.getChildAt(i).findViewById(R.id.book_item_iv);
                loaded = cover.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 240;
            }
            return loaded;
        });
    }
}
