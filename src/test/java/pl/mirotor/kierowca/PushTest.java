package pl.mirotor.kierowca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** B. Pushe w LajkMessagingService. */
public class PushTest extends Baza {

    /** 3: nowe zlecenie dzwoni z akcjami, kartą i odliczaniem, a po czasie samo cichnie. */
    @Test
    public void noweZlecenie() throws Exception {
        String id = noweId();
        String[] z = {"type", "order_assigned", "order_id", id, "przydzial", "a", "from_address", "Rynek 1", "sekundy", "20"};
        assertEquals("dzwoni+karta+glosnik_telefonu", wynik(z));
        Notification n = shadowOf(nm()).getNotification(LajkAlarm.ID_ALARM);
        assertEquals(LajkAlarm.KANAL_ALARM_T, n.getChannelId());
        assertEquals("Odrzuć", n.actions[0].title.toString());
        assertEquals("✓ PRZYJMIJ", n.actions[1].title.toString());
        assertTrue(graja().containsKey("alarm_zlecenie"));
        assertEquals("📍 Rynek 1", tekst(R.id.karta_z));
        assertEquals("20 s", tekst(R.id.karta_odliczanie));
        assertEquals("juz_dzwoni", wynik(z));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        assertNull(LajkAlarm.aktywne);
        assertNull(shadowOf(nm()).getNotification(LajkAlarm.ID_ALARM));
        assertFalse(graja().containsKey("alarm_zlecenie"));
        assertEquals("⏱ Czas minął — zlecenie wróciło do dyspozytora.", tekst(R.id.info_tekst));

        assertEquals("duplikat", wynik(z));
        assertEquals("brak_id", wynik("type", "order_assigned"));
        LajkAlarm.naWierzchu = true;
        assertEquals("apka_na_wierzchu", wynik("type", "order_assigned", "order_id", noweId()));
    }

    /** Na zablokowanym ekranie dzwoni alarm pełnoekranowy; bez zgody na pełny ekran (Android 14+) także karta. */
    @Test
    public void pelnyEkranGdyZablokowany() throws Exception {
        zablokuj(true);
        assertFalse(LajkAlarm.pelnyEkranDozwolony(app));
        assertEquals("dzwoni+karta+pelny_ekran+glosnik_telefonu", wynik("type", "order_assigned", "order_id", noweId()));
        assertNotNull(shadowOf(nm()).getNotification(LajkAlarm.ID_ALARM).fullScreenIntent);
    }

    /** Bez dźwięku z telefonu dzwoni kanał z własnym dźwiękiem. */
    @Test
    public void bezGlosnikaTelefonu() throws Exception {
        DzwiekAlarmu.ustaw(app, false);
        assertEquals("dzwoni+karta", wynik("type", "order_assigned", "order_id", noweId()));
        assertEquals(LajkAlarm.KANAL_ALARM, shadowOf(nm()).getNotification(LajkAlarm.ID_ALARM).getChannelId());
    }

    /** 4: stop alarmu tylko dla tego przydziału, który dzwoni. */
    @Test
    public void stopAlarmu() throws Exception {
        String id = noweId();
        wynik("type", "order_assigned", "order_id", id, "przydzial", "p1");
        assertEquals("stop_innego_przydzialu", wynik("type", "alarm_stop", "order_id", id, "przydzial", "p2"));
        assertEquals("nic_nie_dzwonilo", wynik("type", "alarm_stop", "order_id", noweId()));
        assertNotNull(LajkAlarm.aktywne);
        assertEquals("zatrzymany", wynik("type", "alarm_stop", "order_id", id, "przydzial", "p1"));
        assertNull(LajkAlarm.aktywne);
        assertFalse(graja().containsKey("alarm_zlecenie"));
        assertNull(shadowOf(nm()).getNotification(LajkAlarm.ID_ALARM));
    }

    /** Zatrzymany przydział to duplikat; nowy przydział tego samego zlecenia dzwoni; stop 0 zatrzymuje każde. */
    @Test
    public void deduplikacjaIStop() throws Exception {
        String id = noweId();
        wynik("type", "order_assigned", "order_id", id, "przydzial", "p1");
        LajkAlarm.stop(app, 0, "");
        assertNull(LajkAlarm.aktywne);
        assertEquals("duplikat", wynik("type", "order_assigned", "order_id", id, "przydzial", "p1"));
        assertTrue(wynik("type", "order_assigned", "order_id", id, "przydzial", "p2").startsWith("dzwoni"));
        // próbne zlecenie omija deduplikację
        LajkAlarm.Zlecenie t = LajkAlarm.Zlecenie.z(dane("order_id", "-1"));
        assertTrue(LajkAlarm.zlecenie(app, t).startsWith("dzwoni"));
        LajkAlarm.stop(app, -1, "");
        assertTrue(LajkAlarm.zlecenie(app, t).startsWith("dzwoni"));
    }

    /** 5: pytanie C z trzema odpowiedziami i kafelkami; duplikat na zlecenie i zadane_at. */
    @Test
    public void pytanieC() throws Exception {
        String id = noweId();
        String[] p = {"type", "pytanie_c", "order_id", id, "nasz_min", "10", "kafelki", "8,10,12", "zadane_at", "1"};
        assertEquals("pokazane+karta+glosnik_telefonu", wynik(p));
        Notification n = shadowOf(nm()).getNotification(LajkAlarm.ID_PYTANIE);
        assertEquals("8 min", n.actions[0].title.toString());
        assertEquals("✓ Zgadza się", n.actions[1].title.toString());
        assertEquals("14 min", n.actions[2].title.toString());
        assertEquals(30000, n.getTimeoutAfter());
        LinearLayout k = (LinearLayout) widok(R.id.pyt_kafelki);
        assertEquals(3, k.getChildCount());
        assertEquals("✓ 10", ((TextView) k.getChildAt(1)).getText().toString());
        assertEquals("duplikat", wynik(p));
        p[9] = "2";
        assertTrue(wynik(p).startsWith("pokazane"));
        assertEquals("brak_id", wynik("type", "pytanie_c"));
    }

    /** Kafelki z serwera bez złych wpisów, inaczej siedem kroków co 2 min wokół naszego. */
    @Test
    public void kafelki() {
        assertArrayEquals(new int[]{5, 8}, LajkAlarm.kafelki("5,x,0,8", 10));
        assertArrayEquals(new int[]{4, 6, 8, 10, 12, 14, 16}, LajkAlarm.kafelki("x,0", 10));
        assertArrayEquals(new int[]{1, 3, 5, 7}, LajkAlarm.kafelki("", 0));
    }

    /** Czas na przyjęcie 5..60 s (domyślnie 15), na odpowiedź 10..60 s (domyślnie 30). */
    @Test
    public void klamryCzasu() throws Exception {
        long teraz = System.currentTimeMillis();
        assertEquals(60000, LajkAlarm.Zlecenie.z(dane("sekundy", "90")).doKiedy - teraz, 100);
        assertEquals(5000, LajkAlarm.Zlecenie.z(dane("sekundy", "2")).doKiedy - teraz, 100);
        assertEquals(15000, LajkAlarm.Zlecenie.z(dane("sekundy", "x")).doKiedy - teraz, 100);
        wynik("type", "pytanie_c", "order_id", noweId(), "sekundy", "3");
        assertEquals(10000, shadowOf(nm()).getNotification(LajkAlarm.ID_PYTANIE).getTimeoutAfter());
        wynik("type", "pytanie_c", "order_id", noweId(), "sekundy", "300");
        assertEquals(60000, shadowOf(nm()).getNotification(LajkAlarm.ID_PYTANIE).getTimeoutAfter());
    }

    /** 6: wiadomość z licznikiem nieprzeczytanych, kartą i odznaką. */
    @Test
    public void wiadomosc() throws Exception {
        LocationForegroundService.running = true;
        PlywajacaIkona.pokazIkone(app);
        String id = noweId();
        assertEquals("pokazane:" + LajkAlarm.KANAL_WIADOMOSCI_T + "+karta",
                wynik("type", "wiadomosc", "id", id, "od", "Ania", "tekst", "Gdzie jesteś?"));
        assertEquals("💬 Ania\nGdzie jesteś?", tekst(R.id.info_tekst));
        assertEquals("1", tekst(R.id.lajk_odznaka));
        wynik("type", "wiadomosc", "id", noweId(), "tekst", "Szybciej", "grupa", "1");
        Notification n = shadowOf(nm()).getNotification(LajkAlarm.ID_WIADOMOSC);
        assertEquals(2, n.number);
        assertEquals("👥 Dyspozytor (grupa)", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2", tekst(R.id.lajk_odznaka));
        assertEquals("brak_id", wynik("type", "wiadomosc"));
        assertEquals("duplikat", wynik("type", "wiadomosc", "id", id));
    }

    /** 7: nieznany typ, raport stanu do serwera (bez próbnych zleceń), każdy push idzie do Capacitora. */
    @Test
    public void nieznanyTypIRaport() throws Exception {
        assertEquals("nieznany_typ", wynik("type", "cos", "order_id", "5"));
        JSONObject o = new JSONObject(zapytania("/alarm-diag").get(0)[3]);
        assertEquals("push", o.getString("zrodlo"));
        assertEquals("5", o.getString("id"));
        assertTrue(o.getBoolean("ikona"));
        assertTrue(o.getString("glosnosc").contains("alarm 5/"));

        assertEquals(LajkMessagingService.class.getName(), app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0)
                .get(0).serviceInfo.name);
        RemoteMessage r = push("lp", "1", "type", "order_assigned", "order_id", "-1");
        assertSame(r, PushNotificationsPlugin.lastMessage);
        assertEquals(-1, LajkAlarm.aktywne.id);
        RemoteMessage bez = push("type", "order_assigned", "order_id", noweId());
        assertSame(bez, PushNotificationsPlugin.lastMessage);
        wynik("type", "cos");
        assertEquals(Arrays.asList("cos", "cos"), zapytania("/alarm-diag").stream()
                .map(z -> z[3].replaceAll(".*\"typ\":\"(\\w+)\".*", "$1")).toList());
    }
}
