package com.ps.journal;

import android.os.Environment;
import android.os.Looper;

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
}
