/*
 * Receives the start, progress and result of a request, together with the request code given to
 * the task.
 */
package com.ps.journal.net;

/**
 * @Description 网络请求返回回调
 */
public interface NetCallback {

    <T> void onPostExecute(T result, int requestCode);

    void onPreExecute();

    void onProgressUpdate(int uploadprogress);
}
