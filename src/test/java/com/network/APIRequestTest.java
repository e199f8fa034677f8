/*
 * Tests APIRequest, TypedAPIRequestListener and UploadPhotoManager against a local HttpServer on a
 * free port. The handler records each request as one space-separated line in `seen` (method, raw
 * query, X-TOKEN header, body) and answers with an x-token header numbered by request count, so
 * tests check both what the client sends and that it keeps the returned token. run() starts a
 * request and pumps the main looper until a listener callback fires; the stalled latch holds one
 * handler open until tearDown.
 */
package com.network;

import android.graphics.Bitmap;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class APIRequestTest {

    private HttpServer server;
    /**
     * Written on server threads under its own lock, and read by the test only after the request's
     * callback has come back.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Counted down in tearDown so a handler blocked on it can return.
     */
    private final CountDownLatch stalled = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so parallel or repeated runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // A GET has no body, so its recorded line ends with a trailing space, which later
            // asserts rely on.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            synchronized (seen) {
                seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                        + exchange.getRequestHeaders().getFirst("X-TOKEN") + " " + body);
            }
            // The first request gets token-1, the second token-2, and so on.
            exchange.getResponseHeaders().add("x-token", "token-" + seen.size());
            byte[] answer = "{\"meta\":{},\"data\":{\"profile\":{\"_id\":\"p1\"}}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        // The base URL ends in a slash, so request paths are given without a leading one.
        APIManager.getInstance().init(RuntimeEnvironment.getApplication(), "http://localhost:" + server.getAddress().getPort() + "/");
        // Every test's first request therefore carries X-TOKEN "first".
        APIManager.getInstance().saveToken("first");
    }

    @After
    public void tearDown() {
        stalled.countDown();
        server.stop(0);
    }

    private String run(APIRequest request) throws InterruptedException {
        // 500 rounds of about 10 ms give a request roughly five seconds.
        return run(request, 500);
    }

    private String run(APIRequest request, int rounds) throws InterruptedException {
        // A one-element array lets the anonymous listener hand its result back.
        final String[] result = new String[1];
        request.run(RuntimeEnvironment.getApplication(), new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
                result[0] = response;
            }

            @Override
            public void onFailed(VolleyError error) {
                result[0] = "failed";
            }
        });
        // Idling the main looper runs callbacks posted there, while the sleep gives the network
        // and server threads time between rounds.
        for (int i = 0; i < rounds && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Still null means neither callback came within the rounds.
        assertNotNull(result[0]);
        return result[0];
    }

    @Test
    public void getSendsArraysAsIndexedKeysAndNoBody() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("with", new String[]{"images", "distance"});
        params.put("scope", "discover");
        run(new APIRequest(Request.Method.GET, "api/v1/profiles", params, true));
        // Field 1 of the recorded line is the raw query; encoding keeps spaces out of it, so the
        // split holds.
        String query = seen.get(0).split(" ")[1];
        // Sorting makes the check independent of HashMap order; an array value becomes one key per
        // element, with[0] and with[1].
        assertEquals(Arrays.asList("scope=discover", "with[0]=images", "with[1]=distance"),
                sorted(query.split("&")));
        // The line ends with the token "first" and an empty body.
        assertTrue(seen.get(0).startsWith("GET ") && seen.get(0).endsWith(" first "));
    }

    @Test
    public void postSendsJsonBodyAndTokenRoundTrips() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("email", "a@b.com");
        String answer = run(new APIRequest(Request.Method.POST, "api/v1/auth/check", params, true));
        assertTrue(answer.contains("\"headers\""));
        // A POST has no query (getRawQuery gives null) and its params go out as a JSON body.
        assertEquals("POST null first {\"email\":\"a@b.com\"}", seen.get(0));
        // The x-token of the answer is stored, so the next request must send token-1.
        assertEquals("token-1", APIManager.getInstance().getToken());

        run(new APIRequest(Request.Method.DELETE, "api/v1/me", true, false));
        assertEquals("DELETE null token-1 ", seen.get(1));
    }

    @Test
    public void unparsableAnswerGoesToOnFailed() {
        final VolleyError[] failed = new VolleyError[1];
        // Calling the String onSuccess directly with HTML checks that an answer which cannot be
        // parsed into the TypeToken's type reaches onFailed rather than the typed onSuccess.
        new TypedAPIRequestListener<BaseResponse<Object>>(new TypeToken<BaseResponse<Object>>() {
        }) {
            @Override
            public void onSuccess(BaseResponse<Object> response) {
            }

            @Override
            public void onFailed(VolleyError error) {
                failed[0] = error;
            }
        }.onSuccess("<html>not json</html>");
        assertNotNull(failed[0]);
    }

    @Test
    public void getEncodesTheValues() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("q", "rock & roll = #1");
        params.put("tags", Arrays.asList("a b", "c"));
        run(new APIRequest(Request.Method.GET, "api/v1/profiles", params, true));
        String query = seen.get(0).split(" ")[1];
        // Spaces become %20, not +, and &, = and # are escaped; a List value is joined with commas
        // under one key, unlike an array.
        assertEquals(Arrays.asList("q=rock%20%26%20roll%20%3D%20%231", "tags=a%20b,c"), sorted(query.split("&")));
    }

    @Test
    public void aServerThatNeverAnswersFailsTheRequest() throws Exception {
        // The more specific /stall context wins over "/", and its handler never answers until the
        // latch is released.
        server.createContext("/stall", exchange -> {
            try {
                stalled.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        // 1500 rounds (about 15 s) leave room for the request to give up and report through
        // onFailed.
        assertEquals("failed", run(new APIRequest(Request.Method.GET, "stall", new HashMap<>(), true), 1500));
    }

    @Test
    public void anUploadThatCannotConnectIsReportedAsFailed() throws Exception {
        int closedPort;
        // Binding to a free port and closing it right away leaves a port with nothing listening,
        // so the upload's connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        APIManager.getInstance().init(RuntimeEnvironment.getApplication(), "http://localhost:" + closedPort + "/");
        final String[] failure = new String[1];
        UploadPhotoManager.uploadPhoto(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888),
                "api/v1/me/profile/images", null, new UploadPhotoManager.UploadProgressListener() {
                    @Override
                    public void onUploadStarted() {
                    }

                    @Override
                    public void onUploadFailed(String errorResponse) {
                        failure[0] = errorResponse;
                    }

                    @Override
                    public void onUploadSuccess(String response) {
                    }

                    @Override
                    public void onProgress(int progress) {
                    }
                });
        // Same pumping as run(): the failure callback only arrives once the main looper is idled.
        for (int i = 0; i < 500 && failure[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(failure[0]);
    }

    /**
     * Copies into a new list because Arrays.asList cannot be sorted in place as a fixed view of
     * the array.
     */
    private static List<String> sorted(String[] parts) {
        List<String> list = new ArrayList<>(Arrays.asList(parts));
        java.util.Collections.sort(list);
        return list;
    }
}
