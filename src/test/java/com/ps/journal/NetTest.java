/*
 * Robolectric tests of the network task classes against the local list server. They cover
 * HttpAsyncTask's GET and POST results, its response log, its failure status codes and its request
 * signature, along with the token request of NetAsyncTask and the hook order and messages of
 * ShowExceptionNetTask. Recorder captures NetCallback calls in order and waits for a given count,
 * and Task is a ShowExceptionNetTask whose background step the test scripts. HttpAsyncTask results
 * arrive as maps with Status, StatusCode and Result keys; the token task's map holds the body
 * under the key true.
 */
package com.ps.journal;

import android.os.Environment;

import com.lidroid.xutils.http.RequestParams;
import com.ps.journal.net.BaseAsyncTask;
import com.ps.journal.net.HttpAsyncTask;
import com.ps.journal.net.NetAsyncTask;
import com.ps.journal.net.NetCallback;
import com.ps.journal.net.ShowExceptionNetTask;
import com.ps.journal.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetTest extends WithListServer {

    /**
     * Records what the tasks hand it, in order.
     */
    private static class Recorder implements NetCallback {
        /**
         * Filled by the task callbacks and polled from the test thread. Map results are copied on
         * arrival, so each entry keeps the values it had at that moment.
         */
        final List<Object> calls = new ArrayList<Object>();

        @Override
        public <T> void onPostExecute(T result, int requestCode) {
            calls.add(result instanceof Map ? new HashMap<Object, Object>((Map<?, ?>) result) : result);
        }

        @Override
        public void onPreExecute() {
            calls.add("pre");
        }

        @Override
        public void onProgressUpdate(int uploadprogress) {
        }

        @SuppressWarnings("unchecked")
        Map<Object, Object> awaitResult(final int count) throws Exception {
            await(() -> calls.size() > count);
            return (Map<Object, Object>) calls.get(count);
        }
    }

    @Test
    public void httpGetAndPostHandTheBodyAndEveryAnswerIsLogged() throws Exception {
        String list = server() + "/?c=api&_table=list&_interface=list";
        Recorder recorder = new Recorder();
        Map<String, String> params = new HashMap<String, String>();
        params.put("category_id", "2");
        new HttpAsyncTask(recorder).execute(list, "GET", params);
        // A 200 answer gives Status true and StatusCode 200, with the raw body as Result.
        Map<Object, Object> get = recorder.awaitResult(1);
        assertEquals("pre", recorder.calls.get(0));
        assertEquals(true, get.get("Status"));
        assertEquals(200, get.get("StatusCode"));
        assertTrue(((String) get.get("Result")).contains("人文社科 2015 第2期"));

        RequestParams form = new RequestParams();
        form.addBodyParameter("category_id", "1");
        // Passing RequestParams instead of a method and a map is the POST case. Status stays true
        // even though the body carries err_code 1, so Status follows the HTTP answer, not the
        // body's code.
        new HttpAsyncTask(recorder).execute(list, form);
        Map<Object, Object> post = recorder.awaitResult(3);
        assertEquals(true, post.get("Status"));
        assertTrue(((String) post.get("Result")).contains("\"err_code\":1"));

        // Every answer is written to the log on external storage as a status-->body line. The GET
        // answer opens the file, and the POST answer follows on a later line.
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                FileUtils.LOG_FILE).toPath()), "UTF-8");
        assertTrue(log.startsWith("200-->{\"err_code\":0"));
        assertTrue(log.contains("\n200-->{\"err_code\":1"));
    }

    @Test
    public void aMissingPathOrAClosedPortGivesStatusFalse() throws Exception {
        Recorder recorder = new Recorder();
        // A 404 gives Status false and keeps the code. The refused connection below gives Status
        // false with StatusCode 0.
        new HttpAsyncTask(recorder).execute(server() + "/nothing", "GET", null);
        Map<Object, Object> missing = recorder.awaitResult(1);
        assertEquals(false, missing.get("Status"));
        assertEquals(404, missing.get("StatusCode"));

        // Closing the socket just bound leaves a port with nothing listening.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        new HttpAsyncTask(recorder).execute("http://127.0.0.1:" + closedPort + "/", "POST", null);
        Map<Object, Object> closed = recorder.awaitResult(3);
        assertEquals(false, closed.get("Status"));
        assertEquals(0, closed.get("StatusCode"));
    }

    @Test
    public void toMD5URLHashesTheUpperCasedQueryWithPlusSigns() throws Exception {
        // The expected value is computed independently: the MD5 of "A=1+B=2", which is the query
        // upper-cased with & turned into +, zero-padded to 32 hex digits. toMD5URL must return it
        // prefixed by "&key=".
        String expected = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest("A=1+B=2".getBytes("UTF-8"))));
        HttpAsyncTask task = new HttpAsyncTask(new Recorder());
        assertEquals("&key=" + expected, task.toMD5URL("http://x/?a=1&b=2"));
    }

    @Test
    public void twoTokenRequestsInARowEachGetAToken() throws Exception {
        Recorder recorder = new Recorder();
        // Request code 7 is passed to the task; the body lands in the result map under the key
        // true.
        new NetAsyncTask(RuntimeEnvironment.getApplication(), recorder, 7).execute();
        Map<Object, Object> first = recorder.awaitResult(1);
        new NetAsyncTask(RuntimeEnvironment.getApplication(), recorder, 7).execute();
        Map<Object, Object> second = recorder.awaitResult(3);
        assertTrue(((String) first.get(true)).contains("access_token"));
        assertTrue(((String) second.get(true)).contains("access_token"));
        // Each of the two requests must get its own token, so the two result maps must differ.
        assertNotEquals(first, second);
    }

    /**
     * A task whose background step returns the given result, or throws the given exception.
     */
    private static class Task extends ShowExceptionNetTask {
        /**
         * The thread that ran the background step, then the hooks that ran, in order.
         */
        final List<String> calls = new ArrayList<String>();
        final boolean result;
        final Exception failure;

        Task(boolean result, Exception failure) {
            super(RuntimeEnvironment.getApplication());
            this.result = result;
            this.failure = failure;
        }

        @Override
        protected boolean doInBackground() throws Exception {
            // Records whether doInBackground ran off the main looper's thread.
            calls.add(Thread.currentThread() == android.os.Looper.getMainLooper().getThread()
                    ? "main" : "background");
            if (failure != null) {
                throw failure;
            }
            return result;
        }

        @Override
        protected void onSuccess() {
            calls.add("success");
        }

        @Override
        protected void onFailed() {
            calls.add("failed");
            // Calling super keeps the base class's failure handling, whose toast the test reads.
            super.onFailed();
        }

        @Override
        protected void onFinished() {
            calls.add("finished");
        }

        /**
         * Three entries are expected per run: the thread, then finished, then success or failed.
         */
        List<String> run() throws Exception {
            execute();
            await(() -> calls.size() == 3);
            return calls;
        }
    }

    @Test
    public void aTaskFinishesThenSucceedsOrFailsAndShowsWhy() throws Exception {
        // onFinished always comes before onSuccess or onFailed.
        assertEquals("[background, finished, success]", new Task(true, null).run().toString());
        // A thrown exception's message becomes the toast. A false result with no exception shows a
        // fixed generic message instead.
        assertEquals("[background, finished, failed]",
                new Task(true, new IllegalStateException("网络错误")).run().toString());
        assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
        new Task(false, null).run();
        assertEquals("系统异常", ShadowToast.getTextOfLatestToast());
    }
}
