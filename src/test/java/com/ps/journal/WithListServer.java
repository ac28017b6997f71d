package com.ps.journal;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import com.ps.journal.activity.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import listserver.ListServer;

import static org.junit.Assert.assertFalse;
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

    /**
     * Starts a server on a free loopback port, points journal.server at it and returns it.
     */
    protected static HttpServer serve(HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        System.setProperty("journal.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /**
     * A list server that answers with 200 and body.
     */
    protected static HttpServer answering(final String body) throws Exception {
        return serve(exchange -> reply(exchange, body.getBytes("UTF-8")));
    }

    /**
     * A list server that hands each request on to the one of stubs/ once held completes.
     */
    protected static HttpServer holding(final CompletableFuture<Void> held) throws Exception {
        final String list = server();
        return serve(exchange -> {
            held.join();
            reply(exchange, new URL(list + exchange.getRequestURI()).openStream().readAllBytes());
        });
    }

    protected static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Handles what the main looper holds, lets the held list server answer, then waits for the
     * message that the list worker sends and handles it.
     */
    protected static void awaitReply(CompletableFuture<Void> held) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        held.complete(null);
        long end = System.nanoTime() + 10_000_000_000L;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the toast of a list that could not be loaded; the loading dialog is closed.
     */
    protected static void awaitLoadFailed() throws Exception {
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> "加载失败，请稍后再试!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loading.isShowing());
        ShadowToast.reset();
    }
}
