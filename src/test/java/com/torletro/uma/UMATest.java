/*
 * End-to-end tests of the UMA analytics client against a local HTTP server. Each request body is
 * JSON carrying the app key and device ID given to UMA.init, and the handler hands bodies to the
 * test through a blocking queue. One test follows a session from onStart through a recorded event
 * and a flush to onStop, and expects three requests in that order. The other sends to a closed
 * port, waits for the failure to be logged, then reopens the same port and expects the kept event
 * to arrive. Each test assigns server, which the @After method stops.
 */
package com.torletro.uma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sydazo.utils.event.UMAShareItemEvent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UMATest {
    /**
     * Holds request bodies in arrival order; the test thread takes them with a timeout.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer server;

    private HttpServer serve(int port) throws IOException {
        // Port 0 picks a free port, and a given port reopens one used before.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A length of -1 sends the answer with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            // Queued once answered, so the test's end does not cut the answer off.
            received.add(body);
        });
        s.start();
        return s;
    }

    private JSONObject nextRequest(String deviceID) throws Exception {
        // Waits up to 10 seconds, then fails if nothing has arrived.
        String body = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", body);
        JSONObject request = new JSONObject(body);
        assertEquals("app-key", request.getString("app_key"));
        assertEquals(deviceID, request.getString("device_id"));
        return request;
    }

    private static void init(int port, String deviceID) {
        UMA.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + port + "/", "app-key", deviceID);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void trackedEventReachesTheServerWithinASession() throws Exception {
        server = serve(0);
        init(server.getAddress().getPort(), "device-1");
        UMA.onStart();
        UMAShareItemEvent share = new UMAShareItemEvent("Facebook", "Birthday");
        // The count 2 and sum 1.5 should come back unchanged in the event.
        UMA.recordEvent(share.getEventName(), share.getParams(), 2, 1.5);
        // The queued event keeps the parameters it was recorded with.
        share.addEventParam("Target", "Mail");
        UMA.flush();
        UMA.onStop();

        assertTrue(nextRequest("device-1").getBoolean("begin_session"));
        JSONObject events = nextRequest("device-1");
        assertEquals(1, events.getJSONArray("events").length());
        JSONObject event = events.getJSONArray("events").getJSONObject(0);
        assertEquals("ICF_Which_post_is_popular_in_our_user_group?", event.getString("key"));
        assertEquals(2, event.getInt("count"));
        assertEquals(1.5, event.getDouble("sum"), 0);
        JSONObject segmentation = event.getJSONObject("segmentation");
        assertEquals(2, segmentation.length());
        assertEquals("Facebook", segmentation.getString("Target"));
        assertEquals("Birthday", segmentation.getString("Template"));
        assertTrue(nextRequest("device-1").getBoolean("end_session"));
    }

    @Test
    public void failedCallIsLoggedAndTheThreadGoesOn() throws Exception {
        assertFalse(UMA.DEBUG_BUILD);
        server = serve(0);
        // Opening and then stopping a server yields a port with nothing listening, so the first
        // flush fails.
        int port = server.getAddress().getPort();
        server.stop(0);
        init(port, "device-2");
        UMA.recordEvent("Opened", null, 1, 0);
        UMA.flush();
        // Polls the log up to 100 times at 100 ms, about 10 seconds, for the thread's failure
        // entry.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("UMAThread").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse("the failed flush was not logged", ShadowLog.getLogsForTag("UMAThread").isEmpty());

        // The server comes up: the same thread sends the events the failed flush kept.
        server = serve(port);
        UMA.flush();
        // No onStart was called, so the first request is the events; null params give no
        // segmentation.
        JSONObject event = nextRequest("device-2").getJSONArray("events").getJSONObject(0);
        assertEquals("Opened", event.getString("key"));
        assertFalse(event.has("segmentation"));
    }
}
