/*
 * Downloads one url on a background thread into a named directory of external storage, while a
 * horizontal progress dialog runs on the UI thread. onPreExecute shows the dialog, and
 * doInBackground streams the body and publishes percentages. onProgressUpdate moves the bar, and
 * onPostExecute dismisses the dialog and calls either onCallBack or onFailed. onPostExecute calls
 * the callback whatever the outcome, so setCallBack must be called before the task finishes.
 */
package com.ps.journal.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ps.journal.utils.FileUtils;
import com.ps.journal.utils.URLTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url into <SD card>/<dirName>/<file name of the url>, showing the progress in the
 * dialog, then hands the file to the callback, or calls onFailed.
 */
public class DownFileAsyncTask extends AsyncTask<String, Integer, File> {

    /**
     * Called on the UI thread. onCallBack receives the finished file together with the book name
     * and url the task was given; onFailed covers a non-200 answer, any exception and a failed
     * rename.
     */
    public interface DownFileCallBack {
        void onCallBack(File file, String bookName, String url);

        void onFailed();
    }

    private ProgressDialog mDialog;
    private String mDirName;
    private String mBookName;
    private String mUrl;
    private DownFileCallBack mCallBack;

    public DownFileAsyncTask(ProgressDialog dialog, String dirName, String bookName) {
        mDialog = dialog;
        mDirName = dirName;
        mBookName = bookName;
    }

    public void setCallBack(DownFileCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    protected void onPreExecute() {
        mDialog.setMessage(mBookName);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMax(100);
        mDialog.setProgress(0);
        mDialog.show();
    }

    /**
     * The bytes go to a ".part" file that is renamed only once the whole body has arrived, so a
     * failed download leaves no file that looks finished.
     */
    @Override
    protected File doInBackground(String... urls) {
        // Kept in a field so that onPostExecute can hand the url back. Only the first argument is
        // ever used.
        mUrl = urls[0];
        File file = FileUtils.getFileOfSDCardByName(mDirName, URLTool.convertFileNameFromUrl(mUrl));
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200, redirects included, ends the task as a failure before the
            // directory or the part file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            file.getParentFile().mkdirs();
            // This is -1 when the server sends no length. Progress is then never published, and
            // the bar stays at 0 until the dialog closes.
            int length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (length > 0) {
                        // For example, 4096 of 16384 bytes gives 4096*100/16384 = 25. Because done
                        // is a long, done*100 cannot overflow for large files.
                        publishProgress((int) (done * 100 / length));
                    }
                }
            } finally {
                // The streams are closed here, before the rename, so the part file is flushed and
                // released even when a read throws.
                out.close();
                in.close();
                connection.disconnect();
            }
            return part.renameTo(file) ? file : null;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partial body so that no ".part" leftover remains. A finished file from
            // an earlier download is not touched.
            part.delete();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(File file) {
        mDialog.dismiss();
        if (file != null) {
            mCallBack.onCallBack(file, mBookName, mUrl);
        } else {
            mCallBack.onFailed();
        }
    }
}
