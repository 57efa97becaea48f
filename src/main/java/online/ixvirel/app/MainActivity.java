/*
 * Wires two buttons: scan runs TvScanner.scan on a background thread and writes one line per found
 * device (name · model · ip) into the tvs view, or the no_tvs text, or the exception message;
 * update passes the update_url string and the out callback to Updater.start, whose events become
 * text in the status view. Both paths post back to the UI thread before touching any view.
 */
package online.ixvirel.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Launcher: finds the Samsung TVs on the Wi-Fi and updates the app. */
public final class MainActivity extends Activity {

    private TextView tvs;
    private TextView status;

    /**
     * Events may arrive off the main thread, hence the post; only a "download" step gets its pct
     * appended, so msg "x" with pct 40 shows "x 40%".
     */
    private final Updater.Out out = event -> runOnUiThread(() -> status.setText(
            event.optString("msg")
            + ("download".equals(event.optString("step")) ? " " + event.optInt("pct") + "%" : "")));

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        tvs = findViewById(R.id.tvs);
        status = findViewById(R.id.status);
        findViewById(R.id.scan).setOnClickListener(v -> scan());
        findViewById(R.id.update).setOnClickListener(v ->
                Updater.start(this, getString(R.string.update_url), out));
    }

    private void scan() {
        tvs.setText(R.string.scanning);
        new Thread(() -> {
            String text;
            try {
                JSONArray found = TvScanner.scan(this);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < found.length(); i++) {
                    JSONObject tv = found.getJSONObject(i);
                    if (i > 0) sb.append('\n');
                    sb.append(tv.optString("name")).append(" · ").append(tv.optString("model"))
                            .append(" · ").append(tv.optString("ip"));
                }
                text = found.length() == 0 ? getString(R.string.no_tvs) : sb.toString();
            } catch (Exception e) {
                text = e.getMessage();
            }
            // Copied into an effectively final local because text is assigned on two paths and the
            // lambda can capture only effectively final variables.
            String shown = text;
            runOnUiThread(() -> tvs.setText(shown));
        }).start();
    }
}
