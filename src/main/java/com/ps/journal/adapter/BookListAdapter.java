/*
 * Feeds a grid of book covers, where each cell loads its cover from the network and marks whether
 * the book's PDF is already saved under the peisheng folder on the SD card. Tapping a cover opens
 * the saved PDF in the MuPDF viewer, or first downloads it behind a progress dialog and then opens
 * it, flagging the cell once the file exists. The data only grows, since refreshData appends lists
 * and then redraws the grid.
 */
package com.ps.journal.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lm.artifex.mupdfdemo.MuPDFActivity;
import com.ps.journal.activity.R;
import com.ps.journal.bean.BookInfo;
import com.ps.journal.task.DownFileAsyncTask;
import com.ps.journal.utils.FileUtils;
import com.ps.journal.utils.URLTool;
import com.ps.journal.utils.ViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookListAdapter extends BaseAdapter {

    public static final String DIR_NAME = "peisheng";

    private Context mContext;
    private GridView mGridView;
    private List<BookInfo> mBookInfos = new ArrayList<BookInfo>();
    private LayoutInflater mInflater;

    /**
     * Shared by every download this adapter starts; the user cannot cancel it.
     */
    private ProgressDialog mDialog;

    /**
     * Computed once from the screen width in the constructor and applied to every newly inflated
     * cell.
     */
    private int mItemWidth = 0;
    private int mItemHeight = 0;

    private BitmapUtils bitmapUtils;

    private OnCustomItemClickListener mClickListener;

    public BookListAdapter(Context context, GridView grid) {
        mContext = context;
        mGridView = grid;
        initBitmap();
        mInflater = LayoutInflater.from(context);
        mDialog = new ProgressDialog(context);
        mDialog.setCancelable(false);

        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Three columns with 20 px trimmed from each, and height keeps a 240:280 ratio. Example: a
        // 1080 px wide screen gives width 340 and height 340*280/240 = 396 after integer division.
        mItemWidth = dm.widthPixels / 3 - 20;
        mItemHeight = mItemWidth * 280 / 240;
    }

    private void initBitmap() {
        bitmapUtils = new BitmapUtils(mContext);
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
    }

    @Override
    public int getCount() {
        return mBookInfos.size();
    }

    @Override
    public Object getItem(int pos) {
        return mBookInfos.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int pos, View convertView, final ViewGroup parent) {
        final BookInfo bookInfo = (BookInfo) getItem(pos);
        // Only new cells get the fixed size; recycled views keep the size they were given.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.book_list_item, parent, false);
            final ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.width = mItemWidth;
            layoutParams.height = mItemHeight;
            convertView.setLayoutParams(layoutParams);
        }
        // The local file name is derived from the PDF URL by URLTool.
        String fileName = URLTool.convertFileNameFromUrl(bookInfo.getPdfUrl());
        File file = new File(FileUtils.getSDCardRootDir() + File.separator + DIR_NAME, fileName);
        final ImageView defaultImageView = (ImageView) ViewHolder.get(convertView, R.id.book_item_default_pic);
        // 文件存在，则显示
        if (!file.exists()) {
            defaultImageView.setVisibility(View.GONE);
        } else {
            defaultImageView.setVisibility(View.VISIBLE);
        }
        final ImageView imageView = (ImageView) ViewHolder.get(convertView, R.id.book_item_iv);
        // 加载远程图片
        Picasso.with(mContext).load(bookInfo.getCoverUrl()).resize(240, 280).placeholder(R.drawable.default_pic).centerInside().into(imageView);
        // A fresh listener is set on each bind, so a recycled cell opens the book now at its
        // position.
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                downPdf(bookInfo, defaultImageView);
            }
        });
        return convertView;
    }

    /**
     * Entry point without a cell, so after a download no marker is updated.
     */
    public void downPdf(BookInfo bookInfo) {
        downPdf(bookInfo, null);
    }

    /**
     * Does nothing for an empty URL or one that is not http or https. Otherwise it checks for the
     * SD card, opens an existing local copy directly, or starts a download whose callback opens
     * the file.
     */
    private void downPdf(BookInfo bookInfo, ImageView imageView) {
        String url = bookInfo.getPdfUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String bookName = bookInfo.getName();
        if (URLUtil.isNetworkUrl(url)) {
            String fileName = URLTool.convertFileNameFromUrl(url);
            if (!FileUtils.checkSDCardExist()) {
                Toast.makeText(mContext, "sdcard 未插入", Toast.LENGTH_LONG).show();
            } else if (FileUtils.checkFileExistsBySDCard(DIR_NAME, fileName)) {
                // 查找文件,存在则直接读出来
                showPdf(Uri.fromFile(FileUtils.getFileOfSDCardByName(DIR_NAME, fileName)), bookName, url);
            } else {
                // A new task is made for each tap, and the callback keeps the cell's marker view
                // so it can be shown once the file is saved.
                DownFileAsyncTask downAsyncTask = new DownFileAsyncTask(mDialog, DIR_NAME, bookName);
                downAsyncTask.setCallBack(new BookDownFileCallBack(imageView));
                downAsyncTask.execute(url);
            }
        }
    }

    private void showPdf(Uri uri, String bookName, String pdfUrl) {
        // Opens the viewer with ACTION_VIEW on the local file, passing the book name and remote
        // URL as extras.
        Intent intent = new Intent(mContext, MuPDFActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.putExtra("book_name", bookName);
        intent.putExtra("firstView", true);
        intent.putExtra("pdf_url", pdfUrl);
        mContext.startActivity(intent);
    }

    private class BookDownFileCallBack implements DownFileAsyncTask.DownFileCallBack {

        private ImageView mImageView;

        public BookDownFileCallBack(ImageView imageView) {
            mImageView = imageView;
        }

        @Override
        public void onCallBack(File file, String bookName, String pdfUrl) {
            // Null when the download was started from the public downPdf.
            if (mImageView != null) {
                mImageView.setVisibility(View.VISIBLE);
            }
            showPdf(Uri.fromFile(file), bookName, pdfUrl);
        }

        @Override
        public void onFailed() {
            Toast.makeText(mContext, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }

    }

    public void refreshData(List<BookInfo> datas) {

        // Null or empty lists are ignored, and others are appended to the current items rather
        // than replacing them, duplicates included.
        if (datas == null || datas.size() <= 0) {
            return;
        }

        mBookInfos.addAll(datas);

        notifyDataSetChanged();
    }

    public void setClickListener(OnCustomItemClickListener mClickListener) {
        this.mClickListener = mClickListener;
    }

    public interface OnCustomItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, BookInfo item, int position, long id);
    }
}
