/*
 * Base task whose failure path shows a toast with the stored exception's message. It shows the
 * fallback text 系统异常 when there is no exception or its message is empty.
 */
package com.ps.journal.net;

import android.content.Context;
import android.text.TextUtils;

import com.ps.journal.utils.AndroidUtils;

public abstract class ShowExceptionNetTask extends BaseAsyncTask {
    private Context mContext;

    public ShowExceptionNetTask(Context context) {
        super();
        this.mContext = context;
    }

    @Override
    protected void onFailed() {
        toShowToast(exception);
    }

    /**
     * Example: a doInBackground that returns false without throwing leaves exception null, so the
     * fallback text is shown.
     */
    protected void toShowToast(Exception e) {
        if (e != null) {
            e.printStackTrace();
            String message = e.getMessage();
            if (!TextUtils.isEmpty(message)) {
                toShowToast(message);
                return;
            }
        }
        toShowToast("系统异常");
    }

    protected void toShowToast(final String msg) {
        // The toast is posted through postSafety instead of being shown directly.
        postSafety(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.showMsg(mContext, msg);
            }
        });
    }
}
