/*
 * Robolectric tests for the app's helpers: a single status notification that MainActivity shows
 * and clears, and UtilsCstatus's in-dash check. The check runs against a small HTTP server on
 * loopback, then against a port with no listener. The last test covers MainActivity's URL encoding
 * and its md5 hex id.
 */
package tether.in_dash.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void notificationIsShownOnceAndCleared() throws Exception {
        MainActivity activity = TestHost.launch();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears first so that the size counts below start from zero, whatever the launch may have
        // posted.
        activity.clearNotification();
        activity.displayNotification("Tethering", "Car 11 connected");
        // The second call reuses notificationId, so the manager still holds one notification, now
        // with the newer text.
        activity.displayNotification("Tethering", "Car 14 connected");
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getNotification(activity.notificationId);
        assertEquals("Tethering", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Car 14 connected", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, shown.getSmallIcon().getResId());
        activity.clearNotification();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void inDashCheckReadsTheMarkerAndTheNameBeforeIt() throws Exception {
        // Port 0 lets the system pick a free port, and the server binds to loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /yes returns the marker line, and the name to read sits on the line just before
            // it; any other path returns lines without a marker.
            byte[] body = (exchange.getRequestURI().getPath().equals("/yes")
                    ? "header\nMy car\nTetheredGPS v1\nafter\n" : "one\ntwo\n").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            UtilsCstatus utils = new UtilsCstatus();
            assertTrue(utils.check_if_device_is_in_dash(base + "/yes", 3000, 3000));
            assertEquals("My car", utils.str_in_dash_name);
            assertFalse(utils.check_if_device_is_in_dash(base + "/no", 3000, 3000));
        } finally {
            server.stop(0);
        }
        int closed;
        // Binds a free port and closes it at once, so nothing listens there; the check must then
        // return false, not throw.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertFalse(new UtilsCstatus().check_if_device_is_in_dash("http://127.0.0.1:" + closed + "/", 3000, 3000));
    }

    @Test
    public void urlEncodingEscapesUnsafeCharactersAndMd5KeepsLeadingZeros() throws Exception {
        MainActivity activity = TestHost.launch();
        // Space must become %20 rather than +, & and ? are escaped, É becomes its two UTF-8 bytes
        // and the hyphen stays.
        assertEquals("a%20b%26c%3Fd%C3%89-e", activity.encode_url("a b&c?d\u00c9-e"));
        // TestHost.id pads to 32 hex digits with %032x, so the app's md5 must keep the leading
        // zeros of a digest too.
        assertEquals(TestHost.id("Car 11"), activity.md5("Car 11"));
    }
}
