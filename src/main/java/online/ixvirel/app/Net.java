package online.ixvirel.app;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** Network helpers shared by the TV scan. */
final class Net {

    private Net() {}

    /// Client for the /24 sweep: most hosts never answer, so connect fails fast.
    static final OkHttpClient PROBE = new OkHttpClient.Builder()
            .connectTimeout(1500, TimeUnit.MILLISECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    /// IPv4 address of the Wi-Fi interface (wlan*), or null when there is none.
    static String localIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || !ni.getName().startsWith("wlan")) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address) return addr.getHostAddress();
                }
            }
        } catch (Exception ignored) {
            // no interfaces readable: treated as no Wi-Fi
        }
        return null;
    }
}
