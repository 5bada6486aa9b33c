/*
 * Tests NetworkCallGet, which fetches a URL on a worker thread and delivers the result on the main
 * looper: the body for a successful response, FAILURE for an error status or a refused connection.
 * It also checks that the client closes the socket after an error response. idleUntil is shared
 * with FloatingWindowTest.
 */
package com.quatatra.mvd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkCallGetTest {
    static final String FAILURE = "{\"status\":\"false\",\"data\":\"Check your internet connection please.\"}";

    /** NetworkCallGet answers from a worker thread through the main looper: idles it until done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds; it then returns without failing, so
        // callers assert afterwards.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String get(String url) throws InterruptedException {
        // A one-element array lets the lambda store the result, since lambdas cannot assign
        // locals.
        String[] result = new String[1];
        new NetworkCallGet(RuntimeEnvironment.getApplication(), r -> result[0] = r).execute(url);
        idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void bodyOnSuccessFailureJsonOnErrorStatusOrRefusedConnection() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("page"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error page"));
        // The URL is kept so the third call, after shutdown, hits the same now-closed port.
        String url = server.url("/").toString();
        assertEquals("page", get(url));
        assertEquals(FAILURE, get(url));
        server.shutdown();
        assertEquals(FAILURE, get(url));
    }

    @Test
    public void errorStatusReleasesItsConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // Bounds accept so a client that never connects fails the test instead of hanging it.
            server.setSoTimeout(10000);
            new NetworkCallGet(RuntimeEnvironment.getApplication(), r -> { })
                    .execute("http://localhost:" + server.getLocalPort() + "/");
            Socket socket = server.accept();
            // Connection: close with a five-byte body gives a complete error response.
            socket.getOutputStream().write(
                    "HTTP/1.1 500 Error\r\nConnection: close\r\nContent-Length: 5\r\n\r\nerror".getBytes("UTF-8"));
            socket.setSoTimeout(10000);
            InputStream request = socket.getInputStream();
            // Reads the request to its end: a read timeout here means the client kept the socket.
            while (request.read() != -1) { }
        }
    }
}
