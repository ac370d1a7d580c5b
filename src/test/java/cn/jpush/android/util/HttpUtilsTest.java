/*
 * Starts a local server that answers every request with HTTP 500 and counts connections, then
 * calls HttpUtils.httpGetBytes on another thread and checks that it gives null after exactly two
 * requests within four seconds.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Test
    public void httpGetBytesTriesAsOftenAndAsSoonAsAsked() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // Port 0 picks a free loopback port.
        ServerSocket plain = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread serving = new Thread(() -> {
            while (!plain.isClosed()) {
                try (Socket s = plain.accept()) {
                    tries.incrementAndGet();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    String line;
                    // Reads the request headers up to the blank line before answering.
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                    }
                    // Connection: close with an empty body makes each attempt a new connection, so
                    // tries counts attempts.
                    s.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                } catch (Exception e) {
                }
            }
        });
        serving.setDaemon(true);
        serving.start();
        // Starts non-null, so assertNull shows the call itself returned null.
        byte[][] result = {new byte[0]};
        Thread getting = new Thread(() -> result[0] = HttpUtils.httpGetBytes(
                "http://127.0.0.1:" + plain.getLocalPort() + "/file", 1, 200, 1024));
        getting.setDaemon(true);
        getting.start();
        getting.join(4000);
        // Closing makes accept throw and ends the serving loop.
        plain.close();
        assertFalse(getting.isAlive());
        assertNull(result[0]);
        assertEquals(2, tries.get());
    }
}
