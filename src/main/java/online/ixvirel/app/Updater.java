/*
 * Downloads an APK from a given URL and installs it as an update of this same package through a
 * PackageInstaller session, reporting each stage as a JSON event with step, pct and msg fields.
 * start checks the install permission, then runs download, write and commit on a background
 * thread; listen first registers a receiver that handles the installer's result broadcast. A
 * static busy flag shared by both blocks a second start until the receiver sees a final status or
 * the thread fails.
 */
package online.ixvirel.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Self-update: downloads an APK and installs it through a
 * PackageInstaller.Session, reporting progress through {@link Out}.
 */
final class Updater {

    /**
     * Called from the worker thread, the UI thread or the receiver, so implementations must not
     * assume a particular thread.
     */
    interface Out { void send(JSONObject event); }

    /**
     * The result broadcast is pinned to this package, and on Android 13 and later the receiver is
     * registered unexported.
     */
    private static final String ACTION = "online.ixvirel.app.INSTALL_DONE";
    /**
     * Set before the worker starts and cleared on failure or on a final installer status; stays
     * true while user confirmation is pending.
     */
    private static boolean busy;
    /**
     * At most one receiver is registered at a time; listen unregisters the previous one before
     * replacing it.
     */
    private static BroadcastReceiver receiver;

    static void start(Activity a, String apkUrl, Out out) {
        // Calls made while an update is in progress are ignored without any event.
        if (busy) return;
        // Without the unknown-sources grant, opens that settings screen for this package and
        // returns without setting busy, so the user can tap again after granting.
        if (!a.getPackageManager().canRequestPackageInstalls()) {
            emit(out, "permission", 0, "Permita instalar atualizações do IXVIREL e toque em Atualizar de novo.");
            a.runOnUiThread(() -> {
                try {
                    a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + a.getPackageName())));
                } catch (Exception e) {
                    emit(out, "error", 0, "Abra Configurações > Apps > IXVIREL > Instalar apps desconhecidos.");
                }
            });
            return;
        }
        busy = true;
        new Thread(() -> {
            PackageInstaller.Session session = null;
            try {
                // The receiver is registered before commit so the status broadcast cannot arrive
                // unheard.
                listen(a, out);
                PackageInstaller installer = a.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Ties the session to this app's package name, so the APK must be an update of
                // this app.
                params.setAppPackageName(a.getPackageName());
                int sid = installer.createSession(params);
                session = installer.openSession(sid);

                // Appends a time-based t parameter, using & when a query already exists, e.g.
                // app.apk?v=1 becomes app.apk?v=1&t=..., so caches do not serve a stale file.
                HttpURLConnection c = (HttpURLConnection) new URL(apkUrl + (apkUrl.contains("?") ? "&" : "?")
                        + "t=" + System.currentTimeMillis()).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setInstanceFollowRedirects(true);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("servidor respondeu " + c.getResponseCode());
                // Is -1 when the server sends no length; openWrite then gets -1 as the size.
                long total = c.getContentLengthLong();
                try (InputStream in = c.getInputStream();
                     OutputStream os = session.openWrite("ixvirel.apk", 0, total > 0 ? total : -1)) {
                    byte[] buf = new byte[65536];
                    long done = 0;
                    int n, lastPct = -1;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        done += n;
                        // Sends an event at each new multiple of 5 percent: with total 2,000,000
                        // and done 100,000, pct is 5 and is sent once. With unknown length pct
                        // stays 0, so only one download event goes out. One large read can jump
                        // past a multiple and skip it.
                        int pct = total > 0 ? (int) (done * 100 / total) : 0;
                        if (pct != lastPct && pct % 5 == 0) {
                            lastPct = pct;
                            emit(out, "download", pct, "Baixando atualização…");
                        }
                    }
                    // Flushes the written bytes to the session before the stream closes and the
                    // session is committed.
                    session.fsync(os);
                }
                emit(out, "install", 100, "Instalando…");

                Intent done = new Intent(ACTION).setPackage(a.getPackageName());
                // On Android 12 and later the intent must be mutable so the installer can add its
                // status extras.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                // The session id as request code gives each session its own PendingIntent.
                PendingIntent pi = PendingIntent.getBroadcast(a, sid, done, flags);
                session.commit(pi.getIntentSender());
                session.close();
            } catch (Exception e) {
                // Abandoning discards the partial session; errors from abandon are ignored so the
                // error event is still sent.
                if (session != null) try { session.abandon(); } catch (Exception ignored) {}
                busy = false;
                emit(out, "error", 0, "Não consegui atualizar: " + e.getMessage());
            }
        }).start();
    }

    private static void listen(Activity a, Out out) {
        if (receiver != null) a.getApplicationContext().unregisterReceiver(receiver);
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                // A missing status counts as failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    ComponentName target = confirm != null ? confirm.resolveActivity(ctx.getPackageManager()) : null;
                    // The confirm screen is launched only when it resolves to an activity of
                    // another package, and its URI grant flags are stripped first so this app
                    // passes on no URI access.
                    if (target != null && !ctx.getPackageName().equals(target.getPackageName())) {
                        confirm.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        // NEW_TASK is needed because the receiver's context is not an activity.
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(confirm);
                    }
                    // busy stays true here; the installer sends a further broadcast with the final
                    // status.
                    emit(out, "confirm", 100, "Confirme a instalação na tela do Android.");
                } else {
                    // Every other status is final, so busy is cleared and the user may start
                    // again.
                    busy = false;
                    if (status == PackageInstaller.STATUS_SUCCESS)
                        emit(out, "done", 100, "Atualizado.");
                    else
                        emit(out, "error", 0, "Instalação cancelada"
                                + (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) != null
                                ? ": " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) : ".")
                        );
                }
            }
        };
        IntentFilter f = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            a.getApplicationContext().registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
        else
            a.getApplicationContext().registerReceiver(receiver, f);
    }

    /**
     * Exceptions from building or sending the event are swallowed so reporting never interrupts
     * the install flow.
     */
    private static void emit(Out out, String step, int pct, String msg) {
        try {
            JSONObject o = new JSONObject();
            o.put("step", step);
            o.put("pct", pct);
            o.put("msg", msg);
            out.send(o);
        } catch (Exception ignored) {}
    }
}
