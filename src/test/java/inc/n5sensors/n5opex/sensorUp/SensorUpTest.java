/*
 * Plain JUnit tests of SensorUp. The first round-trips the sample DataPayload through its 17-byte
 * encoding and checks that a short buffer is rejected. The second builds both JSON message forms
 * from a payload given a MAC and coordinates, and checks that they differ only in the name of the
 * resistance property. The third runs the JDK's HttpServer on a loopback port and checks that
 * postDataPayload sends the SensorThings message with a Basic Authorization header, returns the
 * reply body on success and throws IOException on a 401.
 */
package inc.n5sensors.n5opex.sensorUp;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class SensorUpTest {

    @Test
    public void payloadRoundTripsItsSeventeenBigEndianBytes() {
        SensorUp.DataPayload sample = SensorUp.getSampleDataPayload();
        byte[] bytes = sample.toBytes();
        assertEquals(17, bytes.length);
        // ByteBuffer reads big-endian by default, so this checks both byte order and that the
        // resistance float sits in bytes 1 to 4, after a leading byte.
        assertEquals(615.2f, ByteBuffer.wrap(bytes, 1, 4).getFloat(), 0f);
        SensorUp.DataPayload back = SensorUp.DataPayload.fromBytes(bytes);
        assertEquals(5, back.sensorNumber);
        assertEquals(22.9f, back.temperature, 0f);
        assertEquals(82.1f, back.humidity, 0f);
        assertEquals(12, back.pm10);
        assertEquals(8, back.pm25);
        try {
            // Dropping the final byte must make decoding fail with BufferUnderflowException
            // instead of returning a partial payload.
            SensorUp.DataPayload.fromBytes(Arrays.copyOf(bytes, 16));
            fail("16 bytes");
        } catch (BufferUnderflowException expected) {
        }
    }

    @Test
    public void messagesCarryThingCoordinatesAndObservations() throws Exception {
        SensorUp.DataPayload payload = SensorUp.getSampleDataPayload();
        payload.macAddr = "AA:BB";
        payload.lon = -114.07;
        payload.lat = 51.05;
        JSONObject message = payload.toStatelessSensorThingsMessage();
        JSONObject common = message.getJSONObject("common");
        // The Thing name is "N5 " followed by the payload's MAC address.
        assertEquals("N5 AA:BB", common.getJSONObject("Datastream").getString("Thing"));
        JSONArray coordinates = common.getJSONObject("FeatureOfInterest").getJSONObject("feature").getJSONArray("coordinates");
        // Coordinates are ordered longitude then latitude, as in GeoJSON.
        assertEquals(-114.07, coordinates.getDouble(0), 0);
        assertEquals(51.05, coordinates.getDouble(1), 0);
        JSONArray observations = message.getJSONArray("Observations");
        assertEquals(5, observations.length());
        // Index 2 of the five observations is pm10, whose result carries the sample's value of 12.
        assertEquals("pm10", observations.getJSONObject(2).getJSONObject("Datastream").getString("ObservedProperty"));
        assertEquals(12, observations.getJSONObject(2).getInt("result"));

        JSONObject comp = payload.toStatelessCompMessage();
        assertEquals("resistence", comp.getJSONArray("Observations").getJSONObject(4).getJSONObject("Datastream").getString("ObservedProperty"));
        // Once comp's resistance property is renamed to match, the two serialized messages must be
        // identical, which proves that name is the only difference between the forms.
        comp.getJSONArray("Observations").getJSONObject(4).getJSONObject("Datastream").put("ObservedProperty", "n5-raw-resistance");
        assertEquals(message.toString(), comp.toString());
    }

    @Test
    public void postSendsMessageWithBasicAuthAndReturnsReply() throws Exception {
        // A final array lets the handler lambda hand the header and body back, since lambdas
        // capture only effectively final variables.
        final String[] received = new String[2];
        // Port 0 lets the OS choose a free port, which is read back from getAddress to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok/", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("Authorization");
            received[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = "{\"created\":5}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/refused/", exchange -> {
            // A response length of -1 sends the 401 with no body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            SensorUp.DataPayload payload = SensorUp.getSampleDataPayload();
            assertEquals("{\"created\":5}", SensorUp.postDataPayload(base + "/ok/", payload));
            // The header must equal "Basic " plus the Base64 encoding of the user:password pair
            // fixed in SensorUp.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("main:YOUR_PASSWORD_HERE".getBytes()), received[0]);
            assertEquals(payload.toStatelessSensorThingsMessage().toString(), received[1]);
            try {
                // A 401 reply must surface as an IOException rather than as a returned body.
                SensorUp.postDataPayload(base + "/refused/", payload);
                fail("401");
            } catch (IOException expected) {
            }
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            server.stop(0);
        }
    }
}
