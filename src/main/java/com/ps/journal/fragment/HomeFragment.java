/*
 * Builds a home screen with four category tiles and a mode button. Tapping a tile opens
 * BookListActivity with that tile's title and a 1-based id. Tapping the mode button shows a
 * loading dialog and fetches a book list on a worker thread, which reports back through mHandler
 * on the main thread. The handler takes the first book and opens its PDF in the viewer if the file
 * is already on the SD card; otherwise it downloads the file with DownFileAsyncTask and opens it
 * from the download callback. The arrays icons, messages and mFrameLayouts are read in parallel by
 * index, so all three must keep four entries in the same order.
 */
package com.ps.journal.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lm.artifex.mupdfdemo.MuPDFActivity;
import com.ps.journal.activity.BookListActivity;
import com.ps.journal.activity.R;
import com.ps.journal.bean.BookInfo;
import com.ps.journal.task.DownFileAsyncTask;
import com.ps.journal.utils.AndroidUtils;
import com.ps.journal.utils.FileUtils;
import com.ps.journal.utils.URLTool;
import com.ps.journal.view.PSTextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Drawables for the four tiles, in the same order as messages and mFrameLayouts;
     * replaceResources reads entry i for tile i.
     */
    private int[] icons = new int[]{R.drawable.home_be, R.drawable.home_hs,
            R.drawable.home_esm, R.drawable.home_new};

    /**
     * Tile titles, filled in onAttach because getString needs the fragment attached.
     * replaceResources reads them later from onCreateView, and the tile click listener reuses them
     * as the list title.
     */
    private String[] messages = new String[4];

    /**
     * Progress dialog handed to DownFileAsyncTask for PDF downloads; it is made non-cancelable in
     * onActivityCreated.
     */
    private ProgressDialog mDialog;
    private FrameLayout[] mFrameLayouts = new FrameLayout[4];
    /**
     * Shown when the mode button is tapped, and closed by mHandler and again in onDestroy.
     */
    private ProgressDialog mLoadDataDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // 初始化界面话数据
        messages[0] = getString(R.string.home_business_economics);
        messages[1] = getString(R.string.home_humanities_social_science);
        messages[2] = getString(R.string.home_engineering_science_mathematics);
        messages[3] = getString(R.string.home_innovation_mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Views are looked up first because replaceResources reads the mFrameLayouts that
        // findViewsByView fills.
        findViewsByView(view);
        replaceResources();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both dialogs are built here, once the activity exists, because a ProgressDialog needs an
        // activity context.
        mDialog = new ProgressDialog(getActivity());
        mDialog.setCancelable(false);
        mLoadDataDialog = new ProgressDialog(getActivity());
        mLoadDataDialog.setMessage("加载中...");
    }

    private void findViewsByView(View view) {
        // Each tile holds its own image and button with the same ids, so replaceResources finds
        // them through each tile's own FrameLayout.
        mFrameLayouts[0] = (FrameLayout) view.findViewById(R.id.fg_home_il_be);
        mFrameLayouts[1] = (FrameLayout) view.findViewById(R.id.fg_home_il_hs);
        mFrameLayouts[2] = (FrameLayout) view
                .findViewById(R.id.fg_home_il_esm);
        mFrameLayouts[3] = (FrameLayout) view
                .findViewById(R.id.fg_home_il_new);

        PSTextView modeButton = (PSTextView) view
                .findViewById(R.id.home_category_btn_mode);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the request starts and is closed by mHandler when the
                // result message arrives.
                mLoadDataDialog.show();
                getBookInfos();
            }
        });
    }

    private void replaceResources() {
        for (int i = 0; i < mFrameLayouts.length; i++) {
            ImageView imageView = (ImageView) mFrameLayouts[i]
                    .findViewById(R.id.home_category_iv);
            imageView.setImageResource(icons[i]);
            TextView textView = (TextView) mFrameLayouts[i]
                    .findViewById(R.id.home_category_btn);
            textView.setText(messages[i]);
            // The tag stores the 1-based tile number as a string. The click listener parses it
            // back and uses tag - 1 to pick the title.
            textView.setTag(String.valueOf(i + 1));
            textView.setOnClickListener(mClickListener);
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: the tile at index 2 has tag "3", so the intent carries the title
            // messages[2] and the id 3.
            int tag = Integer.parseInt(v.getTag().toString());
            Intent intent = new Intent(getActivity(), BookListActivity.class);
            intent.putExtra("title", messages[tag - 1]);
            intent.putExtra("id", tag);
            startActivity(intent);
        }
    };

    public void getBookInfos() {
        // Without a valid network nothing is requested, and the handler gets code 10.
        if (AndroidUtils.isNetworkValid(getActivity())) {
            // connect does network I/O, so it runs on a new thread rather than the main thread. A
            // failure, or an answer that brings no list, is reported to the handler as code 10.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        connect();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("pingcoo", "e");
                        mHandler.sendEmptyMessage(10);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(10);
                    }
                }
            };

            // Each tap starts a new thread, so repeated taps send repeated requests.
            new Thread(runnable).start();
        } else {
            mHandler.sendEmptyMessage(10);
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The loading dialog is closed for every message. what 1 carries the parsed book list,
            // and what 10 means that no list could be loaded; a list with no book is shown alike.
            // A message that comes after the fragment has left its activity opens nothing.
            mLoadDataDialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            // Only connect sends what 1, and its obj is the ArrayList built there, so the
            // unchecked cast holds.
            if (message.what == 1 && !((List<BookInfo>) message.obj).isEmpty()) {
                List<BookInfo> bookInfos = (List<BookInfo>) message.obj;
                // Only the first book is opened; any other items in the list are ignored.
                BookInfo bookInfo = bookInfos.get(0);
                String fileName = URLTool.convertFileNameFromUrl(
                        bookInfo.getPdfUrl());
                // The local path is the SD card root, then BookListActivity.DIR_NAME, then a file
                // name made from the PDF URL. downPdf checks again through FileUtils with the same
                // directory and file name.
                File file = new File(FileUtils.getSDCardRootDir()
                        + File.separator + BookListActivity.DIR_NAME, fileName);
                if (!file.exists()) {
                    downPdf(bookInfo);
                } else {
                    showPdf(Uri.fromFile(file), bookInfo.getName(),
                            bookInfo.getPdfUrl());
                }

            } else {
                Toast.makeText(getActivity(), "加载失败，请稍后再试!", Toast.LENGTH_LONG)
                        .show();

            }
        }
    };

    /**
     * Runs on the worker thread started by getBookInfos. Only an HTTP 200 answer whose err_code is
     * 0 and whose err_msg equals "success" (ignoring case) yields a what 1 message. Any other
     * status or error pair falls through to code 10. A malformed body throws JSONException, which
     * getBookInfos turns into code 10.
     */
    private void connect() throws IOException, JSONException {
        BufferedReader buffer;
        String line;
        StringBuffer sb = new StringBuffer();
        // The setting journal.server names the list server; the code's address is its default.
        URL url = new URL(System.getProperty("journal.server", "http://203.0.113.10")
                + "/?c=api&_table=list&_interface=list&category_id=4");
        HttpURLConnection connection = (HttpURLConnection) url
                .openConnection();
        // The read timeout is 30 * 1000 ms, that is 30 s; no connect timeout is set here.
        connection.setReadTimeout(30 * 1000);
        connection.setRequestMethod("GET");
        // getResponseCode sends the request, so a network failure throws IOException here.
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) {
            buffer = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            // readLine drops line breaks, so the body is joined into one string before JSON
            // parsing.
            while ((line = buffer.readLine()) != null) {
                sb.append(line);
            }
            buffer.close();

            JSONObject jsonObject = new JSONObject(sb.toString());
            int err_code = jsonObject.getInt("err_code");
            String err_msg = jsonObject.getString("err_msg");
            if (err_code == 0 && "success".equalsIgnoreCase(err_msg)) {
                List<BookInfo> bookInfos = new ArrayList<BookInfo>();
                JSONObject dataObject = jsonObject.getJSONObject("data");
                JSONArray jsonArray = dataObject.getJSONArray("items");
                // Each item must have id, name, cover and pdf. A missing key throws JSONException,
                // and then no partial list is sent.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    int id = object.getInt("id");
                    String name = object.getString("name");
                    String cover = object.getString("cover");
                    String pdf = object.getString("pdf");
                    BookInfo bookInfo = new BookInfo();
                    bookInfo.setId(id);
                    bookInfo.setName(name);
                    bookInfo.setCoverUrl(cover);
                    bookInfo.setPdfUrl(pdf);
                    bookInfos.add(bookInfo);
                }

                // obtainMessage takes a pooled Message bound to mHandler; sendMessage queues it
                // for the main thread, where the list is read.
                Message message = mHandler.obtainMessage();
                message.obj = bookInfos;
                message.what = 1;
                mHandler.sendMessage(message);
                // Returning here stops the code 10 message below from following a successful one.
                return;
            }
        }
        mHandler.sendEmptyMessage(10);
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the loading dialog from outliving the fragment.
        mLoadDataDialog.dismiss();
        super.onDestroy();
    }

    /*
     * 文件下载
     */
    private void downPdf(BookInfo bookInfo) {
        // A link that URLUtil does not accept as a network URL does nothing at all, not even a
        // toast.
        String link = bookInfo.getPdfUrl();
        String name = bookInfo.getName();
        if (URLUtil.isNetworkUrl(link)) {
            String fileName = URLTool.convertFileNameFromUrl(link);

            if (!FileUtils.checkSDCardExist()) {
                Toast.makeText(getActivity(), "sdcard 未插入", Toast.LENGTH_LONG)
                        .show();
            } else {
                // If FileUtils finds the file in DIR_NAME, it is opened at once without a
                // download.
                if (FileUtils.checkFileExistsBySDCard(BookListActivity.DIR_NAME, fileName)) {
                    showPdf(Uri.fromFile(FileUtils.getFileOfSDCardByName(
                            BookListActivity.DIR_NAME, fileName)), name, link);
                } else {
                    // The task gets mDialog for progress, the directory name and the book name.
                    // When it finishes, BookDownFileCallBack receives the file, the name and the
                    // URL.
                    DownFileAsyncTask downFileAsyncTask = new DownFileAsyncTask(
                            mDialog, BookListActivity.DIR_NAME, name);
                    downFileAsyncTask.setCallBack(new BookDownFileCallBack());
                    downFileAsyncTask.execute(link);
                }
            }
        }
    }

    /**
     * Passes DownFileAsyncTask results back to the fragment: a finished file goes to showPdf, and
     * a failure shows a short toast.
     */
    private class BookDownFileCallBack implements DownFileAsyncTask.DownFileCallBack {
        @Override
        public void onCallBack(File file, String bookName, String url) {
            showPdf(Uri.fromFile(file), bookName, url);
        }

        @Override
        public void onFailed() {
            Toast.makeText(getActivity(), "下载失败，请稍后重试", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Starts the PDF viewer with the file Uri as ACTION_VIEW data. It passes the book name, a
     * firstView flag set to true and the source URL as extras.
     */
    private void showPdf(Uri uri, String name, String url) {
        Intent intent = new Intent(getActivity(), MuPDFActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.putExtra("book_name", name);
        intent.putExtra("firstView", true);
        intent.putExtra("pdf_url", url);
        startActivity(intent);
    }

}
