/*
 * Robolectric tests of the category book list screen, run against the local HTTP server from the
 * inherited WithListServer helpers. Each test opens the activity with a category id and a title in
 * its intent, then waits for covers to load or for the load to fail. The tests check the title
 * styling, the back button, broken or unreachable answers, a missing network, and teardown while a
 * request is still pending. start returns the controller for tests that drive the lifecycle; open
 * returns only the resumed activity.
 */
package com.ps.journal;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ps.journal.activity.BookListActivity;
import com.ps.journal.activity.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookListActivityTest extends WithListServer {

    /**
     * Puts the "id" and "title" extras into the intent. setup then drives the activity through
     * create, start, resume and visible.
     */
    static ActivityController<BookListActivity> start(int id, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookListActivity.class)
                .putExtra("id", id).putExtra("title", title);
        return Robolectric.buildActivity(BookListActivity.class, intent).setup();
    }

    static BookListActivity open(int id, String title) {
        return start(id, title).get();
    }

    @Test
    public void showsTheCategoryCoversUnderItsColouredTitleAndBackCloses() throws Exception {
        BookListActivity activity = open(2, "人文与社会科学");
        GridView grid = (GridView) activity.findViewById(R.id.book_list_grid);
        awaitCovers(grid, 2);
        TextView title = (TextView) activity.findViewById(R.id.book_list_title);
        assertEquals("人文与社会科学", title.getText().toString());
        // For category 2 the title background must be the list_hs_bg colour resource and the text
        // must be white. The next test checks that id 4 keeps the layout's own style.
        assertEquals(activity.getResources().getColor(R.color.list_hs_bg),
                ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(Color.WHITE, title.getCurrentTextColor());

        // The first book's default_pic view must start hidden; DownloadTest expects it to become
        // visible once that book has been downloaded.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.book_item_default_pic).getVisibility());

        // Back must finish the activity, not just hide it.
        activity.findViewById(R.id.title_layout_tv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titleKeepsTheLayoutStyleOutsideIdsOneToThree() throws Exception {
        BookListActivity activity = open(4, "创新模式");
        awaitCovers((GridView) activity.findViewById(R.id.book_list_grid), 1);
        TextView title = (TextView) activity.findViewById(R.id.book_list_title);
        assertNull(title.getBackground());
        assertFalse(title.getCurrentTextColor() == Color.WHITE);
    }

    @Test
    public void brokenJsonOrNoNetworkShowsTheToastAndNoNetworkRequestsNothing() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        // The body is cut off mid-object so parsing fails. The counter records how often the
        // server is hit.
        HttpServer broken = serve(exchange -> {
            requests.incrementAndGet();
            reply(exchange, "{\"err_code\":0,".getBytes());
        });
        try {
            open(1, "商业与经济");
            awaitLoadFailed();

            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // With no active network info, the second open must fail without sending a request.
            // The sleep gives a stray request time to arrive before the count is checked to be
            // exactly one.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            open(1, "商业与经济");
            awaitLoadFailed();
            Thread.sleep(300);
            assertEquals(1, requests.get());
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void anUnknownCategoryOrNoServerShowsNoBooksAndTheToast() throws Exception {
        // Id 9 with an empty title must leave the grid's adapter empty and still end in the
        // failure path.
        BookListActivity activity = open(9, "");
        awaitLoadFailed();
        assertEquals(0, ((GridView) activity.findViewById(R.id.book_list_grid)).getAdapter().getCount());

        // Port 0 picks a free port, and closing the socket leaves nothing listening on it.
        // Pointing journal.server there makes the next load meet a refused connection.
        ServerSocket socket = new ServerSocket(0);
        System.setProperty("journal.server", "http://127.0.0.1:" + socket.getLocalPort());
        socket.close();
        open(1, "商业与经济");
        awaitLoadFailed();
    }

    @Test
    public void leavingWhileTheListLoadsClosesTheDialogAndShowsNoToast() throws Exception {
        // The holding server keeps the request open until held completes, so the activity can be
        // torn down while the load is still in flight.
        CompletableFuture<Void> held = new CompletableFuture<Void>();
        HttpServer holding = holding(held);
        try {
            ActivityController<BookListActivity> controller = start(9, "");
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // Destroying the activity must dismiss the loading dialog at once. The reply that
            // arrives afterwards must not raise any toast.
            controller.pause().stop().destroy();
            assertFalse(loading.isShowing());
            awaitReply(held);
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            // Completing the future in finally releases the held request even when an assertion
            // fails, so the server can stop.
            held.complete(null);
            holding.stop(0);
        }
    }
}
