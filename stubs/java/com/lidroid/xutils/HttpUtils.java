// Stand-in for xUtils 2, which no registry serves: only the members this app calls.
package com.lidroid.xutils;

import android.os.Handler;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /**
     * Calls onStart, then makes the request on a thread of its own: form fields go in the body of
     * a POST and in the query of a GET. A status below 300 gives onSuccess with the body; any other
     * status gives onFailure with that code, and no answer at all gives code 0. Both run on the
     * Looper of the thread that called send.
     */
    public <T> void send(final HttpRequest.HttpMethod method, final String url,
                         final RequestParams params, final RequestCallBack<T> callBack) {
        final Handler handler = new Handler();
        callBack.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(request(method, url, params, callBack));
            }
        }).start();
    }

    @SuppressWarnings("unchecked")
    private <T> Runnable request(HttpRequest.HttpMethod method, String url, RequestParams params,
                                 final RequestCallBack<T> callBack) {
        try {
            String form = params == null ? "" : params.formEncodedBody();
            boolean post = method == HttpRequest.HttpMethod.POST;
            if (!post && form.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + form;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (params != null) {
                params.applyHeaders(connection);
            }
            if (post) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            final int code = connection.getResponseCode();
            if (code >= 300) {
                final String reason = connection.getResponseMessage();
                connection.disconnect();
                return failure(callBack, new HttpException(code, reason), reason);
            }
            final String body = read(connection.getInputStream());
            connection.disconnect();
            return new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(new ResponseInfo<T>(code, (T) body));
                }
            };
        } catch (IOException e) {
            return failure(callBack, new HttpException(0, e.toString()), e.getMessage());
        }
    }

    private static Runnable failure(final RequestCallBack<?> callBack, final HttpException error,
                                    final String msg) {
        return new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, msg);
            }
        };
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
