package pl.mirotor.kierowca;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Wznawia usługę lokalizacji po restarcie telefonu albo po akcji ACTION_RESTART —
 * TYLKO gdy kierowca ją włączył. Po restarcie dodatkowo tylko wtedy, gdy ostatnia
 * wysyłka pozycji była nie dawniej niż BOOT_RESUME_WINDOW_MS temu.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "LajkLocation";

    /** Własna akcja wznowienia usługi. */
    public static final String ACTION_RESTART = "pl.mirotor.kierowca.LOCATION_RESTART";

    /** Maksymalny wiek ostatniej wysyłki pozycji, przy którym wznawiamy po restarcie. */
    private static final long BOOT_RESUME_WINDOW_MS = 30L * 60_000;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String akcja = intent != null ? intent.getAction() : null;
        if (akcja == null) return;

        // QUICKBOOT_POWERON is treated the same as BOOT_COMPLETED.
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(akcja)
                || "android.intent.action.QUICKBOOT_POWERON".equals(akcja);
        boolean restart = ACTION_RESTART.equals(akcja);
        if (!boot && !restart) return;

        if (!LocationForegroundService.isEnabled(ctx)) return; // kierowca nie włączył = nie startujemy

        if (boot) {
            long last = LocationForegroundService.lastSentPersisted(ctx);
            // After a boot, resume only if a position was sent within the last 30 minutes (30 × 60
            // 000 ms). A value of 0 means nothing was ever sent.
            if (last == 0 || System.currentTimeMillis() - last > BOOT_RESUME_WINDOW_MS) {
                Log.i(TAG, "boot: last send too old — not resuming");
                return;
            }
        }

        // Prevents a second start when the service is already running.
        if (LocationForegroundService.running) return; // usługa już działa

        Log.i(TAG, "resuming service (" + akcja + ")");
        LocationForegroundService.startFromPrefs(ctx);
    }
}
