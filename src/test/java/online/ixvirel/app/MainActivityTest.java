/*
 * Drives MainActivity through Robolectric, with MockWebServer instances bound to the fixed
 * addresses and ports the code under test reaches. The scan test checks that only the host
 * answering with a device JSON is listed, while the 404 host is still probed once. The update test
 * walks through the permission prompt, a failed download, a successful download and two installer
 * broadcasts. Background work is awaited by polling the view text while idling the main looper, so
 * that posted UI updates run.
 */
package online.ixvirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app as it starts: MainActivity's buttons, on the stand-in Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void scanListsTheTvAndNotTheOtherHost() throws Exception {
        try (MockWebServer tv = new MockWebServer(); MockWebServer other = new MockWebServer()) {
            tv.enqueue(new MockResponse().setBody(
                    "{\"device\":{\"name\":\"Sala\",\"modelName\":\"QN55Q60\",\"type\":\"Samsung SmartTV\"}}"));
            other.enqueue(new MockResponse().setResponseCode(404));
            // Both hosts sit on port 8001 of neighbouring addresses; the 404 host must be asked
            // exactly once and still stay out of the list.
            tv.start(InetAddress.getByName("10.77.0.20"), 8001);
            other.start(InetAddress.getByName("10.77.0.21"), 8001);

            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView tvs = a.findViewById(R.id.tvs);
            a.findViewById(R.id.scan).performClick();
            // The scanning text is set synchronously on click, before the background thread has
            // done anything.
            assertEquals("Procurando TVs…", tvs.getText().toString());
            // Allows up to 60 seconds because the scan probes many addresses, each with its own
            // connect timeout.
            await(tvs, t -> !t.equals("Procurando TVs…"), 60);

            assertEquals("Sala · QN55Q60 · 10.77.0.20", tvs.getText().toString());
            assertEquals(1, other.getRequestCount());
        }
    }

    @Test
    public void updateAsksPermissionDownloadsAndReportsTheInstaller() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = a.findViewById(R.id.status);

        a.findViewById(R.id.update).performClick();
        // Without install permission, a click only reports the prompt and opens the
        // unknown-sources settings screen.
        assertTrue(status.getText().toString().startsWith("Permita instalar"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(a).getNextStartedActivity().getAction());

        // With permission granted, the next clicks reach the download: the first queued response
        // is a 500 to produce the failure text, and the second is a body for the install path.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(500));
            server.enqueue(new MockResponse().setBody("PK fake apk bytes"));
            server.start(InetAddress.getByName("127.0.0.1"), 8080);

            a.findViewById(R.id.update).performClick();
            await(status, t -> t.equals("Não consegui atualizar: servidor respondeu 500"), 20);
            // Consumes the failed request, so the later takeRequest returns the successful GET.
            server.takeRequest();

            a.findViewById(R.id.update).performClick();
            // The successful download leaves this text until an installer broadcast moves the
            // status on below.
            await(status, t -> t.equals("Instalação cancelada."), 20);
            RecordedRequest get = server.takeRequest();
            // The download path carries a t query parameter after the file name.
            assertTrue(get.getPath(), get.getPath().startsWith("/ixvirel.apk?t="));
        }

        install(a, PackageInstaller.STATUS_PENDING_USER_ACTION);
        assertEquals("Confirme a instalação na tela do Android.", status.getText().toString());
        install(a, PackageInstaller.STATUS_SUCCESS);
        assertEquals("Atualizado.", status.getText().toString());
    }

    /** What the system installer sends when the session's status changes. */
    private static void install(MainActivity a, int status) {
        // Sends the INSTALL_DONE action with the status extra to the app's own package; idling the
        // main looper then delivers it to the receiver before the status is read.
        a.sendBroadcast(new Intent("online.ixvirel.app.INSTALL_DONE").setPackage(a.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(TextView view, Predicate<String> done, int seconds) throws InterruptedException {
        // Polls every 100 ms, up to seconds*10 times, so 20 seconds gives 200 checks; on timeout
        // it returns silently and the next assertion fails instead.
        for (int i = 0; i < seconds * 10 && !done.test(view.getText().toString()); i++) {
            Thread.sleep(100);
            // Runs the runOnUiThread posts queued by background threads, which the paused main
            // looper would not run on its own.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
