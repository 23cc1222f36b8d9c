package pl.mirotor.kierowca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/** E. Wtyczka LajkAlarm wołana z JavaScriptu przez most Capacitora. */
public class WtyczkaTest extends Baza {

    /** Apka uruchomiona i schowana: JS dalej woła wtyczkę. */
    void wTle() {
        uruchom();
        apka.pause();
        idle();
    }

    /** Dane odpowiedzi mostu (window.Capacitor.fromNative(...)). */
    JSONObject odpowiedz(String metoda, String opcje) throws Exception {
        String js = js(metoda, opcje);
        JSONObject o = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertTrue(o.getBoolean("success"));
        return o.optJSONObject("data");
    }

    /** 15: dane z webview działają jak push. */
    @Test
    public void dane() throws Exception {
        wTle();
        long id = Long.parseLong(noweId());
        js("dane", "{\"dane\":{\"type\":\"order_assigned\",\"order_id\":" + id + ",\"from_address\":\"Rynek\"}}");
        czekaj(() -> !zapytania("/alarm-diag").isEmpty());
        JSONObject o = new JSONObject(zapytania("/alarm-diag").get(0)[3]);
        assertEquals("webview", o.getString("zrodlo"));
        assertTrue(o.getString("wynik").startsWith("dzwoni"));
        assertEquals(id, LajkAlarm.aktywne.id);
    }

    /** 16: zatrzymaj zatrzymuje alarm tego zlecenia, nie innego. */
    @Test
    public void zatrzymaj() throws Exception {
        wTle();
        long id = Long.parseLong(noweId());
        LajkAlarm.zlecenie(app, LajkAlarm.Zlecenie.z(dane("order_id", String.valueOf(id))));
        js("zatrzymaj", "{\"orderId\":" + (id + 1) + "}");
        assertNotNull(LajkAlarm.aktywne);
        js("zatrzymaj", "{\"orderId\":" + id + "}");
        assertNull(LajkAlarm.aktywne);
        assertFalse(graja().containsKey("alarm_zlecenie"));
    }

    /** 17: stan urządzenia dla ekranu ustawień. */
    @Test
    public void stan() throws Exception {
        uruchom();
        JSONObject s = odpowiedz("stan", "{}");
        assertTrue(s.getBoolean("ikonaDozwolona"));
        assertTrue(s.getBoolean("ikonaWlaczona"));
        assertFalse(s.getBoolean("pelnyEkran"));
        assertTrue(s.getBoolean("powiadomienia"));
        assertTrue(s.getBoolean("kanalAlarmu"));
        assertEquals(35, s.getInt("android"));
        assertEquals(5, s.getInt("glosnoscAlarmu"));
        assertTrue(s.getInt("glosnoscAlarmuMax") >= 5);
        assertTrue(s.getBoolean("dzwiekTelefonu"));
        assertEquals("", s.getString("wyjscia"));
        assertEquals(-1, s.getInt("androidAuto"));
    }

    /** 18: graj gra res/raw/<nazwa>; zła albo nieznana nazwa nie gra. */
    @Test
    public void graj() throws Exception {
        for (java.lang.reflect.Field f : R.raw.class.getFields()) {
            assertEquals(f.getInt(null), app.getResources().getIdentifier(f.getName(), "raw", app.getPackageName()));
        }
        uruchom();
        assertTrue(odpowiedz("graj", "{\"nazwa\":\"bip\"}").getBoolean("zagrano"));
        assertTrue(graja().containsKey("bip"));
        assertFalse(odpowiedz("graj", "{\"nazwa\":\"Bip!\"}").getBoolean("zagrano"));
        assertFalse(odpowiedz("graj", "{\"nazwa\":\"nie_ma\"}").getBoolean("zagrano"));
        assertFalse(odpowiedz("graj", "{}").getBoolean("zagrano"));
        assertEquals(1, graja().size());
    }

    /** 19: cisza grupy po przedrostku, jednego dźwięku albo wszystkich. */
    @Test
    public void cisza() throws Exception {
        uruchom();
        for (String n : new String[]{"dzwonek_a", "dzwonek_b", "bip", "gps"}) js("graj", "{\"nazwa\":\"" + n + "\",\"petla\":true}");
        js("cisza", "{\"przedrostek\":\"dzwonek_\",\"nazwa\":\"bip\"}");
        assertEquals(2, graja().size());
        js("cisza", "{\"nazwa\":\"bip\"}");
        assertEquals(1, graja().size());
        assertTrue(graja().containsKey("gps"));
        js("cisza", "{\"nazwa\":\"\"}");
        assertTrue(graja().isEmpty());
    }

    /** 20: wyłączenie dźwięku z telefonu ucisza wszystko. */
    @Test
    public void dzwiekTelefonu() throws Exception {
        uruchom();
        js("graj", "{\"nazwa\":\"bip\"}");
        js("ustawDzwiekTelefonu", "{\"wlaczony\":false}");
        assertFalse(DzwiekAlarmu.wlaczone(app));
        assertTrue(graja().isEmpty());
        assertFalse(odpowiedz("graj", "{\"nazwa\":\"bip\"}").getBoolean("zagrano"));
    }

    /** 21: wyłączenie ikony chowa ikonę i karty. */
    @Test
    public void ikona() throws Exception {
        wTle();
        LocationForegroundService.running = true;
        LajkAlarm.naWierzchu(app, false);
        PlywajacaIkona.komunikat(app, "Uwaga", 5000);
        idle();
        assertEquals(2, okna().size());
        js("ustawIkone", "{\"wlaczona\":false}");
        assertFalse(PlywajacaIkona.wlaczona(app));
        assertTrue(okna().isEmpty());
    }

    /** 22: ekrany ustawień systemu, a gdy ich brak — szczegóły apki. */
    @Test
    public void ustawienia() throws Exception {
        uruchom();
        js("otworzUstawieniaIkony", "{}");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals("package:pl.mirotor.kierowca", i.getDataString());
        js("otworzUstawieniaPelnegoEkranu", "{}");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).getNextStartedActivity().getAction());
        js("otworzUstawieniaPowiadomien", "{}");
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("pl.mirotor.kierowca", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(app).checkActivities(true);
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = "com.android.settings";
        r.activityInfo.name = "Szczegoly";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:pl.mirotor.kierowca")), r);
        js("otworzUstawieniaPowiadomien", "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** 23: próbny alarm dzwoni po N sekundach; przyjęcie mówi, że to test, i nic nie wysyła. */
    @Test
    public void probnyAlarm() throws Exception {
        uruchom();
        js("probnyAlarm", "{\"zaSekund\":3}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(LajkAlarm.aktywne);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-1, LajkAlarm.aktywne.id);
        assertEquals("🔔 TEST — nowe zlecenie", shadowOf(nm()).getNotification(LajkAlarm.ID_ALARM)
                .extras.getString(android.app.Notification.EXTRA_TITLE));
        shadowOf(nm()).getNotification(LajkAlarm.ID_ALARM).actions[1].actionIntent.send();
        idle();
        assertNull(LajkAlarm.aktywne);
        Thread.sleep(200);
        assertTrue(zapytania("/accept").isEmpty());
        assertTrue(zapytania("/alarm-diag").isEmpty());
    }
}
