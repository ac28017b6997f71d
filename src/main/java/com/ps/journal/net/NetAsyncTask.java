/*
 * Posts a client-credentials token request through xUtils HttpUtils and gives the result to a
 * NetCallback. The result is a map keyed true for a response body or false for a failure message.
 * doInBackground runs the request on a separate thread with its own Looper and waits for that
 * thread to end. So the background step normally returns only after the callback has written the
 * map and quit the loop. onPreExecute and onPostExecute forward to the callback with the request
 * code given at construction.
 */
package com.ps.journal.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.Map;

public class NetAsyncTask extends AsyncTask<String, Integer, Map<Boolean, String>> {

    private NetCallback mCallback = null;
    private int timeout = 5000;
    /**
     * Set through the two setters below; each setter clears the other flag, so at most one of them
     * is true.
     */
    private boolean isAppUpdate = false;
    private boolean isGrabNet = false;
    private int requestCode = 0;
    /**
     * Gets one entry per request: key true with the response body, or key false with the failure
     * message.
     */
    private Map<Boolean, String> result = new HashMap<Boolean, String>();
    private Context context;

    public NetAsyncTask(Context context, NetCallback mCallback,
                        int requestCode) {
        this.mCallback = mCallback;
        this.requestCode = requestCode;
        this.context = context;
    }

    private NetAsyncTask(NetCallback mCallback) {
        this.mCallback = mCallback;
    }

    private NetAsyncTask(NetCallback mCallback, int requestCode) {
        this.mCallback = mCallback;
        this.requestCode = requestCode;
    }

    public void setIsAppUpdate(boolean isAppUpdate) {
        this.isAppUpdate = isAppUpdate;
        isGrabNet = false;
    }

    public void setIsGrabNet(boolean isGrabNet) {
        this.isGrabNet = isGrabNet;
        isAppUpdate = false;
    }

    /**
     * Looper.prepare may be called only once per thread, and AsyncTask reuses its pooled threads,
     * so each request prepares and loops on a thread of its own.
     */
    @Override
    protected Map<Boolean, String> doInBackground(String... urls) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                requestToken();
            }
        });
        thread.start();
        try {
            // join makes the background step wait for requestToken, so the map is written before
            // onPostExecute reads it.
            thread.join();
        } catch (InterruptedException e) {
            // If this wait is interrupted, the interrupt flag is set again and the map is returned
            // at once, possibly still empty while the request thread keeps running.
            Thread.currentThread().interrupt();
        }
        return result;
    }

    private void requestToken() {
        // prepare gives this thread a message queue. It may be called only once per thread.
        Looper.prepare();

        HttpUtils httpUtils = new HttpUtils();
        RequestParams tokenParams = new RequestParams();
        tokenParams.addHeader("Content-Type", "application/x-www-form-urlencoded");
        tokenParams.addHeader("Accept", "application/json");
        // The body has the form of a client-credentials grant: grant type, client id and client
        // secret as form fields.
        tokenParams.addBodyParameter("grant_type", "client_credentials");
        tokenParams.addBodyParameter("client_id", "YOUR_CLIENT_ID");
        tokenParams.addBodyParameter("client_secret",
                "YOUR_CLIENT_SECRET");

        httpUtils
                .send(HttpRequest.HttpMethod.POST,
                        System.getProperty("journal.token.url",
                                "https://asdas/token?api_key=YOUR_API_KEY"),
                        tokenParams, new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(
                                    ResponseInfo<String> responseInfo) {
                                result.put(true, responseInfo.result);
                                // Both callbacks quit the loop, so either outcome ends the worker
                                // thread and releases the join in doInBackground.
                                Looper.myLooper().quit();
                            }

                            @Override
                            public void onFailure(HttpException error,
                                                  String msg) {
                                result.put(false, msg);
                                Looper.myLooper().quit();
                            }
                        });

        // loop() blocks until the callback quits this thread's Looper.
        Looper.loop();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // AsyncTask calls this on the UI thread before the background step starts.
        mCallback.onPreExecute();
    }

    @Override
    protected void onPostExecute(Map<Boolean, String> result) {
        super.onPostExecute(result);
        // The map passed here is the same field object that getResult returns.
        mCallback.onPostExecute(result, requestCode);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only the first progress value is forwarded to the callback.
        mCallback.onProgressUpdate(values[0]);
    }

    public Map<Boolean, String> getResult() {
        return result;
    }

    /**
     * Replacing the map before the request answers makes the callback write into the new map.
     */
    public void setResult(Map<Boolean, String> result) {
        this.result = result;
    }

}
