/*
 * Starts a loopback HTTP server whose handler echoes the raw path and the X-Album header, then
 * checks that HttpClient.get encodes a URL with a space, follows a 302 whose Location holds a
 * space and ü, and carries the header to the second request. URLEncoder is checked on its own:
 * escapes already present are kept, and text without a scheme is refused.
 */
package com.obvimex.snaptales.satlujrest.http;

import static org.junit.Assert.assertEquals;

import com.obvimex.snaptales.SnapTalesTestCase;
import com.obvimex.snaptales.utils.IOUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

import retrofit.client.Header;
import retrofit.client.Response;

public class HttpClientTest extends SnapTalesTestCase {

    @Test
    public void aRawUrlIsEncodedAndARawRedirectIsFollowed() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from server.getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            byte[] body = (path + " " + exchange.getRequestHeaders().getFirst("X-Album")).getBytes(StandardCharsets.UTF_8);
            if (path.startsWith("/old")) {
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/new place/\u00fc");
                // A length of -1 sends the redirect with no body.
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();

            Response response = HttpClient.get(base + "/old album", new Header("X-Album", "holiday"));

            assertEquals(200, response.getStatus());
            // The space becomes %20 and ü becomes its UTF-8 bytes C3 BC; holiday shows the header
            // survived the redirect.
            assertEquals("/new%20place/%C3%BC holiday", IOUtils.convertInputStreamToString(response.getBody().in()));
        } finally {
            HttpClient.close();
            server.stop(0);
        }
    }

    @Test
    public void encodingKeepsEscapesAndRefusesWhatIsNoUrl() throws Exception {
        // The existing %2F stays single-escaped, while spaces in both path and query become %20.
        assertEquals("http://host/a%20b/%C3%BC?q=x%20y&r=%2F",
                URLEncoder.toURI("http://host/a b/\u00fc?q=x y&r=%2F").toString());
        try {
            URLEncoder.encodeURL("album name");
            throw new AssertionError("no scheme");
        } catch (MalformedURLException expected) {
            // a name alone is no URL
        }
    }
}
