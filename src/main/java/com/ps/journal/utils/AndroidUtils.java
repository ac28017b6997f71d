/*
 * Small static helpers for activities: a connectivity check, running code on a handler's thread,
 * and a short toast.
 */
package com.ps.journal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class AndroidUtils {

    /**
     * True when the device has an active network that is connected.
     */
    public static boolean isNetworkValid(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Runs r on the handler's thread: at once when called there, else posted to it.
     */
    public static void postSafety(Handler handler, Runnable r) {
        // Comparing loopers tells whether the caller already runs on the handler's thread. Running
        // inline there keeps r in order with the caller's own code, instead of queueing it behind
        // pending messages.
        if (handler.getLooper() == Looper.myLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    public static void showMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
