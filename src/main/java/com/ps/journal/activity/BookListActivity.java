/*
 * Shows one category's books in a grid. The title and category id come from the launching intent,
 * and a background thread fetches that category's list as JSON over HTTP. The parsed items reach
 * the grid adapter through a main-thread handler, and any message from the load also closes the
 * loading dialog shown in onCreate. The category id picks the title bar's colours, and the open
 * connection is kept so a back press can drop it once the load thread has finished.
 */
package com.ps.journal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.ps.journal.adapter.BookListAdapter;
import com.ps.journal.bean.BookInfo;
import com.ps.journal.utils.AndroidUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListActivity extends Activity {

    public static final String DIR_NAME = "peisheng";

    HttpUtils httpUtils = new HttpUtils();
    private TextView mTVBack;

    private TextView mTVTitle;
    private GridView mGridView;

    private String mTitle;
    private BookListAdapter mAdapter;
    private ProgressDialog mLoadDataDialog;
    /**
     * Sent as the category_id query value and used to choose the title colours.
     */
    private int mCategoryId;

    /**
     * Set true by the load thread once its request has ended, whether it succeeded or not.
     */
    private boolean isLoaded = false;
    /**
     * Set in onDestroy so a failure message arriving after the page closes shows no toast.
     */
    private boolean isFinishPage = false;

    /**
     * Written by the load thread in connect and read on the main thread by onBackPressed.
     */
    private HttpURLConnection mConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_list);

        findViewsById();

        // Must run before the title is set and before getBookInfos, which read mTitle and
        // mCategoryId.
        getIntents();

        mTVTitle.setText(mTitle);

        setAdapter();

        // When offline this posts what 10 at once, but the handler only runs after onCreate
        // returns, by which time initDialog below has created the dialog it dismisses.
        getBookInfos();

        initDialog();
        setBgColor();
        mLoadDataDialog.show();
    }

    private void findViewsById() {
        mTVBack = (TextView) findViewById(R.id.title_layout_tv_back);
        mTVBack.setOnClickListener(mClickListener);

        mTVTitle = (TextView) findViewById(R.id.book_list_title);
        mGridView = (GridView) findViewById(R.id.book_list_grid);
    }

    private void setBgColor() {
        // Ids 1, 2 and 3 each get their own background colour with white text; any other id,
        // including -1, keeps the layout's styling.
        switch (mCategoryId) {
            case 1:
                mTVTitle.setBackgroundColor(getResources().getColor(R.color.list_be_bg));
                mTVTitle.setTextColor(Color.WHITE);
                break;
            case 2:
                mTVTitle.setBackgroundColor(getResources().getColor(R.color.list_hs_bg));
                mTVTitle.setTextColor(Color.WHITE);
                break;
            case 3:
                mTVTitle.setBackgroundColor(getResources().getColor(R.color.list_esm_bg));
                mTVTitle.setTextColor(Color.WHITE);
                break;
        }
    }

    private void initDialog() {
        mLoadDataDialog = new ProgressDialog(this);
        mLoadDataDialog.setMessage("加载中...");
    }

    private void getIntents() {
        Intent intent = getIntent();
        mTitle = intent.getStringExtra("title");
        // -1 is used when the intent carries no id extra, and the request then asks for
        // category_id=-1.
        mCategoryId = intent.getIntExtra("id", -1);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void onBackPressed() {

        // The connection is only disconnected after the load thread has marked the request as
        // ended.
        if (isLoaded) {

            if (mConnection != null) {

                mConnection.disconnect();
            }
        }

        super.onBackPressed();
    }

    private void setAdapter() {
        mAdapter = new BookListAdapter(this, mGridView);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * what 1 carries the parsed List<BookInfo> and what 10 signals that no list could be loaded.
     * Either one dismisses the loading dialog.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {

            mLoadDataDialog.dismiss();

            if (msg.what == 1) {
                @SuppressWarnings("unchecked")
                List<BookInfo> bookInfos = (List<BookInfo>) msg.obj;
                mAdapter.refreshData(bookInfos);
            } else if (msg.what == 10) {
                if (!isFinishPage) {
                    Toast.makeText(BookListActivity.this, "加载失败，请稍后再试!", Toast.LENGTH_LONG).show();
                }

            }
        };
    };

    public void getBookInfos() {
        // Without a usable network, no thread starts and the handler gets what 10.
        if (AndroidUtils.isNetworkValid(this)) {
            // The request runs off the main thread, and its results reach the UI only through
            // mHandler.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        // Every answer that brings no list, and every failure, produces what 10.
                        connect();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("pingcoo", "e");
                        mHandler.sendEmptyMessage(10);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(10);
                    }
                    // Reached after success, after a what 10 answer, and after either caught
                    // exception.
                    isLoaded = true;
                }
            }).start();
        } else {
            mHandler.sendEmptyMessage(10);
        }

    }

    private void connect() throws IOException, JSONException {
        // Joins the body's lines without separators, parses them as JSON and accepts the reply
        // only when err_code is 0 and err_msg equals success ignoring case; each entry of
        // data.items must then carry id, name, cover and pdf, or JSONException is thrown. For
        // example, a reply with err_code 0, err_msg SUCCESS and two items sends what 1 with a
        // two-element list.
        StringBuffer sb = new StringBuffer();
        // The setting journal.server names the list server; the code's address is its default.
        URL url = new URL(System.getProperty("journal.server", "http://203.0.113.10")
                + "/?c=api&_table=list&_interface=list&category_id=" + mCategoryId);
        mConnection = (HttpURLConnection) url.openConnection();
        // Waits for data while reading are bounded at 30 000 ms.
        mConnection.setReadTimeout(30000);
        mConnection.setRequestMethod("GET");
        int code = mConnection.getResponseCode();
        // Any other status, such as 404, skips parsing and falls through to what 10.
        if (code == HttpURLConnection.HTTP_OK) {
            BufferedReader buffer = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
            String line = null;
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
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemObject = (JSONObject) jsonArray.get(i);
                    int id = itemObject.getInt("id");
                    String name = itemObject.getString("name");
                    String cover = itemObject.getString("cover");
                    String pdf = itemObject.getString("pdf");
                    BookInfo bookInfo = new BookInfo();
                    bookInfo.setId(id);
                    bookInfo.setName(name);
                    bookInfo.setCoverUrl(cover);
                    bookInfo.setPdfUrl(pdf);
                    bookInfos.add(bookInfo);
                }
                Message message = mHandler.obtainMessage();
                message.obj = bookInfos;
                message.what = 1;
                mHandler.sendMessage(message);
                // Returning here keeps the failure message below from also being sent.
                return;
            }
        }
        // Reached for a non-200 status or for a reply whose err_code or err_msg does not mean
        // success.
        mHandler.sendEmptyMessage(10);
    }

    @Override
    protected void onDestroy() {
        // The flag is set first so a failure message handled later shows no toast.
        isFinishPage = true;
        mLoadDataDialog.dismiss();
        super.onDestroy();
    }

}
