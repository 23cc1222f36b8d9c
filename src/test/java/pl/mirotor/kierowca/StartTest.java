package pl.mirotor.kierowca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** A. Start i pierwszy plan. */
public class StartTest extends Baza {

    /** 1: MainActivity otwiera most z wtyczkami LajkAlarm, LajkLocation i PushNotifications. */
    @Test
    public void startZWtyczkami() {
        MainActivity a = uruchom();
        assertNotNull(a.getBridge().getPlugin("LajkAlarm"));
        assertNotNull(a.getBridge().getPlugin("LajkLocation"));
        assertNotNull(a.getBridge().getPlugin("PushNotifications"));
        assertTrue(js("stan", "{}").contains("\"success\":true"));
        System.out.println("MainActivity działa: most Capacitora z wtyczkami LajkAlarm, LajkLocation i PushNotifications");
    }

    /** 2: na wierzchu cichnie alarm, znikają powiadomienia i nakładka; w tle wraca ikona. */
    @Test
    public void naWierzchuIWTle() throws Exception {
        LocationForegroundService.running = true;
        String id = noweId();
        push("lp", "1", "type", "order_assigned", "order_id", id);
        push("lp", "1", "type", "pytanie_c", "order_id", id, "nasz_min", "10");
        push("lp", "1", "type", "wiadomosc", "id", noweId(), "tekst", "Hej");
        idle();
        assertEquals(3, shadowOf(nm()).getAllNotifications().size());
        assertEquals(1, LajkAlarm.nieprzeczytane());

        uruchom();
        idle();
        assertTrue(LajkAlarm.naWierzchu);
        assertNull(LajkAlarm.aktywne);
        assertFalse(graja().containsKey("alarm_zlecenie"));
        assertEquals(0, shadowOf(nm()).getAllNotifications().size());
        assertEquals(0, LajkAlarm.nieprzeczytane());
        assertTrue(okna().isEmpty());

        apka.pause();
        idle();
        assertFalse(LajkAlarm.naWierzchu);
        assertNotNull(widok(R.id.lajk_odznaka));
    }

    /** Ikona wraca tylko z uprawnieniem nakładki, włączona i przy działającej lokalizacji. */
    @Test
    public void ikonaTylkoGdyWolno() {
        LajkAlarm.naWierzchu(app, false);
        idle();
        assertTrue(okna().isEmpty());
        LocationForegroundService.running = true;
        PlywajacaIkona.ustawWlaczona(app, false);
        LajkAlarm.naWierzchu(app, false);
        idle();
        assertTrue(okna().isEmpty());
    }
}
