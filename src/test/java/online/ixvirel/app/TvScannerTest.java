package online.ixvirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TvScanner.probe's rules, against a stand-in TV at 10.77.0.20:8001 on the stand-in Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class TvScannerTest {

    @Test
    public void probeReadsTheDeviceAndRejectsWhatIsNoTv() throws Exception {
        try (MockWebServer tv = new MockWebServer()) {
            // Both device.name and a top-level name are present, and device.name wins;
            // TokenAuthSupport arrives as the string "true" but is read back as a boolean.
            tv.enqueue(new MockResponse().setBody("{\"device\":{\"name\":\"Sala\",\"modelName\":\"QN55\","
                    + "\"TokenAuthSupport\":\"true\"},\"name\":\"Outro\"}"));
            // With no device.name, the name falls back to the top-level name field; with
            // TokenAuthSupport absent, tokenAuth is false.
            tv.enqueue(new MockResponse().setBody("{\"device\":{\"modelName\":\"UN40\"},\"name\":\"Quarto\"}"));
            tv.enqueue(new MockResponse().setResponseCode(404));
            tv.enqueue(new MockResponse().setBody("{\"name\":\"Roteador\"}"));
            tv.start(InetAddress.getByName("10.77.0.20"), 8001);

            JSONObject first = TvScanner.probe("10.77.0.20");
            assertEquals("/api/v2/", tv.takeRequest().getPath());
            assertEquals("10.77.0.20", first.getString("ip"));
            assertEquals("Sala", first.getString("name"));
            assertEquals("QN55", first.getString("model"));
            assertTrue(first.getBoolean("tokenAuth"));

            JSONObject second = TvScanner.probe("10.77.0.20");
            assertEquals("Quarto", second.getString("name"));
            assertEquals(false, second.getBoolean("tokenAuth"));

            // A 404 and a body without a device object both yield null, which keeps such hosts out
            // of the scan results.
            assertNull(TvScanner.probe("10.77.0.20"));
            assertNull(TvScanner.probe("10.77.0.20"));
        }
    }
}
