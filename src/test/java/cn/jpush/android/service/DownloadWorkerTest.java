/*
 * Exercises DownloadWorker, whose constructor finishes its whole run before returning, against a
 * local server that returns a ten-byte body. The tests check the callback events, the retry counts
 * and DownloadService's pending queue. Events record onDownloaded as "done" and onFinish as
 * "finish" followed by its code, and progress is ignored. stopServer puts back the static running
 * flag and empties pendingTasks, because both outlive a single test.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.data.RichPushTask;
import cn.jpush.android.util.StoragePathHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private final List<String> events = new ArrayList<>();

    /**
     * The tests expect "finish 2" when a task ends after its attempts and "finish 1" when a
     * stopped worker cancels.
     */
    private final DownloadCallback2 callback = new DownloadCallback2() {
        @Override
        public void onProgress(long downloaded, long total) {
        }

        @Override
        public void onDownloaded(String filePath, boolean existed) {
            events.add("done");
        }

        @Override
        public void onFinish(int code) {
            events.add("finish " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", ex -> {
            byte[] body = "0123456789".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        DownloadWorker.running = true;
        DownloadService.pendingTasks.clear();
    }

    /**
     * Every task gets the id and messageId "m1" and points at the /file context. retries sets
     * retryTimes, which the worker counts down.
     */
    private RichPushTask task(int retries) {
        RichPushTask task = new RichPushTask();
        task.id = "m1";
        task.messageId = "m1";
        task.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
        task.retryTimes = retries;
        return task;
    }

    @Test
    public void failedAttemptsAreRetriedUntilTheTriesRunOut() {
        RichPushTask task = task(2);
        // The task is queued first, so the test can check that the worker takes it out of
        // pendingTasks once it ends.
        DownloadService.pendingTasks.offer(task);
        new DownloadWorker(app, task, new Bundle(), callback, 3000);
        // With two retries, the expectations are retryTimes 0 and a single "finish 2", with no
        // "done" event.
        assertEquals(0, task.retryTimes);
        assertEquals(List.of("finish 2"), events);
        assertFalse(DownloadService.pendingTasks.contains(task));
    }

    /**
     * Writes a five-byte file, half of the ten-byte body, at the place kept for that task id.
     */
    private File keptFile(RichPushTask task) throws Exception {
        File kept = new File(StoragePathHelper.getAppSubDir(app, task.id), task.id);
        try (FileOutputStream out = new FileOutputStream(kept)) {
            out.write("01234".getBytes());
        }
        return kept;
    }

    @Test
    public void aMalformedUrlEndsTheTaskOnEveryPath() throws Exception {
        // Covers three paths: no earlier state (0), a kept partial file (1), and a stored length
        // for the URL in the lengths bundle (2). With the "htp" scheme, each path must end with
        // exactly one "finish 2".
        for (int path = 0; path < 3; path++) {
            events.clear();
            RichPushTask task = task(2);
            task.id = "bad" + path;
            task.url = "htp://127.0.0.1/file";
            Bundle lengths = new Bundle();
            if (path == 1) {
                keptFile(task);
            } else if (path == 2) {
                lengths.putLong(task.url, 10L);
            }
            new DownloadWorker(app, task, lengths, callback, 3000);
            assertEquals(List.of("finish 2"), events);
        }
    }

    @Test
    public void aKeptFileAndAResponseWithoutLengthEndTheTask() throws Exception {
        // A raw socket server sends a hand-written reply with no Content-Length header and ends
        // the body by closing the connection.
        ServerSocket plain = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread serving = new Thread(() -> {
            while (!plain.isClosed()) {
                try (Socket s = plain.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    String line;
                    // Reads the request headers up to the blank line before answering.
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                    }
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n0123456789".getBytes());
                    out.flush();
                } catch (Exception e) {
                }
            }
        });
        // The thread is a daemon so its accept loop cannot keep the JVM alive. Closing plain in
        // the finally block makes accept throw, which lets the loop end.
        serving.setDaemon(true);
        serving.start();
        RichPushTask task = task(2);
        task.id = "kept";
        task.url = "http://127.0.0.1:" + plain.getLocalPort() + "/file";
        keptFile(task);
        try {
            new DownloadWorker(app, task, new Bundle(), callback, 3000);
        } finally {
            plain.close();
        }
        assertEquals(List.of("finish 2"), events);
    }

    @Test
    public void aStoppedWorkerCancelsBeforeDownloading() {
        // running is static, and stopServer sets it back to true.
        DownloadWorker.running = false;
        RichPushTask task = task(2);
        new DownloadWorker(app, task, new Bundle(), callback, 3000);
        // A stopped worker reports "finish 1" and leaves retryTimes at 2.
        assertEquals(List.of("finish 1"), events);
        assertEquals(2, task.retryTimes);
    }

    @Test
    public void onlyReadyTasksAreDispatchedToTheService() {
        RichPushTask ready = task(1);
        RichPushTask waiting = task(1);
        waiting.readyToDispatch = false;
        // Only the ready task is expected to leave the queue and be sent to DownloadService as a
        // serializable extra. The waiting task stays, leaving one entry.
        DownloadService.pendingTasks.offer(ready);
        DownloadService.pendingTasks.offer(waiting);
        DownloadService.dispatchPending(app);
        // getNextStartedService returns the earliest start-service intent that Robolectric
        // recorded and has not yet handed out.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(ready.url, ((RichPushTask) started.getSerializableExtra(DownloadService.strings[1])).url);
        assertTrue(DownloadService.pendingTasks.contains(waiting));
        assertEquals(1, DownloadService.pendingTasks.size());
    }
}
