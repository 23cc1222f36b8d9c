/*
 * Exposes start and stop to the web layer through the Capacitor bridge under the name
 * LajkLocation. start stores the token, the enabled flag and, when given, the API base in the
 * location service's preferences, then starts the service. stop clears the flag and stops the
 * service.
 */
package pl.mirotor.kierowca;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Most JS <-> usługa lokalizacji: część webowa włącza ją na początku zmiany i oddaje login.
 *
 *   JS:  const LajkLocation = registerPlugin('LajkLocation');
 *        await LajkLocation.start({ token, apiBase });
 *        await LajkLocation.stop();
 */
@CapacitorPlugin(name = "LajkLocation")
public class LocationPlugin extends Plugin {

    /** Zapisuje token (i api_base, gdy podany), włącza usługę i ją startuje. */
    @PluginMethod
    public void start(PluginCall call) {
        Context ctx = getContext();
        // A missing token from JS gives null here, and putString with null removes the key from
        // SharedPreferences.
        SharedPreferences.Editor e = LocationForegroundService.prefs(ctx).edit()
                .putString("token", call.getString("token"))
                .putBoolean(LocationForegroundService.K_WLACZONA, true);
        String base = call.getString("apiBase");
        // An empty or missing apiBase keeps whatever base was stored before.
        if (base != null && !base.isEmpty()) e.putString("api_base", base);
        // commit writes synchronously, so the values are in place before the service is started on
        // the next line.
        e.commit();
        LocationForegroundService.startFromPrefs(ctx);
        call.resolve();
    }

    /** Wyłącza usługę: zatrzymuje ją i po restarcie już nie wraca. */
    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        // The flag is cleared before stopping. The wlacznikZJs test shows that a boot broadcast
        // afterwards no longer starts the service.
        LocationForegroundService.prefs(ctx).edit().putBoolean(LocationForegroundService.K_WLACZONA, false).commit();
        ctx.stopService(new Intent(ctx, LocationForegroundService.class));
        call.resolve();
    }
}
