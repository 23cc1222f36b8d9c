/*
 * Exposes alarm, sound, floating-icon and settings operations to JavaScript as Capacitor plugin
 * methods, each handing work to LajkAlarm, DzwiekAlarmu or PlywajacaIkona and then resolving the
 * call. stan collects a status snapshot from those same helpers. The settings methods build system
 * intents and all launch them through otworz, which tries the app details screen when the first
 * launch throws.
 */
package pl.mirotor.kierowca;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;

/**
 * Most JS <-> LajkAlarm.
 *
 *   JS:  import { registerPlugin } from '@capacitor/core';
 *        const LajkAlarm = registerPlugin('LajkAlarm');
 *        await LajkAlarm.dane({ dane: message.data });
 *        await LajkAlarm.zatrzymaj({ orderId: 42 });
 *        const s = await LajkAlarm.stan();                  // czy wszystko włączone?
 *        await LajkAlarm.probnyAlarm({ zaSekund: 5 });      // próbny alarm
 */
@CapacitorPlugin(name = "LajkAlarm")
public class AlarmPlugin extends Plugin {

    @PluginMethod
    public void dane(PluginCall call) {
        JSObject d = call.getObject("dane");
        // The JS object is turned into a string map by LajkAlarm.mapa, then dispatched with
        // "webview" as its source tag.
        HashMap<String, String> m = LajkAlarm.mapa(d);
        LajkAlarm.obsluz(getContext(), m, "webview");
        call.resolve();
    }

    @PluginMethod
    public void zatrzymaj(PluginCall call) {
        // A missing orderId gives 0. optLong reads the Integer that a JS number arrives as, which
        // getLong would turn into 0, stopping whatever alarm is active.
        long id = call.getData().optLong("orderId", 0L);
        LajkAlarm.stop(getContext(), id, "");
        call.resolve();
    }

    @PluginMethod
    public void stan(PluginCall call) {
        JSObject s = new JSObject();
        s.put("ikonaDozwolona", PlywajacaIkona.dozwolona(getContext()));
        s.put("ikonaWlaczona", PlywajacaIkona.wlaczona(getContext()));
        s.put("pelnyEkran", LajkAlarm.pelnyEkranDozwolony(getContext()));
        s.put("powiadomienia", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        s.put("kanalAlarmu", LajkAlarm.kanalAlarmuWlaczony(getContext()));
        s.put("android", Build.VERSION.SDK_INT);
        // glosnosc returns two values, read here as the current alarm volume and its maximum.
        int[] g = DzwiekAlarmu.glosnosc(getContext());
        // Reported as a constant true rather than read from any setting.
        s.put("dzwiekAlarmowy", true);
        s.put("dzwiekTelefonu", DzwiekAlarmu.wlaczone(getContext()));
        s.put("glosnoscAlarmu", g[0]);
        s.put("glosnoscAlarmuMax", g[1]);
        // Wyjścia audio i czy działa Android Auto.
        s.put("wyjscia", DzwiekAlarmu.wyjscia(getContext()));
        s.put("androidAuto", DzwiekAlarmu.androidAuto(getContext()));
        call.resolve(s);
    }

    /**
     * Odtwarza wbudowany dźwięk o podanej nazwie (opcjonalnie w pętli).
     * Błędna nazwa albo nieudane odtworzenie → zagrano = false.
     */
    @PluginMethod
    public void graj(PluginCall call) {
        String nazwa = call.getString("nazwa", "");
        // petla is null-checked before unboxing, so a null value counts as no loop instead of
        // throwing.
        Boolean petla = call.getBoolean("petla", false);
        // The name must be 1 to 40 lowercase letters, digits or underscores, so "alarm_1" passes
        // while "Alarm" or "../x" fails. On failure DzwiekAlarmu.graj is never called and zagrano
        // is false.
        boolean ok = nazwa != null && nazwa.matches("[a-z0-9_]{1,40}")
                && DzwiekAlarmu.graj(getContext(), nazwa, petla != null && petla);
        JSObject w = new JSObject();
        w.put("zagrano", ok);
        call.resolve(w);
    }

    /**
     * Wycisza grane dźwięki. Z 'przedrostek' — całą grupę o tym przedrostku;
     * w przeciwnym razie dźwięk o nazwie 'nazwa', a bez niej null.
     * Nazwy — jak w [graj].
     */
    @PluginMethod
    public void cisza(PluginCall call) {
        String nazwa = call.getString("nazwa", null);
        String przedrostek = call.getString("przedrostek", null);
        // A non-empty prefix takes priority over nazwa; an empty string for either counts as not
        // given.
        if (przedrostek != null && !przedrostek.isEmpty()) {
            DzwiekAlarmu.ciszaGrupy(przedrostek);
        } else {
            DzwiekAlarmu.cisza(nazwa != null && !nazwa.isEmpty() ? nazwa : null);
        }
        call.resolve();
    }

    @PluginMethod
    public void ustawDzwiekTelefonu(PluginCall call) {
        Boolean wl = call.getBoolean("wlaczony", true);
        // Only an explicit false turns the phone sound off; a missing or null value counts as on.
        DzwiekAlarmu.ustaw(getContext(), wl == null || wl);
        call.resolve();
    }

    /** Włącza lub wyłącza pływającą ikonę. */
    @PluginMethod
    public void ustawIkone(PluginCall call) {
        Boolean wl = call.getBoolean("wlaczona", true);
        // As with the sound setting, only an explicit false disables the icon.
        PlywajacaIkona.ustawWlaczona(getContext(), wl == null || wl);
        call.resolve();
    }

    @PluginMethod
    public void otworzUstawieniaIkony(PluginCall call) {
        // Opens the overlay-permission screen for this package.
        otworz(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName())));
        call.resolve();
    }

    @PluginMethod
    public void otworzUstawieniaPelnegoEkranu(PluginCall call) {
        // The per-app full-screen-intent settings action exists only from API 34; older versions
        // get the notification settings instead.
        if (Build.VERSION.SDK_INT >= 34) {
            otworz(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getContext().getPackageName())));
        } else {
            otworzPowiadomienia();
        }
        call.resolve();
    }

    @PluginMethod
    public void otworzUstawieniaPowiadomien(PluginCall call) {
        otworzPowiadomienia();
        call.resolve();
    }

    /** Test: alarm za N sekund — żeby kierowca mógł sprawdzić wszystko "na sucho". */
    @PluginMethod
    public void probnyAlarm(PluginCall call) {
        Integer za = call.getInt("zaSekund", 5);
        // A null zaSekund becomes 5 and a negative one is clamped to 0, so -3 gives 0 ms and 10
        // gives 10000 ms. Multiplying by a long keeps large values from overflowing int.
        long ms = Math.max(0, za != null ? za : 5) * 1000L;
        // The call resolves at once, and the fake order is built later on LajkAlarm.MAIN with
        // TEST_ID and "sekundy" set to "15".
        LajkAlarm.MAIN.postDelayed(() -> {
            HashMap<String, String> d = new HashMap<>();
            d.put("type", "order_assigned");
            d.put("order_id", String.valueOf(LajkAlarm.TEST_ID));
            d.put("from_address", "Grodzisk Mazowiecki, Rynek (TEST)");
            d.put("to_address", "Warszawa, Lotnisko Chopina (TEST)");
            d.put("cena", "120 zł");
            d.put("dojazd_km", "1,5");
            d.put("uwagi", "To tylko próba — nic nie idzie do dyspozytora.");
            d.put("sekundy", "15");
            // The application context is used because this runs after the call has already
            // resolved.
            LajkAlarm.zlecenie(getContext().getApplicationContext(), LajkAlarm.Zlecenie.z(d));
        }, ms);
        call.resolve();
    }

    private void otworzPowiadomienia() {
        Intent i;
        // From API 26 the app's notification page is addressed with EXTRA_APP_PACKAGE; earlier
        // versions open the app details page.
        if (Build.VERSION.SDK_INT >= 26) {
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
        }
        otworz(i);
    }

    private void otworz(Intent i) {
        try {
            // NEW_TASK lets the launch work from a context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            // If the launch throws, for example because the device lacks that settings action, the
            // app details screen is tried. A second failure is ignored.
            try {
                Intent d = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName()));
                d.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(d);
            } catch (Exception ignored) { }
        }
    }
}
