/*
 * Sends HTTP requests through xUtils HttpUtils and reports the outcome to a NetCallback. The
 * outcome is a map with the keys Status, Result and StatusCode, given together with the request
 * code set at construction. execute(Object...) takes a URL, a method name and an optional map of
 * form fields; execute(String, RequestParams) always posts the given params as they are. Both call
 * onPreExecute when the request starts, and call onPostExecute on success or failure. The result
 * map is kept across calls on one instance, so each response overwrites the previous keys.
 */
package com.ps.journal.net;

import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ps.journal.utils.FileUtils;
import com.ps.journal.utils.StringTool;

import java.util.HashMap;
import java.util.Map;

public class HttpAsyncTask {
    /**
     * Holds the last form fields as key=value pairs joined by &. paramsParser rebuilds it on each
     * execute(Object...) call; the other execute leaves it unchanged.
     */
    public String queryString = "";
    private int requestCode = 0;
    private Map<String, Object> result = new HashMap<String, Object>();
    private NetCallback mCallback;
    private int type = -1;

    public HttpAsyncTask(NetCallback mCallback, int requestCode) {
        this.mCallback = mCallback;
        this.requestCode = requestCode;
    }

    /**
     * With this constructor requestCode stays 0, so the callback gets 0 as the request code.
     */
    public HttpAsyncTask(NetCallback mCallback) {
        this.mCallback = mCallback;
    }

    public void execute(Object... params) {
        // params needs at least three entries: the URL, the method name, and a Map<String, String>
        // or null. Fewer entries throw ArrayIndexOutOfBoundsException, and a third value that is
        // not a Map fails the cast.
        String url = (String) params[0];
        HttpRequest.HttpMethod method = paramsMethod((String) params[1]);
        HttpUtils httpUtils = new HttpUtils();
        if (params[2] != null) {
            Log.e("Request URL", url + ":" + params[2].toString());
        } else {
            Log.e("Request URL", url);
        }
        // paramsParser appends to queryString, so it is reset first so that pairs from earlier
        // calls are not kept.
        queryString = "";
        RequestParams paramsFinal = paramsParser((Map<String, String>) params[2]);

        httpUtils.send(method, url, paramsFinal, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                mCallback.onPreExecute();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                result.put("StatusCode", responseInfo.statusCode);

                // Status code 0 counts as success, as 200 does. Any other code still reaches the
                // callback, with Status false and the body as Result.
                if (responseInfo.statusCode == 200
                        || responseInfo.statusCode == 0) {
                    result.put("Status", true);
                    result.put("Result", responseInfo.result);
                } else {
                    result.put("Status", false);
                    result.put("Result", responseInfo.result);
                }

                // Every response, success or not, is logged through FileUtils.saveLog as
                // code-->body.
                FileUtils.saveLog(responseInfo.statusCode + "-->"
                        + responseInfo.result, true);

                mCallback.onPostExecute(result, requestCode);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                result.put("Status", false);
                result.put("Result", msg);
                // On failure, Result holds the library's message and StatusCode holds the
                // exception code from HttpException.
                result.put("StatusCode", error.getExceptionCode());

                FileUtils.saveLog(error.getExceptionCode() + "-->"
                        + error.getMessage(), true);
                mCallback.onPostExecute(result, requestCode);
            }
        });
    }

    public void execute(String url, RequestParams params) {
        HttpUtils httpUtils = new HttpUtils();
        // This overload always uses POST and sends params unchanged. It adds no default headers
        // and does not touch queryString.
        HttpRequest.HttpMethod method = paramsMethod("POST");
        httpUtils.send(method, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                mCallback.onPreExecute();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                result.put("Status", false);
                result.put("Result", msg);
                result.put("StatusCode", error.getExceptionCode());

                FileUtils.saveLog(error.getExceptionCode() + "-->"
                        + error.getMessage(), true);
                mCallback.onPostExecute(result, requestCode);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                result.put("StatusCode", responseInfo.statusCode);

                if (responseInfo.statusCode == 200
                        || responseInfo.statusCode == 0) {
                    result.put("Status", true);
                    result.put("Result", responseInfo.result);
                } else {
                    result.put("Status", false);
                    result.put("Result", responseInfo.result);
                }

                FileUtils.saveLog(responseInfo.statusCode + "-->"
                        + responseInfo.result, true);

                mCallback.onPostExecute(result, requestCode);
            }
        });
    }

    /**
     * Returns POST only for "post" in any letter case; null, empty or any other name gives GET.
     */
    private HttpRequest.HttpMethod paramsMethod(String type) {
        HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;
        if (type == null || type.equals("")) {
            method = HttpRequest.HttpMethod.GET;
        } else {
            if (type.equalsIgnoreCase("POST")) {
                method = HttpRequest.HttpMethod.POST;
            } else {
                method = HttpRequest.HttpMethod.GET;
            }
        }
        return method;
    }

    public RequestParams paramsParser(Map<String, String> params) {
        RequestParams requestParams = new RequestParams();
        // Every request built here carries a form-urlencoded content type and asks for JSON, even
        // when no fields are added.
        requestParams.addHeader("Content-Type",
                "application/x-www-form-urlencoded;charset=utf-8");
        requestParams.addHeader("Accept", "application/json");

        // A null or empty map adds no body fields and leaves queryString empty.
        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                requestParams.addBodyParameter(key, params.get(key));
                queryString += key + "=" + params.get(key) + "&";
            }
            // The last & is cut off. Example: a map with a=1 and b=2 gives "a=1&b=2", with the
            // pairs in the map's iteration order; values are not URL-encoded in this string.
            queryString = queryString.substring(0, queryString.length() - 1);
            // The upper-cased MD5 of the joined string is only logged; it is not added to the
            // request.
            Log.e("MD5 Params", StringTool.MD5(queryString).toUpperCase());
        }
        return requestParams;
    }

    public String toMD5URL(String url) {
        String MD5str = "";

        // If the URL has no "?", indexOf gives -1 and start + 1 is 0, so the whole URL is hashed.
        int start = url.indexOf("?");
        MD5str = url.substring(start + 1);

        // Example: "a=1&b=2" becomes "a=1+b=2" and is upper-cased to "A=1+B=2" before hashing. The
        // method returns "&key=" followed by the hash string.
        MD5str = MD5str.replaceAll("&", "+");
        MD5str = StringTool.MD5(MD5str.toUpperCase());
        MD5str = "&key=" + MD5str;
        return MD5str;
    }
}
