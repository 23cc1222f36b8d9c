/*
 * Draws two kinds of windows over other apps through the system WindowManager: one draggable icon
 * with an unread badge, and one card near the bottom of the screen. All state sits in static
 * fields, so the icon and the card are singletons shared by every caller, and each new card first
 * removes the previous one. Card hide timers and the order countdown are posted on LajkAlarm.MAIN
 * and cancelled whenever the card goes. Most show methods check overlay permission, the enabled
 * preference and LajkAlarm.naWierzchu before inflating a layout. A touch listener on the icon
 * tells tap, long press and drag apart, and saves the snapped position that the next pokazIkone
 * restores.
 */
package pl.mirotor.kierowca;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Pływające okna nad innymi apkami: ikona Lajka i karty zdarzeń.
 *
 * A) IKONA Lajk — przeciągana, przyklejana do lewej/prawej krawędzi, miejsce zapamiętane;
 *    odznaka z liczbą nieprzeczytanych. Akcje:
 *      - stuknięcie → otwiera apkę
 *      - PRZYTRZYMANIE → chowa ikonę
 *
 * B) KARTA danego zdarzenia, nad dołem ekranu:
 *      zlecenie → adresy, [przyjmij] [odrzuć] i odliczanie
 *      inne     → tekst z akcją; chowa się sama po zadanym czasie.
 *
 * GDY JESTEŚ W NASZEJ APCE (LajkAlarm.naWierzchu) — ikona i karty nie są
 * rysowane (poza kartą testowego zlecenia).
 */
final class PlywajacaIkona {
    /**
     * Only static state and helpers, so it is never instantiated.
     */
    private PlywajacaIkona() {}

    /**
     * Private preference file holding the enabled flag and the icon's last saved x and y.
     */
    static final String PREFS = "lajk_ikona";
    static final String K_WLACZONA = "wlaczona";   // domyślnie TAK
    private static final String K_X = "x";
    private static final String K_Y = "y";
    private static final String TAG = "LajkIkona";

    // ── prefy / uprawnienia ──
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    static boolean dozwolona(Context ctx) {
        // Overlay permission from system settings; the show methods return before inflating
        // anything when it is false.
        return Settings.canDrawOverlays(ctx);
    }
    static boolean wlaczona(Context ctx) {
        // A missing key counts as enabled, so the icon appears as soon as permission is granted.
        return prefs(ctx).getBoolean(K_WLACZONA, true);
    }
    static void ustawWlaczona(Context ctx, boolean tak) {
        prefs(ctx).edit().putBoolean(K_WLACZONA, tak).apply();
        // Disabling removes the icon and any card by queuing schowajWszystko on LajkAlarm.MAIN;
        // enabling again draws nothing until the next show call.
        if (!tak) LajkAlarm.MAIN.post(PlywajacaIkona::schowajWszystko);
    }
    /** Karty ekranowe tylko gdy ktoś widzi POZA naszą apką. */
    static boolean mozeKarte(Context ctx) {
        // Shared gate for cards; pokazZlecenie bypasses it for the test order, and przyjete and
        // komunikat repeat the same three checks inline.
        return dozwolona(ctx) && wlaczona(ctx) && !LajkAlarm.naWierzchu;
    }

    // ── rysowanie: ikona ──
    private static WindowManager wm(Context ctx) {
        // Always taken from the application context, so the overlay windows are not tied to the
        // caller's activity.
        return (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }
    private static int typOkna() {
        // TYPE_APPLICATION_OVERLAY is required for overlays from API 26 on; older systems use
        // TYPE_PHONE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }
    static int dp(Context ctx, float dp) {
        // Converts dp to pixels and truncates, e.g. 72 dp at density 3.0 gives 216 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }
    /**
     * The attached icon view, or null; pokazIkone treats non-null as already shown and only
     * refreshes the badge.
     */
    private static View ikona;
    private static TextView odznaka;
    private static WindowManager.LayoutParams ikonaLp;
    private static boolean schowanaRecznie = false; // przytrzymanie → schowana aż do schowajWszystko()

    static void pokazIkone(Context ctx) {
        Context app = ctx.getApplicationContext();
        // W NASZEJ apce ikony nie ma w ogóle.
        if (LajkAlarm.naWierzchu || !dozwolona(app) || !wlaczona(app) || !LocationForegroundService.running) return;
        // After a long press the icon stays away until schowajWszystko clears this flag, e.g.
        // through ustawWlaczona(false).
        if (schowanaRecznie) return;
        // Already attached: only the badge is refreshed, so repeated calls never add a second
        // window.
        if (ikona != null) { ustawOdznake(LajkAlarm.nieprzeczytane()); return; }
        try {
            LayoutInflater inf = LayoutInflater.from(app);
            View v = inf.inflate(R.layout.lajk_ikona, null);
            odznaka = v.findViewById(R.id.lajk_odznaka);
            DisplayMetrics dm = app.getResources().getDisplayMetrics();
            // NOT_FOCUSABLE leaves key input with the app underneath; LAYOUT_NO_LIMITS lets the
            // icon be dragged partly past a screen edge.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    typOkna(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            SharedPreferences p = prefs(app);
            // Without a saved spot it starts 72 dp in from the right edge and a third of the way
            // down; e.g. 1080×2340 px at density 3 gives x=864, y=780.
            lp.x = p.getInt(K_X, dm.widthPixels - dp(app, 72));
            lp.y = p.getInt(K_Y, dm.heightPixels / 3);
            // The listener keeps this same lp and mutates it while dragging.
            v.setOnTouchListener(new Przeciaganie(app, lp));
            wm(app).addView(v, lp);
            // Set only after addView succeeds, so a failed add leaves ikona null and the next call
            // retries.
            ikona = v; ikonaLp = lp;
            ustawOdznake(LajkAlarm.nieprzeczytane());
        } catch (Exception e) { Log.w(TAG, "pokazIkone: " + e.getMessage()); ikona = null; }
    }
    static void ustawOdznake(int n) {
        if (odznaka == null) return;
        // Zero or less hides the badge; above 9 shows "9+", e.g. 12 → "9+", 3 → "3".
        if (n <= 0) odznaka.setVisibility(View.GONE);
        else { odznaka.setText(n > 9 ? "9+" : String.valueOf(n)); odznaka.setVisibility(View.VISIBLE); }
    }
    static void schowajIkone() {
        if (ikona == null) return;
        // Errors on removal are ignored and the references cleared anyway; schowanaRecznie is left
        // untouched.
        try { wm(ikona.getContext()).removeView(ikona); } catch (Exception ignore) {}
        ikona = null; odznaka = null;
    }
    /**
     * The only place that clears schowanaRecznie; the null kind removes a card of any kind.
     */
    static void schowajWszystko() { schowanaRecznie = false; schowajIkone(); schowajKarte(null); }

    // ── rysowanie: karta ──
    private static View karta;
    /**
     * Kind of the visible card ("zlecenie", "pytanie" or "info"), empty when none; used to skip
     * hiding or covering a card of another kind.
     */
    private static String rodzajKarty = "";
    /**
     * Pending auto-hide and countdown runnables for the current card; schowajKarte removes both.
     */
    private static Runnable chowanieKarty, odliczanie;

    private static void pokazKarte(Context ctx, View v, String rodzaj, long autoChowanieMs) {
        Context app = ctx.getApplicationContext();
        // Removing the old card first also cancels its timers, so a stale timer cannot remove the
        // new card.
        schowajKarte(null);
        try {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    typOkna(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.BOTTOM;
            // With BOTTOM gravity, y is an offset up from the bottom edge.
            lp.y = dp(app, 88); // odstęp od dołu ekranu
            wm(app).addView(v, lp);
            karta = v; rodzajKarty = rodzaj;
            // Zero or less keeps the card until it is hidden or replaced, as with the order card.
            if (autoChowanieMs > 0) {
                chowanieKarty = () -> schowajKarte(rodzaj);
                LajkAlarm.MAIN.postDelayed(chowanieKarty, autoChowanieMs);
            }
        } catch (Exception e) { Log.w(TAG, "pokazKarte " + rodzaj + ": " + e.getMessage()); karta = null; rodzajKarty = ""; }
    }
    static void schowajKarte(String rodzaj) {
        if (karta == null) return;
        // A non-null kind that differs leaves the card alone, e.g. a stale "info" button does
        // nothing after an order card replaced it.
        if (rodzaj != null && !rodzaj.equals(rodzajKarty)) return;
        if (chowanieKarty != null) LajkAlarm.MAIN.removeCallbacks(chowanieKarty);
        if (odliczanie != null) LajkAlarm.MAIN.removeCallbacks(odliczanie);
        chowanieKarty = null; odliczanie = null;
        try { wm(karta.getContext()).removeView(karta); } catch (Exception ignore) {}
        karta = null; rodzajKarty = "";
    }

    // ── warianty kart ──

    private static LayoutInflater inflater(Context ctx) {
        return LayoutInflater.from(ctx.getApplicationContext());
    }

    /** Wypełnia kartę NOWEGO zlecenia danymi zlecenia. */
    static void wypelnijKarteZlecenia(View v, LajkAlarm.Zlecenie z) {
        ((TextView) v.findViewById(R.id.karta_tytul)).setText(
                z.id == LajkAlarm.TEST_ID ? "🔔 TEST — nowe zlecenie" : "🚕 Nowe zlecenie");
        TextView info = v.findViewById(R.id.karta_info);
        String sz = z.szczegoly();
        info.setText(sz);
        // An empty details line is collapsed with GONE; destination and notes below follow the
        // same rule.
        info.setVisibility(sz.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) v.findViewById(R.id.karta_z)).setText("📍 " + z.z);
        TextView doT = v.findViewById(R.id.karta_do);
        doT.setText("🏁 " + z.doAdres);
        doT.setVisibility(z.doAdres.isEmpty() ? View.GONE : View.VISIBLE);
        TextView uw = v.findViewById(R.id.karta_uwagi);
        uw.setText("💬 " + z.uwagi);
        uw.setVisibility(z.uwagi.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) v.findViewById(R.id.karta_odliczanie)).setText(z.sekundyZostalo() + " s");
    }

    /** Karta NOWEGO zlecenia, z przyciskami. */
    static void pokazZlecenie(Context ctx, LajkAlarm.Zlecenie z) {
        // test (id == -1) zawsze pokazuj — nawet gdy stoisz w apce
        if (!mozeKarte(ctx) && z.id != LajkAlarm.TEST_ID) return;
        // The test order skips mozeKarte, so it ignores the enabled flag and naWierzchu, but still
        // needs overlay permission.
        if (!dozwolona(ctx)) return;
        Context app = ctx.getApplicationContext();
        View v = inflater(app).inflate(R.layout.lajk_karta_zlecenia, null);
        wypelnijKarteZlecenia(v, z);
        TextView przyjmij = v.findViewById(R.id.karta_przyjmij);
        TextView odrzuc = v.findViewById(R.id.karta_odrzuc);
        przyjmij.setOnClickListener(x -> {
            // Both buttons go disabled together so no second accept or a reject can be sent while
            // the request runs.
            przyjmij.setEnabled(false); odrzuc.setEnabled(false);
            przyjmij.setText("Przyjmuję…");
            LajkAlarm.przyjmij(app, z.id, (ok, t) -> {
                // Only a failure restores the buttons and label; on success the card is left as it
                // is.
                if (!ok) { przyjmij.setEnabled(true); odrzuc.setEnabled(true); przyjmij.setText("✓ PRZYJMIJ"); }
            });
        });
        // Reject passes no callback, so the buttons stay disabled whatever the outcome.
        odrzuc.setOnClickListener(x -> { przyjmij.setEnabled(false); odrzuc.setEnabled(false); LajkAlarm.odrzuc(app, z.id, null); });
        v.findViewById(R.id.karta_tresc).setOnClickListener(x -> LajkAlarm.otworzApkeTeraz(app));
        pokazKarte(app, v, "zlecenie", 0);
        // licznik odświeżany co pół sekundy, dopóki karta jest na ekranie i czas nie minął
        TextView licznik = v.findViewById(R.id.karta_odliczanie);
        // Assigned after pokazKarte, because its schowajKarte(null) would otherwise clear this
        // runnable.
        odliczanie = new Runnable() {
            @Override public void run() {
                // Stops once this card was hidden, replaced or never attached, since karta then
                // differs from v.
                if (karta != v) return;
                int s = z.sekundyZostalo();
                licznik.setText(s + " s");
                // Reschedules every 500 ms while time remains; at 0 it stops and the card stays
                // showing "0 s".
                if (s > 0) LajkAlarm.MAIN.postDelayed(this, 500);
            }
        };
        LajkAlarm.MAIN.post(odliczanie);
    }

    /** Zlecenie PRZYJĘTE. */
    static void przyjete(Context ctx, LajkAlarm.Zlecenie z) {
        Context app = ctx.getApplicationContext();
        if (!dozwolona(app) || !wlaczona(app) || LajkAlarm.naWierzchu) return;
        View v = inflater(app).inflate(R.layout.lajk_karta_info, null);
        ((TextView) v.findViewById(R.id.info_tekst)).setText("✓ Przyjęte"
                + ((z != null && !z.z.isEmpty()) ? "\n📍 " + z.z : ""));
        TextView a1 = v.findViewById(R.id.info_akcja);
        TextView a2 = v.findViewById(R.id.info_akcja2);
        Intent nawi = LajkAlarm.nawigacja(z);
        // With a navigation intent both actions are shown; otherwise only the first, and a2 keeps
        // its layout visibility.
        if (nawi != null) {
            a1.setText("🧭 Nawiguj");
            a1.setOnClickListener(bb -> {
                schowajKarte("info");
                // If starting navigation throws, e.g. when no app handles the intent, this app is
                // opened instead.
                try { app.startActivity(nawi); } catch (Exception e) { LajkAlarm.otworzApkeTeraz(app); }
            });
            a2.setVisibility(View.VISIBLE);
            a2.setText("Otwórz apkę");
            a2.setOnClickListener(bb -> { schowajKarte("info"); LajkAlarm.otworzApkeTeraz(app); });
        } else {
            a1.setText("Otwórz apkę");
            a1.setOnClickListener(bb -> { schowajKarte("info"); LajkAlarm.otworzApkeTeraz(app); });
        }
        // Hides itself after 10 s.
        pokazKarte(app, v, "info", 10000);
    }

    /** Pytanie o czas dojazdu do celu (wariant C). */
    static void pokazPytanieC(Context ctx, long orderId, int nasz, String koniec, int[] kafelki, long czasMs) {
        Context app = ctx.getApplicationContext();
        if (!mozeKarte(app)) return;
        View v = inflater(app).inflate(R.layout.lajk_karta_pytania, null);
        ((TextView) v.findViewById(R.id.pyt_tytul)).setText("⏱ Do celu wg nas " + nasz + " min"
                + (koniec.isEmpty() ? "" : " (ok. " + koniec + ")") + ". Zgadza się?");
        LinearLayout rzad = v.findViewById(R.id.pyt_kafelki);
        for (int m : kafelki) {
            // Inflated against rzad with attachToRoot false, so it gets the row's layout params
            // and is attached once by addView below.
            TextView t = (TextView) inflater(app).inflate(R.layout.lajk_kafelek, rzad, false);
            // The tile equal to our estimate is highlighted and answers "ok"; others answer their
            // minutes, e.g. nasz=12, kafelki {10,12,15} → "10", "✓ 12", "15" sending "10", "ok",
            // "15".
            boolean nasze = (m == nasz);
            t.setText(nasze ? "✓ " + m : String.valueOf(m));
            if (nasze) {
                t.setBackgroundResource(R.drawable.lajk_przycisk_ciemny);
                t.setTextColor(Color.WHITE);
            }
            String odp = nasze ? "ok" : String.valueOf(m);
            t.setOnClickListener(bb -> LajkAlarm.odpowiedzC(app, orderId, odp));
            rzad.addView(t);
        }
        // "Later" hides only a question card.
        v.findViewById(R.id.pyt_pozniej).setOnClickListener(bb -> schowajKarte("pytanie"));
        // czasMs of zero or less keeps the card until it is hidden or replaced.
        pokazKarte(app, v, "pytanie", czasMs);
    }

    /** Wiadomość — tylko jeśli nie ma zlecenia/pytania na ekranie. */
    static void wiadomosc(Context ctx, String tytul, String tekst, int nieprzeczytane) {
        Context app = ctx.getApplicationContext();
        // Updated before the gates, so the badge changes even when no card may be drawn.
        ustawOdznake(nieprzeczytane); // odznaka zawsze aktualna
        if (!mozeKarte(app)) return;
        // A message never covers an order or question card, but replaces an earlier info card.
        if ("zlecenie".equals(rodzajKarty) || "pytanie".equals(rodzajKarty)) return;
        View v = inflater(app).inflate(R.layout.lajk_karta_info, null);
        ((TextView) v.findViewById(R.id.info_tekst)).setText(tytul + "\n" + tekst);
        TextView a = v.findViewById(R.id.info_akcja);
        a.setText("Otwórz");
        a.setOnClickListener(bb -> { schowajKarte("info"); LajkAlarm.otworzApkeTeraz(app); });
        // Tapping anywhere on the card does the same as the button.
        v.setOnClickListener(bb -> { schowajKarte("info"); LajkAlarm.otworzApkeTeraz(app); });
        pokazKarte(app, v, "info", 7000);
    }

    /** Komunikat informacyjny — nie przykrywa karty zlecenia. */
    static void komunikat(Context ctx, String tekst, long ms) {
        Context app = ctx.getApplicationContext();
        if (!dozwolona(app) || !wlaczona(app) || LajkAlarm.naWierzchu) return;
        // Unlike wiadomosc, a question card can be replaced here; only an order card blocks it.
        if ("zlecenie".equals(rodzajKarty)) return;
        View v = inflater(app).inflate(R.layout.lajk_karta_info, null);
        ((TextView) v.findViewById(R.id.info_tekst)).setText(tekst);
        // No action button; ms of zero or less keeps the text until it is replaced or hidden.
        v.findViewById(R.id.info_akcja).setVisibility(View.GONE);
        pokazKarte(app, v, "info", ms);
    }

    // ── przeciąganie po krawędziach + przytrzymanie + stuknięcie ──
    private static final class Przeciaganie implements View.OnTouchListener {
        private final Context app;
        private final WindowManager.LayoutParams lp;
        private final int slop;
        private float startX, startY;
        /**
         * lp position at ACTION_DOWN; each move adds the total offset to these instead of
         * accumulating steps.
         */
        private int lpX, lpY;
        private boolean ruch, przytrzymane;
        private final Runnable przytrzymanie;
        Przeciaganie(Context app, WindowManager.LayoutParams lp) {
            this.app = app; this.lp = lp;
            this.slop = ViewConfiguration.get(app).getScaledTouchSlop();
            this.przytrzymanie = () -> {
                przytrzymane = true;
                // The shared flag keeps pokazIkone silent; przytrzymane makes the coming release
                // do nothing.
                schowanaRecznie = true;
                schowajIkone();
                Toast.makeText(app, "Ikona schowana — wróci, gdy znowu wyjdziesz z apki.", Toast.LENGTH_SHORT).show();
            };
        }
        @Override public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = e.getRawX(); startY = e.getRawY(); lpX = lp.x; lpY = lp.y;
                    ruch = false; przytrzymane = false;
                    LajkAlarm.MAIN.postDelayed(przytrzymanie, 900);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - startX, dy = e.getRawY() - startY;
                    // Once movement passes slop on either axis the rest of the gesture is a drag
                    // and the long press is cancelled.
                    if (!ruch && (Math.abs(dx) > slop || Math.abs(dy) > slop)) {
                        ruch = true;
                        LajkAlarm.MAIN.removeCallbacks(przytrzymanie);
                    }
                    // Skips updates if the icon was removed mid-gesture.
                    if (ruch && ikona != null) {
                        lp.x = lpX + (int) dx;
                        // y is clamped at 0 so the icon cannot go above the top; x is left free
                        // and snapped on release.
                        lp.y = Math.max(0, lpY + (int) dy);
                        try { wm(app).updateViewLayout(v, lp); } catch (Exception ignore) {}
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    LajkAlarm.MAIN.removeCallbacks(przytrzymanie);
                    if (przytrzymane) return true;
                    if (!ruch) {
                        // Only ACTION_UP counts as a tap; a cancel without movement does nothing.
                        if (e.getActionMasked() == MotionEvent.ACTION_UP) LajkAlarm.otworzApkeTeraz(app);
                        return true;
                    }
                    // po przeciągnięciu → przyklej do najbliższej krawędzi
                    DisplayMetrics dm = app.getResources().getDisplayMetrics();
                    // Falls back to 64 dp when the view has no measured width yet.
                    int szer = v.getWidth() > 0 ? v.getWidth() : dp(app, 64);
                    // Snaps by the icon's center, e.g. screen 1080 px, icon 192 px: x=300 → center
                    // 396 < 540 → 0; x=500 → center 596 → 888.
                    lp.x = (lp.x + szer / 2) < (dm.widthPixels / 2) ? 0 : dm.widthPixels - szer;
                    try { if (ikona != null) wm(app).updateViewLayout(v, lp); } catch (Exception ignore) {}
                    // Saves the snapped x and dragged y, which pokazIkone restores when it next
                    // creates the icon.
                    prefs(app).edit().putInt(K_X, lp.x).putInt(K_Y, lp.y).apply();
                    return true;
            }
            // Other actions, such as extra pointers, are not consumed.
            return false;
        }
    }
}
