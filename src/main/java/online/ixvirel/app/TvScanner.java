/*
 * Finds Samsung TVs on the phone's Wi-Fi network and returns them as a JSON array of summaries.
 * scan first gathers candidate addresses from an SSDP multicast search, then adds every other host
 * of the phone's /24, and hands each address to probe on a 48-thread pool. probe sends one HTTP
 * GET to port 8001 and turns a reply that has a device object into a flat record; any failure
 * yields null, so only answering TVs are collected. Results go into a synchronized list and are
 * deduplicated by IP.
 */
package online.ixvirel.app;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scans the Wi-Fi subnet for Samsung TVs: SSDP responders plus every host of
 * the local /24 are probed with GET http://ip:8001/api/v2/, which returns
 * device info without any pairing.
 */
final class TvScanner {

    private TvScanner() {}

    /**
     * Throws only when no local IP is known; otherwise returns an array that may be empty. Blocks
     * for the 2.5 s SSDP window plus up to 25 s of probing, so it should run off the UI thread.
     */
    static JSONArray scan(Context ctx) throws Exception {
        String myIp = Net.localIp();
        if (myIp == null) throw new Exception("Sem Wi-Fi: conecte o celular na mesma rede da TV");

        // The LinkedHashSet puts SSDP responders first so they are probed early, and drops the
        // repeat when the sweep adds the same address again.
        Set<String> ips = new LinkedHashSet<>(ssdp(ctx));
        String prefix = myIp.substring(0, myIp.lastIndexOf('.') + 1);
        for (int i = 1; i < 255; i++) {
            String ip = prefix + i;
            if (!ip.equals(myIp)) ips.add(ip);
        }

        // Worker threads add to this list concurrently, hence the synchronized wrapper.
        List<JSONObject> found = Collections.synchronizedList(new ArrayList<>());
        ExecutorService pool = Executors.newFixedThreadPool(48);
        for (String ip : ips) {
            pool.execute(() -> {
                JSONObject tv = probe(ip);
                if (tv != null) found.add(tv);
            });
        }
        pool.shutdown();
        // Waits at most 25 seconds; probes still running after that are not waited for.
        pool.awaitTermination(25, TimeUnit.SECONDS);

        JSONArray out = new JSONArray();
        // Keeps the first record for each ip string, in the order the probes finished.
        Set<String> seen = new LinkedHashSet<>();
        for (JSONObject tv : found) {
            if (seen.add(tv.optString("ip"))) out.put(tv);
        }
        return out;
    }

    /// GET http://ip:8001/api/v2/ — answers unauthenticated with device info.
    static JSONObject probe(String ip) {
        // Returns null for a non-2xx reply, a missing body, non-JSON text, JSON without a device
        // object, or any connection error, so callers treat null as not a TV.
        Request req = new Request.Builder().url("http://" + ip + ":8001/api/v2/").build();
        try (Response r = Net.PROBE.newCall(req).execute()) {
            if (!r.isSuccessful() || r.body() == null) return null;
            JSONObject root = new JSONObject(r.body().string());
            JSONObject dev = root.optJSONObject("device");
            if (dev == null) return null;
            JSONObject tv = new JSONObject();
            tv.put("ip", ip);
            // The name falls back from device.name to the top-level name and finally to a fixed
            // label.
            tv.put("name", dev.optString("name", root.optString("name", "Samsung TV")));
            tv.put("model", dev.optString("modelName"));
            tv.put("os", dev.optString("OS"));
            tv.put("mac", dev.optString("wifiMac"));
            tv.put("power", dev.optString("PowerState"));
            // TokenAuthSupport arrives as a string; only the exact text true becomes boolean true.
            tv.put("tokenAuth", "true".equals(dev.optString("TokenAuthSupport")));
            tv.put("type", dev.optString("type"));
            // The whole reply is kept under raw so callers can read fields not copied above.
            tv.put("raw", root);
            return tv;
        } catch (Exception ignored) {
            return null; // not a Samsung TV / closed
        }
    }

    /// Best-effort SSDP M-SEARCH. Returns responder IPs (may be empty).
    private static List<String> ssdp(Context ctx) {
        List<String> ips = new ArrayList<>();
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock lock = wm != null ? wm.createMulticastLock("ixvirel-ssdp") : null;
        MulticastSocket sock = null;
        try {
            // Non-reference-counted, so the single release in finally frees the lock however the
            // search ends.
            if (lock != null) { lock.setReferenceCounted(false); lock.acquire(); }
            sock = new MulticastSocket();
            // A 600 ms receive timeout lets the loop recheck the deadline instead of blocking on
            // receive indefinitely.
            sock.setSoTimeout(600);
            InetAddress grp = InetAddress.getByName("239.255.255.250");
            // One M-SEARCH per target, one for the Samsung remote-control receiver and one for
            // DIAL, each sent to the SSDP group on port 1900.
            String[] sts = {
                "urn:samsung.com:device:RemoteControlReceiver:1",
                "urn:dial-multiscreen-org:service:dial:1",
            };
            for (String st : sts) {
                String msg = "M-SEARCH * HTTP/1.1\r\n"
                        + "HOST: 239.255.255.250:1900\r\n"
                        + "MAN: \"ssdp:discover\"\r\n"
                        + "MX: 2\r\n"
                        + "ST: " + st + "\r\n\r\n";
                byte[] data = msg.getBytes(StandardCharsets.US_ASCII);
                sock.send(new DatagramPacket(data, data.length, grp, 1900));
            }
            // MX: 2 lets devices delay their reply up to two seconds, so listening for 2.5 s
            // covers that window.
            long deadline = System.currentTimeMillis() + 2500;
            byte[] buf = new byte[2048];
            Pattern loc = Pattern.compile("(?i)LOCATION:\\s*http://([0-9.]+)");
            while (System.currentTimeMillis() < deadline) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    sock.receive(p);
                    String body = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                    Matcher m = loc.matcher(body);
                    String ip = m.find() ? m.group(1) : p.getAddress().getHostAddress();
                    // Keeps each responder once even when it answers both search targets.
                    if (!ips.contains(ip)) ips.add(ip);
                } catch (SocketTimeoutException e) {
                    // keep waiting until deadline
                }
            }
        } catch (Exception ignored) {
            // SSDP is best-effort; the /24 sweep covers the real case
        } finally {
            if (sock != null) sock.close();
            if (lock != null && lock.isHeld()) lock.release();
        }
        // Holds whatever was collected before any failure, possibly nothing.
        return ips;
    }
}
