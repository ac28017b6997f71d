/*
 * Robolectric tests of the PDF download flow, started from the book grid and from the home
 * screen's mode button, with the local server handing out files from stubs/listserver. A cover tap
 * shows a progress dialog, saves the PDF on external storage and starts the viewer with the file
 * uri, book name, pdf url and firstView. A second tap reuses the saved copy. The other tests cover
 * an unmounted card, a failed download, empty or error lists, no server, no network, and leaving
 * while the mode list loads.
 */
package com.ps.journal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.lm.artifex.mupdfdemo.MuPDFActivity;
import com.ps.journal.activity.BookListActivity;
import com.ps.journal.activity.R;
import com.ps.journal.activity.TabActivity;
import com.ps.journal.adapter.BookListAdapter;
import com.ps.journal.bean.BookInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends WithListServer {

    /**
     * Directory of the served files, used to compare the downloaded bytes against the originals.
     */
    private static final File SERVED = new File("stubs/listserver");

    /**
     * The expected location of a downloaded PDF with that name on external storage. cached("") is
     * the download directory itself.
     */
    private static File cached(String name) {
        return new File(Environment.getExternalStorageDirectory(), "peisheng/" + name);
    }

    /**
     * Checks that the next started intent targets MuPDFActivity with the file uri and the
     * book_name, pdf_url and firstView extras. getNextStartedActivity consumes the intent, so each
     * call checks a newer start.
     */
    private static void assertViewerOpened(Activity from, File file, String name, String url) {
        Intent viewer = shadowOf(from).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Uri.fromFile(file), viewer.getData());
        assertEquals(name, viewer.getStringExtra("book_name"));
        assertEquals(url, viewer.getStringExtra("pdf_url"));
        assertTrue(viewer.getBooleanExtra("firstView", false));
    }

    @Test
    public void aCoverTapDownloadsMarksAndOpensThenOpensTheCopyAtOnce() throws Exception {
        BookListActivity activity = BookListActivityTest.open(2, "人文与社会科学");
        GridView grid = (GridView) activity.findViewById(R.id.book_list_grid);
        awaitCovers(grid, 2);
        final View item = grid.getChildAt(1);
        item.findViewById(R.id.book_item_iv).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The download is taken as finished when default_pic turns visible. By then the progress
        // dialog must already be dismissed.
        await(() -> item.findViewById(R.id.book_item_default_pic).getVisibility() == View.VISIBLE);
        assertFalse(progress.isShowing());

        File file = cached("hs-2015-2.pdf");
        // The saved file must match the served file byte for byte, so no part of the body was
        // lost.
        assertArrayEquals(Files.readAllBytes(new File(SERVED, "hs-2015-2.pdf").toPath()),
                Files.readAllBytes(file.toPath()));
        assertViewerOpened(activity, file, "人文社科 2015 第2期", server() + "/files/hs-2015-2.pdf");

        // The second tap finds the copy and opens it with no download.
        Files.write(file.toPath(), "kept".getBytes());
        // The copy was overwritten with "kept". If it still reads "kept" after the tap, the
        // existing file was opened; a fresh download would have restored the PDF bytes.
        item.findViewById(R.id.book_item_iv).performClick();
        assertViewerOpened(activity, file, "人文社科 2015 第2期", server() + "/files/hs-2015-2.pdf");
        assertEquals("kept", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void noCardAndAFailedDownloadShowTheirToastsAndCacheNothing() throws Exception {
        BookListActivity activity = BookListActivityTest.open(4, "创新模式");
        GridView grid = (GridView) activity.findViewById(R.id.book_list_grid);
        awaitCovers(grid, 1);
        // downPdf is called directly with a made-up book whose url the server lacks, so that book
        // needs no cover in the grid.
        BookListAdapter adapter = (BookListAdapter) grid.getAdapter();
        BookInfo missing = new BookInfo();
        missing.setName("missing");
        missing.setPdfUrl(server() + "/files/missing.pdf");

        // With storage reported unmounted, the card toast must appear at once, checked right after
        // the call with no waiting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        adapter.downPdf(missing);
        assertEquals("sdcard 未插入", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        adapter.downPdf(missing);
        // The missing file must end in the download-failed toast, which may arrive only after the
        // request returns.
        await(() -> "下载失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        File dir = cached("");
        // Nothing may remain: the directory is either absent or empty, and no viewer was started.
        assertTrue(!dir.exists() || dir.list().length == 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theModeButtonOpensTheFirstBookOfCategoryFour() throws Exception {
        final TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        activity.findViewById(R.id.home_category_btn_mode).performClick();
        File file = cached("new-mode.pdf");
        // Waits until both the file exists and an activity has started. peek leaves the intent in
        // place for assertViewerOpened to consume.
        await(() -> file.exists() && shadowOf(activity).peekNextStartedActivity() != null);
        assertViewerOpened(activity, file, "创新模式", server() + "/files/new-mode.pdf");
    }

    @Test
    public void theModeButtonShowsTheToastForAnEmptyOrFailedListNoServerAndNoNetwork() throws Exception {
        TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        View mode = activity.findViewById(R.id.home_category_btn_mode);
        // An empty item list and a non-zero err_code must each end in the failure path. Each
        // answering server is stopped before the next one starts.
        for (String body : new String[]{"{\"err_code\":0,\"err_msg\":\"success\",\"data\":{\"items\":[]}}",
                "{\"err_code\":1,\"err_msg\":\"unknown category\",\"data\":{\"items\":[]}}"}) {
            HttpServer server = answering(body);
            mode.performClick();
            awaitLoadFailed();
            server.stop(0);
        }
        // journal.server still names the stopped server, so nothing answers.
        mode.performClick();
        awaitLoadFailed();

        // Last, with no active network the click must fail as well.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        mode.performClick();
        awaitLoadFailed();
    }

    @Test
    public void leavingWhileTheModeListLoadsClosesTheDialogAndOpensNothing() throws Exception {
        CompletableFuture<Void> held = new CompletableFuture<Void>();
        // The held request keeps the mode list unanswered while the activity is destroyed.
        HttpServer holding = holding(held);
        try {
            ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
            controller.get().findViewById(R.id.home_category_btn_mode).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            controller.pause().stop().destroy();
            assertFalse(loading.isShowing());
            awaitReply(held);
            // After the late reply, no new dialog may be showing and no PDF may exist, so the
            // destroyed screen started no download.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(cached("new-mode.pdf").exists());
        } finally {
            held.complete(null);
            holding.stop(0);
        }
    }
}
