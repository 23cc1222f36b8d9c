/*
 * Robolectric tests for what happens after an order push: notification action buttons, each kind
 * of accept result, the full-screen alarm activity and the navigation intent. Each test sends a
 * push through Baza.wynik, then drives the UI or LajkAlarm directly. It then checks the requests
 * the test server logged, the notifications left and the text shown in overlay windows. A logged
 * request is read as an array whose index 2 holds the status code and index 3 the body. Network
 * work runs on app threads, so checks that depend on it go through czekaj.
 */
package pl.mirotor.kierowca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** C. Akcje zlecenia: przyciski powiadomień (AkcjaReceiver), ekran alarmu, nawigacja. */
public class AkcjeTest extends Baza {

    /** Dotknięcie przycisku powiadomienia: broadcast z jego PendingIntent. */
    void dotknij(int idPowiadomienia, int przycisk) throws Exception {
        // Fires the button's PendingIntent as a tap would, and idle then runs the receiver on the
        // main looper. On the alarm notification, index 1 accepts and index 0 rejects, as the
        // tests below rely on.
        PendingIntent pi = shadowOf(nm()).getNotification(idPowiadomienia).actions[przycisk].actionIntent;
        pi.send();
        idle();
    }

    String zlecenie(String... kv) throws Exception {
        String id = noweId();
        // The caller's pairs are prefixed with type=order_assigned and a fresh order_id. For
        // example, zlecenie("lat","52.1") sends type, order_assigned, order_id, id, lat, 52.1, and
        // wynik adds lp=1 in front.
        String[] z = new String[kv.length + 4];
        z[0] = "type"; z[1] = "order_assigned"; z[2] = "order_id"; z[3] = id;
        System.arraycopy(kv, 0, z, 4, kv.length);
        wynik(z);
        return id;
    }

    /** Wynik LajkAlarm.przyjmij, tak jak dostają go karta i ekran alarmu. */
    String[] przyjmij(long id) throws Exception {
        // An array holds the results because the lambda cannot assign locals: w[0] becomes the ok
        // flag as text and w[1] the message. czekaj waits until the callback has run.
        String[] w = new String[2];
        LajkAlarm.przyjmij(app, id, (ok, t) -> { w[0] = String.valueOf(ok); w[1] = t; });
        czekaj(() -> w[0] != null);
        return w;
    }

    /** 8: przyjęcie z powiadomienia: 200, cisza, info z nawigacją, karta „przyjęte”, potem en_route. */
    @Test
    public void przyjecie() throws Exception {
        String id = zlecenie("from_address", "Rynek 1", "lat", "52.1", "lng", "20.6");
        dotknij(LajkAlarm.ID_ALARM, 1);
        // The test expects the status call to come after the accept, so waiting for it means the
        // accept entry is already logged.
        czekaj(() -> zapytania("/status").size() == 1);
        assertEquals("200", zapytania("/orders/" + id + "/accept").get(0)[2]);
        assertEquals("{\"status\":\"en_route\"}", zapytania("/status").get(0)[3]);
        assertNull(LajkAlarm.aktywne);
        assertNull(shadowOf(nm()).getNotification(LajkAlarm.ID_ALARM));
        Notification info = shadowOf(nm()).getNotification(LajkAlarm.ID_INFO);
        assertEquals("✓ Przyjęte: Rynek 1", info.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("✓ Przyjęte\n📍 Rynek 1", tekst(R.id.info_tekst));
        assertEquals("🧭 Nawiguj", tekst(R.id.info_akcja));
    }

    /** Wyniki przyjęcia: 409, inny kod, brak sieci, brak tokenu, próba; od_razu_jade=0 bez statusu. */
    @Test
    public void wynikiPrzyjecia() throws Exception {
        // Per the method doc, od_razu_jade=0 accepts without a status update. The sleep gives any
        // stray /status request time to arrive before the check that none did.
        String id = zlecenie("przydzial", "a", "od_razu_jade", "0");
        assertEquals("true", przyjmij(Long.parseLong(id))[0]);
        Thread.sleep(200);
        assertTrue(zapytania("/status").isEmpty());

        // This is the case the method doc lists as 409. The old id is offered again with przydzial
        // b before it is accepted, and the resulting message is returned, shown in the info
        // overlay and leaves no active order.
        zlecenie();
        LajkAlarm.zlecenie(app, LajkAlarm.Zlecenie.z(dane("order_id", id, "przydzial", "b")));
        assertEquals("Nie udało się — zlecenie już na Ciebie nie czeka.", przyjmij(Long.parseLong(id))[1]);
        assertNull(LajkAlarm.aktywne);
        assertEquals("Nie udało się — zlecenie już na Ciebie nie czeka.", tekst(R.id.info_tekst));

        long inne = Long.parseLong(zlecenie());
        // A wrong stored token makes the server answer 401. The message reports the code and says
        // to open the app, and the order is dropped.
        LocationForegroundService.prefs(app).edit().putString("token", "zly").commit();
        assertEquals("Nie udało się przyjąć (błąd 401). Otwórz apkę.", przyjmij(inne)[1]);
        assertNull(LajkAlarm.aktywne);

        long bezTokenu = Long.parseLong(zlecenie());
        int bylo = serwer.log().size();
        // With no token at all the same 401 message comes back, yet the server log does not grow,
        // so no request was sent.
        LocationForegroundService.prefs(app).edit().remove("token").commit();
        assertEquals("Nie udało się przyjąć (błąd 401). Otwórz apkę.", przyjmij(bezTokenu)[1]);
        assertEquals(bylo, serwer.log().size());

        LocationForegroundService.prefs(app).edit().putString("token", TOKEN).commit();
        long bezSieci = Long.parseLong(zlecenie());
        // Stopping the server turns the accept into a network failure. Unlike the other failures,
        // the order stays active so it can be tried again.
        serwer.stop();
        assertEquals("Brak internetu — spróbuj jeszcze raz.", przyjmij(bezSieci)[1]);
        assertEquals(bezSieci, LajkAlarm.aktywne.id);

        // Order id -1 is handled as a test alarm: the callback message is "test", nothing stays
        // active and the info card confirms the alarm works.
        LajkAlarm.zlecenie(app, LajkAlarm.Zlecenie.z(dane("order_id", "-1")));
        assertEquals("test", przyjmij(-1)[1]);
        assertNull(LajkAlarm.aktywne);
        assertEquals("✓ To był test — alarm działa.", tekst(R.id.info_tekst));
    }

    /** 9: odrzucenie z powiadomienia. */
    @Test
    public void odrzucenie() throws Exception {
        String id = zlecenie();
        dotknij(LajkAlarm.ID_ALARM, 0);
        czekaj(() -> LajkAlarm.aktywne == null);
        assertEquals("200", zapytania("/orders/" + id + "/reject").get(0)[2]);
        assertEquals("Odrzucone.", tekst(R.id.info_tekst));
    }

    /** 10: odpowiedź na pytanie C znika od razu, idzie do serwera, potem krótki komunikat. */
    @Test
    public void odpowiedzNaPytanie() throws Exception {
        String id = noweId();
        wynik("type", "pytanie_c", "order_id", id, "nasz_min", "10");
        dotknij(LajkAlarm.ID_PYTANIE, 1);
        // Both the notification and the question tiles are gone right after the tap, before the
        // request finishes. The thank-you text only appears once czekaj has let it complete.
        assertNull(shadowOf(nm()).getNotification(LajkAlarm.ID_PYTANIE));
        assertNull(widok(R.id.pyt_kafelki));
        czekaj(() -> "✓ Dzięki — zgadza się.".equals(tekst(R.id.info_tekst)));
        assertEquals("{\"typ\":\"C\",\"odpowiedz\":\"ok\"}", zapytania("/orders/" + id + "/pytanie").get(0)[3]);
    }

    /** 11: ekran alarmu z pełnoekranowego intentu: karta, odliczanie, przyjęcie, odblokowanie, otwarcie apki. */
    @Test
    public void ekranAlarmu() throws Exception {
        zablokuj(true);
        String id = zlecenie("from_address", "Rynek 1", "sekundy", "30");
        // The activity is built from the exact Intent saved inside the alarm notification's
        // full-screen PendingIntent.
        Intent i = shadowOf(shadowOf(nm()).getNotification(LajkAlarm.ID_ALARM).fullScreenIntent).getSavedIntent();
        ActivityController<AlarmActivity> c = Robolectric.buildActivity(AlarmActivity.class, i).setup();
        idle();
        TextView przyjmij = c.get().findViewById(R.id.karta_przyjmij);
        assertEquals("📍 Rynek 1", ((TextView) c.get().findViewById(R.id.karta_z)).getText().toString());
        assertEquals("30 s", ((TextView) c.get().findViewById(R.id.karta_odliczanie)).getText().toString());
        przyjmij.performClick();
        // The accept button is disabled at once, so a second tap cannot send a second answer while
        // the request runs.
        assertFalse(przyjmij.isEnabled());
        czekaj(() -> LajkAlarm.aktywne == null);
        assertEquals("200", zapytania("/orders/" + id + "/accept").get(0)[2]);
        // While the keyguard is locked the activity stays open after acceptance. Unlocking lets it
        // finish and start MainActivity.
        assertFalse(c.get().isFinishing());   // czeka na odblokowanie
        zablokuj(false);
        idle();
        assertTrue(c.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Ekran alarmu zamyka się po czasie i gdy zlecenie przestaje dzwonić; po zamknięciu wraca ikona. */
    @Test
    public void ekranAlarmuZamykaSie() throws Exception {
        // With running set, the floating icon comes back once the alarm screen is destroyed; its
        // lajk_odznaka view is checked below.
        LocationForegroundService.running = true;
        zlecenie("sekundy", "10");
        ActivityController<AlarmActivity> c = Robolectric.buildActivity(AlarmActivity.class).setup();
        // Moves the offer deadline 10 s into the past instead of waiting for it. One second of
        // looper time then lets the activity notice and finish.
        LajkAlarm.aktywne.doKiedy -= 10_000;   // czas oferty minął
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(c.get().isFinishing());
        c.destroy();
        idle();
        assertNotNull(widok(R.id.lajk_odznaka));

        String id = zlecenie();
        c = Robolectric.buildActivity(AlarmActivity.class).setup();
        // Stopping the order from outside also closes an open alarm screen, and a new alarm screen
        // built with nothing ringing finishes at once.
        LajkAlarm.stop(app, Long.parseLong(id), "", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(c.get().isFinishing());
        assertTrue(Robolectric.buildActivity(AlarmActivity.class).setup().get().isFinishing());
    }

    /** 12: nawigacja z przyjętego zlecenia po adresie, gdy brak współrzędnych. */
    @Test
    public void nawigacja() throws Exception {
        // Only lat is given, so navigation falls back to the URL-encoded address: "Rynek 1"
        // becomes Rynek%201.
        zlecenie("from_address", "Rynek 1", "lat", "52.1");
        dotknij(LajkAlarm.ID_ALARM, 1);
        czekaj(() -> shadowOf(nm()).getNotification(LajkAlarm.ID_INFO) != null);
        Notification.Action a = shadowOf(nm()).getNotification(LajkAlarm.ID_INFO).actions[0];
        assertEquals("🧭 Nawiguj do klienta", a.title.toString());
        assertEquals("google.navigation:q=Rynek%201", shadowOf(a.actionIntent).getSavedIntent().getDataString());
    }

    /** Cel nawigacji i szczegóły zlecenia. */
    @Test
    public void nawigacjaISzczegoly() {
        LajkAlarm.Zlecenie z = LajkAlarm.Zlecenie.z(dane("lat", "52.1", "lng", "20.6", "from_address", "Rynek",
                "cena", "40 zł", "dojazd_km", "3", "termin", "14:30"));
        assertEquals("google.navigation:q=52.1,20.6", LajkAlarm.nawigacja(z).getDataString());
        assertEquals("40 zł · 3 km do klienta · na 14:30", z.szczegoly());
        // With lat present, a lng that is not a number and no address, nawigacja returns null.
        assertNull(LajkAlarm.nawigacja(LajkAlarm.Zlecenie.z(dane("lat", "52.1", "lng", "20.6x"))));
        // szczegoly leaves out missing parts, so only the time remains, with its "na" prefix.
        assertEquals("na 9:00", LajkAlarm.Zlecenie.z(dane("termin", "9:00")).szczegoly());
    }
}
