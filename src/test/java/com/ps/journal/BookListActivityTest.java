package com.ps.journal;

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
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookListActivityTest extends WithListServer {

    static BookListActivity open(int id, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookListActivity.class)
                .putExtra("id", id).putExtra("title", title);
        return Robolectric.buildActivity(BookListActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheCategoryCoversUnderItsColouredTitleAndBackCloses() throws Exception {
        BookListActivity activity = open(2, "人文与社会科学");
        GridView grid = (GridView) activity.findViewById(R.id.book_list_grid);
        awaitCovers(grid, 2);
        TextView title = (TextView) activity.findViewById(R.id.book_list_title);
        assertEquals("人文与社会科学", title.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.list_hs_bg),
                ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(Color.WHITE, title.getCurrentTextColor());

        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.book_item_default_pic).getVisibility());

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
    public void brokenJsonShowsTheToastAndNoNetworkRequestsNothing() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = "{\"err_code\":0,".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            System.setProperty("journal.server", "http://127.0.0.1:" + broken.getAddress().getPort());
            open(1, "商业与经济");
            await(() -> "加载失败，请稍后再试!".equals(ShadowToast.getTextOfLatestToast()));

            ShadowToast.reset();
            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(null);
            open(1, "商业与经济");
            Thread.sleep(300);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(1, requests.get());
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void anUnknownCategoryShowsNoBooksAndNoToast() throws Exception {
        BookListActivity activity = open(9, "");
        GridView grid = (GridView) activity.findViewById(R.id.book_list_grid);
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, grid.getAdapter().getCount());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
