/*
 * Base for background tasks. Subclasses do their work in doInBackground() off the UI thread and
 * return true or false. They then receive onFinished followed by onSuccess or onFailed, posted
 * through a Handler. A thrown exception is kept in the exception field and counts as failure.
 */
package com.ps.journal.net;

import android.os.AsyncTask;
import android.os.Handler;

import com.ps.journal.utils.AndroidUtils;

/**
 * 异步框架
 */
public abstract class BaseAsyncTask extends AsyncTask<Void, Void, Boolean> {
    protected Exception exception;
    /**
     * Built with the looper of the thread that constructs the task, so the posted callbacks run on
     * that thread.
     */
    private Handler handler = new Handler();

    /**
     * UI线程里执行, UI主线程中执行,不可以做网络或耗时操作
     */
    protected abstract void onSuccess();

    /**
     * UI线程里执行, UI主线程中执行,不可以做网络或耗时操作
     */
    protected abstract void onFailed();

    /**
     * UI线程里执行, UI主线程中执行,不可以做网络或耗时操作
     */
    protected abstract void onFinished();

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            return doInBackground();
        } catch (Exception e) {
            e.printStackTrace();
            this.exception = e;
        }
        return false;
    }

    /**
     * 子线程中运行，可以做网络或耗时操作，不可以做UI相关操作
     */
    protected abstract boolean doInBackground() throws Exception;

    @Override
    protected void onPostExecute(final Boolean result) {
        // onFinished runs before onSuccess or onFailed, so it must not depend on which of the two
        // follows.
        postSafety(new Runnable() {
            public void run() {
                onFinished();
                if (result) {
                    onSuccess();
                } else {
                    onFailed();
                }
            }
        });
    }

    protected void postSafety(Runnable r) {
        AndroidUtils.postSafety(handler, r);
    }

}
