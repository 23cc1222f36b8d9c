/*
 * Robolectric tests for the floating overlay icon and the cards shown in overlay windows. They
 * cover taps, drags that snap to a screen edge, hiding on long press, the unread badge, order and
 * question cards, and which card may cover which. Touches are fed straight into the view as
 * synthetic MotionEvents, and timing is driven by advancing the main looper. Cards appear through
 * pushes sent by Baza.wynik and are read back through the overlay window helpers.
 */
package pl.mirotor.kierowca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;

/** D. Pływająca ikona i karty. */
public class IkonaTest extends Baza {

    View pokazIkone() {
        // The icon needs the location service flagged as running and the app reported as not in
        // the foreground. idle lets the window be added, and it is taken as the first overlay
        // window.
        LocationForegroundService.running = true;
        LajkAlarm.naWierzchu(app, false);
        idle();
        return okna().get(0);
    }

    static void dotyk(View v, int akcja, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and the coordinates
        // matter to the touch handling tested here.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, akcja, x, y, 0));
    }

    /**
     * Down at x=z, then move and up at x=na, with y going from 100 to 150, so the drag covers na−z
     * horizontally and 50 px vertically.
     */
    static void przeciagnij(View v, float z, float na) {
        dotyk(v, MotionEvent.ACTION_DOWN, z, 100);
        dotyk(v, MotionEvent.ACTION_MOVE, na, 150);
        dotyk(v, MotionEvent.ACTION_UP, na, 150);
    }

    String otwarta() { return shadowOf(app).getNextStartedActivity().getComponent().getClassName(); }

    /** 13: stuknięcie otwiera apkę, przeciągnięcie przykleja i zapamiętuje, przytrzymanie chowa do schowajWszystko. */
    @Test
    public void ikona() {
        View v = pokazIkone();
        // Moving 2 px between down and up still counts as a tap and opens MainActivity.
        dotyk(v, MotionEvent.ACTION_DOWN, 10, 10);
        dotyk(v, MotionEvent.ACTION_UP, 12, 10);
        assertEquals(MainActivity.class.getName(), otwarta());

        // A drag from x 300 to x 100 leaves the icon at x 0, and both coordinates are saved in
        // PlywajacaIkona's preferences.
        przeciagnij(v, 300, 100);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
        assertEquals(0, lp.x);
        assertEquals(0, PlywajacaIkona.prefs(app).getInt("x", -1));
        assertEquals(lp.y, PlywajacaIkona.prefs(app).getInt("y", -1));

        dotyk(v, MotionEvent.ACTION_DOWN, 10, 10);
        // Holding for 900 ms with no up event hides the icon. It stays hidden even when the app
        // goes to the background again, until schowajWszystko resets that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(okna().isEmpty());
        LajkAlarm.naWierzchu(app, false);
        idle();
        assertTrue(okna().isEmpty());
        PlywajacaIkona.schowajWszystko();
        PlywajacaIkona.pokazIkone(app);
        // The icon shown again uses the saved x of 0.
        assertEquals(0, ((WindowManager.LayoutParams) okna().get(0).getLayoutParams()).x);
    }

    /** Przyklejenie do bliższej krawędzi; odznaka chowa się przy 0 i pokazuje 9+ powyżej 9. */
    @Test
    public void krawedzIOdznaka() {
        View v = pokazIkone();
        int szer = app.getResources().getDisplayMetrics().widthPixels;
        // The view may not be laid out under Robolectric, so the width falls back to 64 dp.
        int w = v.getWidth() > 0 ? v.getWidth() : PlywajacaIkona.dp(app, 64);
        // Dragging half a screen right snaps to the right edge at screen width minus icon width;
        // dragging half a screen left snaps back to 0.
        przeciagnij(v, 100, 100 + szer / 2);
        assertEquals(szer - w, ((WindowManager.LayoutParams) v.getLayoutParams()).x);
        przeciagnij(v, 100, 100 - szer / 2);
        assertEquals(0, ((WindowManager.LayoutParams) v.getLayoutParams()).x);

        assertNull(tekst(R.id.lajk_odznaka));
        // The badge shows the count up to 9, shows 9+ above that and hides at 0.
        PlywajacaIkona.ustawOdznake(9);
        assertEquals("9", tekst(R.id.lajk_odznaka));
        PlywajacaIkona.ustawOdznake(10);
        assertEquals("9+", tekst(R.id.lajk_odznaka));
        PlywajacaIkona.ustawOdznake(0);
        assertNull(tekst(R.id.lajk_odznaka));
    }

    /** 14: karta zlecenia z odliczaniem i przyciskami, potem karta „przyjęte” z nawigacją i otwarciem apki. */
    @Test
    public void kartaZlecenia() throws Exception {
        // The push carries no notes and no sekundy, so karta_uwagi is hidden and the countdown
        // shows 15 s.
        wynik("type", "order_assigned", "order_id", noweId(), "from_address", "Rynek 1", "to_address", "Lotnisko");
        assertEquals("🏁 Lotnisko", tekst(R.id.karta_do));
        assertNull(tekst(R.id.karta_uwagi));
        assertEquals("15 s", tekst(R.id.karta_odliczanie));
        // Tapping the card body opens the app without answering the order.
        widok(R.id.karta_tresc).performClick();
        assertEquals(MainActivity.class.getName(), otwarta());
        View przyjmij = widok(R.id.karta_przyjmij);
        przyjmij.performClick();
        // Both buttons are disabled after accept, so no second answer can be sent.
        assertFalse(przyjmij.isEnabled());
        assertFalse(widok(R.id.karta_odrzuc).isEnabled());
        czekaj(() -> tekst(R.id.info_tekst) != null);
        assertEquals("✓ Przyjęte\n📍 Rynek 1", tekst(R.id.info_tekst));
        assertEquals("🧭 Nawiguj", tekst(R.id.info_akcja));
        // The second info action opens the app and closes every overlay window.
        widok(R.id.info_akcja2).performClick();
        assertEquals(MainActivity.class.getName(), otwarta());
        assertTrue(okna().isEmpty());
    }

    /** 14: karta pytania z kafelkami (odpowiedź z kafelka) i „Później”. */
    @Test
    public void kartaPytania() throws Exception {
        String id = noweId();
        wynik("type", "pytanie_c", "order_id", id, "nasz_min", "10", "koniec", "14:30", "kafelki", "8,10,12");
        // The title is built from nasz_min and koniec. The tile clicked next is child 2, which is
        // 12 from kafelki 8,10,12, and that number is sent as the answer.
        assertEquals("⏱ Do celu wg nas 10 min (ok. 14:30). Zgadza się?", tekst(R.id.pyt_tytul));
        ((LinearLayout) widok(R.id.pyt_kafelki)).getChildAt(2).performClick();
        idle();
        assertNull(widok(R.id.pyt_kafelki));
        czekaj(() -> "✓ Dzięki — 12 min.".equals(tekst(R.id.info_tekst)));
        assertEquals("{\"typ\":\"C\",\"odpowiedz\":\"12\"}", zapytania("/pytanie").get(0)[3]);

        // A second question, with zadane_at 2, is put off with Później: the card closes and
        // nothing is sent, so /pytanie still holds one request.
        wynik("type", "pytanie_c", "order_id", id, "zadane_at", "2");
        widok(R.id.pyt_pozniej).performClick();
        assertTrue(okna().isEmpty());
        assertEquals(1, zapytania("/pytanie").size());
    }

    /** Wiadomość nie zakrywa karty zlecenia ani pytania; komunikat zakrywa pytanie, nie zlecenie, i sam znika. */
    @Test
    public void zakrywanie() throws Exception {
        String id = noweId();
        wynik("type", "order_assigned", "order_id", id);
        wynik("type", "wiadomosc", "id", noweId(), "tekst", "Hej");
        // A message and a notice arrive over an order card; the order card stays and no info text
        // is shown.
        PlywajacaIkona.komunikat(app, "Uwaga", 1000);
        assertNotNull(widok(R.id.karta_przyjmij));
        assertNull(widok(R.id.info_tekst));

        // LajkAlarm.stop removes the order, so the question scenario starts with no order card.
        LajkAlarm.stop(app, 0, "");
        wynik("type", "pytanie_c", "order_id", id);
        wynik("type", "wiadomosc", "id", noweId(), "tekst", "Hej");
        assertNotNull(widok(R.id.pyt_kafelki));
        // The notice covers the question card. After its 1000 ms lifetime nothing is left on
        // screen, not even the question.
        PlywajacaIkona.komunikat(app, "Uwaga", 1000);
        assertEquals("Uwaga", tekst(R.id.info_tekst));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(okna().isEmpty());

        // With glosowka set, the text gets a microphone line with the sender's name above the
        // message.
        wynik("type", "wiadomosc", "id", noweId(), "od", "Ania", "tekst", "Hej", "glosowka", "1");
        assertEquals("🎤 Ania\nHej", tekst(R.id.info_tekst));
    }
}
