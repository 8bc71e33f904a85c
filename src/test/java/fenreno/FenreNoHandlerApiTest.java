/*
 * Runs the request client against a mock HTTP server. It checks one resend with a renewed token
 * after a 401, a switch to a refreshed endpoint after a connection failure on GET but not on POST,
 * and parsing of a server-sent event stream. The client is built from suppliers and callbacks, and
 * one-element arrays let the lambdas change what the suppliers return between calls.
 */
package fenreno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import api.ApiEndpoint;
import api.RequestHandle;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FenreNoHandlerApiTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    @Test
    public void a401IsRetriedOnceWithTheRenewedToken() throws Exception {
        String[] token = {"stale"};
        FenreNoHandler client = new FenreNoHandler(() -> server.url("/").toString(), () -> token[0], null, null, null, null);
        // The handler renews the token. The first request below carries the stale token and the
        // resend carries the fresh one.
        client.permissionsOrUnauthorizedHandler = (kotlin.jvm.functions.Function0<Unit>) () -> {
            token[0] = "fresh";
            return Unit.INSTANCE;
        };
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"code\":401}"));
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"coins\":5}}"));
        JSONObject reply = client.sendRequest("GET", "/wallet", null, null, true, false, null, null, null);
        // The mock body has no _httpStatus, so the client adds it. It is 200 because the resent
        // request succeeded.
        assertEquals(200, reply.getInt("_httpStatus"));
        assertEquals("Bearer stale", server.takeRequest().getHeader("Authorization"));
        assertEquals("Bearer fresh", server.takeRequest().getHeader("Authorization"));
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"code\":401}"));
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"code\":401}"));
        // With two 401s in a row, the client returns the second 401 reply after its one resend,
        // instead of throwing or resending again. The server has therefore seen 2 + 2 = 4
        // requests.
        assertEquals(401, client.sendRequest("GET", "/wallet", null, null, true, false, null, null, null).getInt("_httpStatus"));
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void anUnreachableEndpointIsLeftForTheRefreshedOneOnGetOnly() throws Exception {
        int deadPort;
        // Binding port 0 takes a free port and closing the socket releases it, so a connection
        // there is refused with ConnectException.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        ApiEndpoint[] endpoint = {new ApiEndpoint(1, 0, "http://localhost:" + deadPort)};
        List<String> reports = new ArrayList<>();
        // The refresher swaps in revision 2 at the mock server and returns true. The reporter logs
        // each attempt as its revision plus the error class, or ok.
        FenreNoHandler client = new FenreNoHandler(() -> "", () -> null, null, () -> endpoint[0], (failed, timeoutMs) -> {
            endpoint[0] = new ApiEndpoint(2, 0, server.url("/").toString());
            return true;
        }, (kotlin.jvm.functions.Function3<ApiEndpoint, IOException, Long, Unit>) (at, error, ms) -> {
            reports.add(at.revision + ":" + (error == null ? "ok" : error.getClass().getSimpleName()));
            return Unit.INSTANCE;
        });
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        assertEquals(0, client.sendRequest("GET", "/feed", null, null, false, false, null, null, null).getInt("code"));
        assertEquals("/feed", server.takeRequest().getPath());
        // The GET failed at revision 1 and was resent, with the same path, at revision 2.
        assertEquals(List.of("1:ConnectException", "2:ok"), reports);
        endpoint[0] = new ApiEndpoint(1, 0, "http://localhost:" + deadPort);
        try {
            // A POST to the same dead endpoint passes the ConnectException to the caller, and the
            // server's count stays at the GET's 1.
            client.sendRequest("POST", "/gift", null, new JSONObject(), false, false, null, null, null);
            throw new AssertionError("a POST must not be repeated");
        } catch (Exception expected) {
            assertTrue(expected instanceof ConnectException);
            assertEquals(1, server.getRequestCount());
        }
    }

    @Test
    public void theChatStreamIsParsedIntoEvents() throws Exception {
        // The comment line is skipped and the first block has type message. The second block has
        // no event field, so it defaults to message and joins its two data lines with a newline.
        // The id-only block has no data and yields no event.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/event-stream")
                .setBody(": keep-alive\nevent: message\ndata: {\"id\":1}\n\ndata: two\ndata: lines\n\nid: 3\n\n"));
        FenreNoHandler client = new FenreNoHandler(() -> server.url("/").toString(), () -> null, null, null, null, null);
        List<String> events = new ArrayList<>();
        client.streamChat("t0", "m9", new RequestHandle(), null, (type, data) -> events.add(type + "=" + data));
        // connected={} is not in the body, so it comes from the client on opening the stream.
        assertEquals(List.of("connected={}", "message={\"id\":1}", "message=two\nlines"), events);
        assertEquals("/message/api/v1/chat/events?after_message=m9", server.takeRequest().getPath());
        RequestHandle cancelled = new RequestHandle();
        cancelled.cancel();
        try {
            // A handle cancelled beforehand makes streamChat throw IOException before any request
            // is sent.
            client.streamChat("t0", null, cancelled, null, (type, data) -> events.add(type));
            throw new AssertionError("a cancelled handle must not stream");
        } catch (IOException expected) {
            assertTrue(cancelled.isCancelled());
            assertEquals(1, server.getRequestCount());
        }
    }
}
