/*
 * Robolectric tests for the location service and its return after restart. Boot, quick boot and
 * the app's restart action are broadcast with different enabled flags and last-send ages, and each
 * test checks whether the service was started. The send test runs the service through its
 * lifecycle with a simulated GPS fix and inspects the request the dispatch server logged. The last
 * test switches the service on and off from JavaScript through the LajkLocation plugin.
 */
package pl.mirotor.kierowca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** F. Usługa lokalizacji i wznowienie po restarcie. */
public class LokalizacjaTest extends Baza {

    /**
     * Stores the flag and a last-send time minutTemu minutes ago, or 0 (never sent) when the value
     * is negative; 5, for example, stores now − 300 000 ms. Started services are cleared first, so
     * only a start caused by this broadcast is found.
     */
    boolean uruchomionaPo(String akcja, boolean wlaczona, long minutTemu) {
        LocationForegroundService.prefs(app).edit().putBoolean("wlaczona", wlaczona)
                .putLong("ostatnia_wysylka", minutTemu < 0 ? 0 : System.currentTimeMillis() - minutTemu * 60_000).commit();
        shadowOf(app).clearStartedServices();
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(akcja).setPackage(app.getPackageName()));
        idle();
        Intent i = shadowOf(app).getNextStartedService();
        return i != null && i.getComponent().getClassName().equals(LocationForegroundService.class.getName());
    }

    /** 24: po restarcie usługa wraca, gdy kierowca ją włączył, a pozycja poszła w ostatnich 30 min. */
    @Test
    public void wznowieniePoRestarcie() {
        // Boot restarts the service only when it is enabled and the last send was within 30
        // minutes; ACTION_RESTART ignores the age.
        assertTrue(uruchomionaPo(Intent.ACTION_BOOT_COMPLETED, true, 5));
        assertFalse(uruchomionaPo(Intent.ACTION_BOOT_COMPLETED, true, 40));
        assertFalse(uruchomionaPo(Intent.ACTION_BOOT_COMPLETED, false, 5));
        assertTrue(uruchomionaPo(BootReceiver.ACTION_RESTART, true, 40));
    }

    /** Okno czasu po restarcie, QUICKBOOT jak BOOT, nigdy niewysłana pozycja, działająca usługa. */
    @Test
    public void regulyWznowienia() {
        // 29 and 31 minutes bracket the 30-minute window.
        assertTrue(uruchomionaPo("android.intent.action.QUICKBOOT_POWERON", true, 29));
        assertFalse(uruchomionaPo("android.intent.action.QUICKBOOT_POWERON", true, 31));
        // A never-sent value of 0 fails the boot check, while ACTION_RESTART still starts the
        // service as long as it is enabled.
        assertFalse(uruchomionaPo(Intent.ACTION_BOOT_COMPLETED, true, -1));
        assertTrue(uruchomionaPo(BootReceiver.ACTION_RESTART, true, -1));
        assertFalse(uruchomionaPo(BootReceiver.ACTION_RESTART, false, -1));
        // With the service already running, no new start happens even when every other rule allows
        // it.
        LocationForegroundService.running = true;
        assertFalse(uruchomionaPo(BootReceiver.ACTION_RESTART, true, 5));
    }

    /** 25: na pierwszym planie wysyła pozycje z tokenem i zapamiętuje czas; running, póki działa. */
    @Test
    public void uslugaWysylaPozycje() throws Exception {
        // Without this permission the update request would throw SecurityException, which the
        // service only logs, and no fix would arrive.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // create and then startCommand with flags 0 and start id 1 run onCreate and onStartCommand
        // as the system would.
        ServiceController<LocationForegroundService> s =
                Robolectric.buildService(LocationForegroundService.class).create().startCommand(0, 1);
        assertTrue(LocationForegroundService.running);
        assertEquals(LocationForegroundService.ID_POWIADOMIENIA, shadowOf(s.get()).getLastForegroundNotificationId());

        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(52.1);
        l.setLongitude(20.6);
        l.setTime(System.currentTimeMillis());
        // przed is taken before the fix, so waiting for lastSentPersisted ≥ przed proves that a
        // new send was stored, not an old value.
        long przed = System.currentTimeMillis();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        czekaj(() -> LocationForegroundService.lastSentPersisted(app) >= przed);
        String[] z = zapytania("/location").get(0);
        assertEquals("200", z[2]);
        JSONObject o = new JSONObject(z[3]);
        assertEquals(52.1, o.getDouble("lat"), 1e-9);
        assertEquals(20.6, o.getDouble("lng"), 1e-9);

        s.destroy();
        assertFalse(LocationForegroundService.running);
    }

    /** 26: LajkLocation.start zapisuje login i włącza usługę; stop ją wyłącza, restart jej nie wznawia. */
    @Test
    public void wlacznikZJs() throws Exception {
        // Preferences are cleared, so the token, api_base and the flag can come only from the JS
        // call.
        LocationForegroundService.prefs(app).edit().clear().commit();
        uruchom();
        shadowOf(app).clearStartedServices();
        // A resolved call shows up as "success":true in the JavaScript the bridge evaluates.
        assertTrue(js("LajkLocation", "start", "{\"token\":\"" + TOKEN + "\",\"apiBase\":\"" + serwer.adres() + "\"}")
                .contains("\"success\":true"));
        assertEquals(LocationForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(LocationForegroundService.isEnabled(app));

        // With the app paused, accepting from the notification works with the token and base saved
        // by start.
        apka.pause();
        String id = noweId();
        wynik("type", "order_assigned", "order_id", id);
        shadowOf(nm()).getNotification(LajkAlarm.ID_ALARM).actions[1].actionIntent.send();
        czekaj(() -> zapytania("/status").size() == 1);
        assertEquals("200", zapytania("/orders/" + id + "/accept").get(0)[2]);

        // After stop the flag is false, and a boot broadcast then starts nothing.
        js("LajkLocation", "stop", "{}");
        assertFalse(LocationForegroundService.isEnabled(app));
        assertEquals(LocationForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
