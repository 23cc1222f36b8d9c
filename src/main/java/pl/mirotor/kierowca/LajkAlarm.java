/*
 * Handles dispatch pushes while the driver app is in the background. Each payload is routed by
 * type to an order alarm, a travel-time question or a chat message, shown as a notification, a
 * floating card or a full-screen activity, and its outcome is reported to a diagnostics endpoint.
 * The ringing order lives in the shared aktywne field, which zlecenie and stop change under the
 * class lock, and a bounded in-memory key list drops repeated pushes. przyjmij, odrzuc and
 * odpowiedzC send the driver's answers to the server on one background thread, then stop the alarm
 * or show a short message through the main-thread handler. While the app is in the foreground,
 * naWierzchu clears these native alerts and every push except a test alarm is skipped.
 */
package pl.mirotor.kierowca;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Native alarm for new orders, dispatcher questions and chat messages:
 * notifications, the floating card and the full-screen alarm activity.
 */
final class LajkAlarm {

    static final String TAG = "LajkAlarm";

    // Each channel has a silent "_t1" variant, used when the app plays the
    // sound itself (DzwiekAlarmu.graj returned true).
    static final String KANAL_ALARM = "zlecenie_alarm_1";
    static final String KANAL_INFO = "lajk_info_1";
    static final String KANAL_WIADOMOSCI = "czat_dzwiek_1";
    static final String KANAL_ALARM_T = "zlecenie_alarm_t1";
    static final String KANAL_INFO_T = "lajk_info_t1";
    static final String KANAL_WIADOMOSCI_T = "czat_t1";

    /**
     * Each kind of notification has one fixed id, so a new one replaces the previous one of the
     * same kind, and cancel with that id removes whichever is showing.
     */
    static final int ID_ALARM = 5100;
    static final int ID_INFO = 5400;
    static final int ID_PYTANIE = 5200;
    static final int ID_WIADOMOSC = 5300;

    /** id used for test alarms so it never collides with a real order */
    static final long TEST_ID = -1L;

    /**
     * Floating-card, activity and Wynik callbacks are posted here so they run on the main looper,
     * whichever thread called in.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread, so accept, reject and answer requests go out one at a time in the
     * order they were submitted.
     */
    private static final ExecutorService SIEC = Executors.newSingleThreadExecutor();

    /**
     * Set only by naWierzchu(Context, boolean); read from push handling and diag threads without a
     * lock, hence volatile.
     */
    static volatile boolean naWierzchu = false;
    /**
     * The order currently ringing, or null. zlecenie and stop change it under the class lock;
     * przyjmij and obsluz read it without the lock.
     */
    static volatile Zlecenie aktywne = null;

    /** Keys of orders, questions and messages already handled (last 80, in memory only). */
    private static final Deque<String> ZALATWIONE = new ArrayDeque<>();

    /**
     * Unread chat count since the app was last in the foreground; it grows in wiadomosc and is
     * reset to 0 only by naWierzchu(ctx, true).
     */
    private static int nieprzeczytane = 0;
    private static String ostatniaWiadomosc = "";

    /** Stops the alarm once the offer's time is up. */
    private static Runnable koniecCzasu = null;

    /**
     * Separate thread for diagnostics, so a slow diag POST never delays an accept or reject queued
     * on SIEC.
     */
    private static final ExecutorService DIAG = Executors.newSingleThreadExecutor();

    private LajkAlarm() {}

    static String tekst(String s) { return s == null ? "" : s.trim(); }

    /**
     * Parses a trimmed long, returning dom for null, empty or non-numeric input: " 42 " gives 42,
     * while "abc" or "4.5" gives dom.
     */
    static long dlugi(String s, long dom) {
        try { return (s == null || s.isEmpty()) ? dom : Long.parseLong(s.trim()); }
        catch (NumberFormatException e) { return dom; }
    }

    /**
     * Missing or unparsable values become NaN, which nawigacja treats as "no coordinates".
     */
    static double ulamek(String s) {
        try { return (s == null || s.isEmpty()) ? Double.NaN : Double.parseDouble(s.trim()); }
        catch (NumberFormatException e) { return Double.NaN; }
    }

    /**
     * Checks and records a key in one locked step, so two threads delivering the same push cannot
     * both get true. When a 81st key is added, the oldest key is dropped, and that key could pass
     * again.
     */
    private static boolean pierwszyRaz(String klucz) {
        synchronized (LajkAlarm.class) {
            if (ZALATWIONE.contains(klucz)) return false;
            ZALATWIONE.addLast(klucz);
            while (ZALATWIONE.size() > 80) ZALATWIONE.removeFirst();
            return true;
        }
    }

    /**
     * Records a key without asking whether it is new; stop and naWierzchu use it so a repeat push
     * of an assignment that has already ended counts as a duplicate.
     */
    private static synchronized void zalatwione(String klucz) {
        if (!ZALATWIONE.contains(klucz)) ZALATWIONE.addLast(klucz);
        while (ZALATWIONE.size() > 80) ZALATWIONE.removeFirst();
    }

    /** Routes a push payload by its type and reports the outcome to diag. */
    static void obsluz(Context ctx, Map<String, String> d, String zrodlo) {
        // The application context is what reaches the delayed runnables, executors and UI posts
        // below, so none of them holds the caller's context.
        Context app = ctx.getApplicationContext();
        String typ = tekst(d.get("type"));
        String wynik;
        switch (typ) {
            case "order_assigned":
                // Zlecenie.z gives id 0 when order_id is missing or not a number, and zlecenie
                // then answers "brak_id".
                wynik = zlecenie(app, Zlecenie.z(d));
                break;
            case "alarm_stop":
                // A stop for another assignment of the same order is ignored.
                Zlecenie z = aktywne;
                String p = tekst(d.get("przydzial"));
                // Example: active order 42 with przydzial "a" and a stop carrying przydzial "b" is
                // ignored; a stop with no przydzial, or an active order with none, falls through
                // to the normal stop.
                if (z != null && !p.isEmpty() && !z.przydzial.isEmpty() && !p.equals(z.przydzial)) {
                    wynik = "stop_innego_przydzialu"; break;
                }
                // Computed before stop, because stop clears aktywne. Id 0 matches any, as in stop.
                long oid = dlugi(d.get("order_id"), 0);
                // Example: active order 42 and order_id 42 or missing gives "zatrzymany"; order_id
                // 7 gives "nic_nie_dzwonilo", and stop then returns without doing anything.
                wynik = (z != null && (oid == 0 || z.id == oid))
                        ? "zatrzymany" : "nic_nie_dzwonilo";
                stop(app, oid, "");
                break;
            case "pytanie_c":
                wynik = pytanieC(app, d);
                break;
            case "wiadomosc":
                wynik = wiadomosc(app, d);
                break;
            default:
                wynik = "nieznany_typ";
        }
        Log.i(TAG, "obsluz " + typ + " zlecenie=" + d.get("order_id") + " " + zrodlo + " → " + wynik);
        // Chat messages are identified by their own "id" key, and every other type by order_id;
        // diag skips the report when this equals the test id "-1".
        String id = tekst(typ.equals("wiadomosc") ? d.get("id") : d.get("order_id"));
        diag(app, typ, id, zrodlo, wynik);
    }

    /** Show the order alarm. No-op duplicates while one is active. */
    static synchronized String zlecenie(Context ctx, Zlecenie z) {
        // The checks run in a fixed order: no id, app in foreground (a test alarm still rings),
        // the same assignment already ringing, then a duplicate. Test alarms skip the duplicate
        // check so they can be repeated.
        if (z.id == 0) return "brak_id";
        if (naWierzchu && z.id != TEST_ID) return "apka_na_wierzchu";
        // already ringing this exact order? do not restart
        Zlecenie teraz = aktywne;
        // The same order with a different przydzial is a new assignment and goes on to ring again.
        if (teraz != null && teraz.id == z.id && teraz.przydzial.equals(z.przydzial)) return "juz_dzwoni";

        if (z.id != TEST_ID && !pierwszyRaz(z.klucz())) return "duplikat";

        // Set before any sound starts, so a stop that takes the lock after this method finds this
        // order to end.
        aktywne = z;
        // The channel chosen below must exist before notify is called on Android 8 and later.
        kanaly(ctx);

        boolean telefon = DzwiekAlarmu.graj(ctx, "alarm_zlecenie", true);
        boolean ikona = PlywajacaIkona.mozeKarte(ctx);
        // Full screen unless the floating card can be shown on a screen that is on and unlocked.
        boolean fullscreen = !(ikona && ekranWUzyciu(ctx));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            try {
                // The silent _T channel is used when DzwiekAlarmu.graj returned true, so the
                // channel does not play its own ringtone over that sound.
                nm.notify(ID_ALARM, budujAlarm(ctx, z, fullscreen,
                        telefon ? KANAL_ALARM_T : KANAL_ALARM));
            } catch (Exception e) {
                Log.w(TAG, "notify alarm: " + e.getMessage());
            }
        }
        // The card is shown unless the full-screen alarm is used and allowed.
        boolean karta = ikona && !(fullscreen && pelnyEkranDozwolony(ctx));
        if (karta) {
            MAIN.post(() -> PlywajacaIkona.pokazZlecenie(ctx, z));
        }

        // Auto-cancel shortly after the offer expires.
        if (koniecCzasu != null) MAIN.removeCallbacks(koniecCzasu);
        final long id = z.id;
        koniecCzasu = () -> stop(ctx, id, "⏱ Czas minął — zlecenie wróciło do dyspozytora.");
        // With the default 15 s offer, doKiedy is about now + 15000, so the stop fires about 16500
        // ms later; a deadline already passed still waits at least 1000 ms.
        MAIN.postDelayed(koniecCzasu, Math.max(1000, z.doKiedy - System.currentTimeMillis() + 1500));
        // Example result: "dzwoni+karta+glosnik_telefonu" for a card alarm on an unlocked screen
        // with the app playing the sound.
        return "dzwoni" + (karta ? "+karta" : "") + (fullscreen ? "+pelny_ekran" : "") + (telefon ? "+glosnik_telefonu" : "");
    }

    /** Stop the ring (answered / rejected / expired / cancelled). */
    static void stop(Context ctx, long id, String komunikat) { stop(ctx, id, komunikat, true); }

    // Under the class lock, like zlecenie, so a new alarm never starts between the check and the
    // cleanup of the old one.
    static synchronized void stop(Context ctx, long id, String komunikat, boolean zamknijAktywnosc) {
        Zlecenie z = aktywne;
        // Id 0 matches whatever order is active; any other id must equal the active order, or
        // nothing happens.
        if (z == null || (id != 0 && z.id != id)) return;
        // Cleared before the sound and notification are stopped.
        aktywne = null;
        // Recording the key makes a late repeat of this push answer "duplikat" instead of ringing
        // again.
        zalatwione(z.klucz());
        DzwiekAlarmu.cisza("alarm_zlecenie");
        if (koniecCzasu != null) { MAIN.removeCallbacks(koniecCzasu); koniecCzasu = null; }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(ID_ALARM);
        // Closing the activity, hiding the card and showing the message happen later on the main
        // thread, after the lock is released.
        MAIN.post(() -> {
            if (zamknijAktywnosc) AlarmActivity.zamknij();
            PlywajacaIkona.schowajKarte("zlecenie");
            if (komunikat != null && !komunikat.isEmpty()) {
                PlywajacaIkona.komunikat(ctx, komunikat, 5000);
            }
        });
    }

    /** Accept from the notification action buttons or the card, without opening the app. */
    static void przyjmij(Context ctx, long id, Wynik wynik) {
        Context app = ctx.getApplicationContext();
        // Taken when the tap arrives, before the network call; if a different order is active, z
        // is null and the success note has no address or navigate button.
        Zlecenie z = (aktywne != null && aktywne.id == id) ? aktywne : null;

        // A test alarm is ended locally with no request, and the activity is left open, as on a
        // real accept.
        if (id == TEST_ID) {
            stop(app, id, "", false);
            MAIN.post(() -> PlywajacaIkona.komunikat(app, "✓ To był test — alarm działa.", 4000));
            if (wynik != null) MAIN.post(() -> wynik.gotowe(true, "test"));
            return;
        }

        // The request runs on SIEC; stop, info and the status update below also run on that thread
        // once the answer comes back.
        SIEC.execute(() -> {
            int kod = post(app, "/dispatch/orders/" + id + "/accept", "{}");
            if (kod >= 200 && kod < 300) {
                stop(app, id, "", false);
                MAIN.post(() -> PlywajacaIkona.przyjete(app, z));
                info(app, "✓ Przyjęte" + (z != null ? ": " + z.z : ""),
                        "Dotknij, żeby otworzyć zlecenie w apce.", z);
                if (wynik != null) MAIN.post(() -> wynik.gotowe(true, ""));
                // The en_route status is sent only after a successful accept and only when the
                // push did not set od_razu_jade to "0".
                if (z != null && z.odRazuJade) {
                    // Best-effort; the result is ignored.
                    post(app, "/dispatch/orders/" + id + "/status", "{\"status\":\"en_route\"}");
                }
            } else {
                final String t;
                if (kod == -1) {
                    t = "Brak internetu — spróbuj jeszcze raz.";
                } else if (kod == 409) {
                    t = "Nie udało się — zlecenie już na Ciebie nie czeka.";
                } else {
                    t = "Nie udało się przyjąć (błąd " + kod + "). Otwórz apkę.";
                }
                // Any server answer other than 2xx, including 409 or the local 401 for a missing
                // token, stops the alarm with the message; code -1 leaves it ringing until the
                // offer expires.
                if (kod != -1) stop(app, id, t); // no network: keep ringing, only show the message
                else MAIN.post(() -> PlywajacaIkona.komunikat(app, t, 4000));
                if (wynik != null) MAIN.post(() -> wynik.gotowe(false, t));
            }
        });
    }

    /**
     * Rejects the order on the server and then always stops the alarm, whatever the result. A
     * server error other than -1 stops it with no message, and Wynik gets ok false.
     */
    static void odrzuc(Context ctx, long id, Wynik wynik) {
        Context app = ctx.getApplicationContext();
        if (id == TEST_ID) {
            stop(app, id, "Test zakończony.");
            if (wynik != null) MAIN.post(() -> wynik.gotowe(true, "test"));
            return;
        }
        SIEC.execute(() -> {
            int kod = post(app, "/dispatch/orders/" + id + "/reject", "{}");
            boolean ok = kod >= 200 && kod < 300;
            stop(app, id, ok ? "Odrzucone."
                    : (kod == -1 ? "Brak internetu — odrzucenie nie doszło." : ""));
            if (wynik != null) MAIN.post(() -> wynik.gotowe(ok, ""));
        });
    }

    /**
     * True when the screen is on and not locked. Any error answers true.
     */
    private static boolean ekranWUzyciu(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            // A missing PowerManager counts as screen on; a missing KeyguardManager counts as
            // unlocked.
            boolean wlaczony = pm == null || pm.isInteractive();
            boolean zablokowany = km != null && km.isKeyguardLocked();
            return wlaczony && !zablokowany;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Builds the ongoing, insistent order notification with a countdown to doKiedy, reject and
     * accept buttons, and a full-screen intent to AlarmActivity when pelnyEkran is set.
     */
    private static Notification budujAlarm(Context ctx, Zlecenie z, boolean pelnyEkran, String kanal) {
        String szczegoly = z.szczegoly();

        StringBuilder dlugi = new StringBuilder();
        dlugi.append("📍 ").append(z.z);
        if (!z.doAdres.isEmpty()) dlugi.append("\n🏁 ").append(z.doAdres);
        if (!szczegoly.isEmpty()) dlugi.append("\n").append(szczegoly);
        if (!z.uwagi.isEmpty()) dlugi.append("\n💬 ").append(z.uwagi);
        // The seconds shown are fixed when the notification is built; the chronometer set below is
        // what keeps counting down.
        dlugi.append("\nMasz ").append(z.sekundyZostalo()).append(" s na przyjęcie.");

        // The same delay formula as the expiry timer in zlecenie, so the notification removes
        // itself at about the moment stop would cancel it.
        long zaIle = Math.max(1000, z.doKiedy - System.currentTimeMillis() + 1500);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, kanal)
                .setSmallIcon(R.drawable.ic_stat_taxi)
                .setColor(0xFFFACC15)
                .setContentTitle(z.id == TEST_ID
                        ? "🔔 TEST — nowe zlecenie"
                        : "🚕 Nowe zlecenie" + (z.cena.isEmpty() ? "" : " · " + z.cena))
                .setContentText(z.trasa())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(dlugi.toString()))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setWhen(z.doKiedy)
                .setShowWhen(true)
                .setUsesChronometer(true)
                // Self-dismiss when the offer expires.
                .setTimeoutAfter(zaIle)
                .setContentIntent(otworzApke(ctx, 1))
                .addAction(0, "Odrzuć", akcja(ctx, AkcjaReceiver.ODRZUC, z.id, ""))
                .addAction(0, "✓ PRZYJMIJ", akcja(ctx, AkcjaReceiver.PRZYJMIJ, z.id, ""));
        // With setWhen(doKiedy) and the chronometer on, this shows the time left to the deadline
        // instead of time elapsed.
        b.setChronometerCountDown(true);

        // Request code 7101 keeps this PendingIntent apart from the content intents at 7000 + kod.
        if (pelnyEkran) {
            Intent i = new Intent(ctx, AlarmActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            b.setFullScreenIntent(PendingIntent.getActivity(ctx, 7101, i, flagi()), true);
        }
        Notification n = b.build();
        // The insistent flag repeats the channel sound until the notification is cancelled or
        // times out.
        n.flags |= Notification.FLAG_INSISTENT;
        return n;
    }

    /**
     * Question C: does our estimated time to the destination match?
     * Shown as a card and as a notification with three answers.
     */
    static String pytanieC(Context ctx, Map<String, String> d) {
        // The question is skipped while the app is in the foreground, and only orders with a
        // numeric order_id are asked.
        if (naWierzchu) return "apka_na_wierzchu";
        long id = dlugi(d.get("order_id"), 0);
        if (id == 0) return "brak_id";
        // The key includes zadane_at, so the same order can be asked again when the server sends a
        // new timestamp.
        if (!pierwszyRaz("c:" + id + ":" + tekst(d.get("zadane_at")))) return "duplikat";
        int nasz = (int) dlugi(d.get("nasz_min"), 0);
        String koniec = tekst(d.get("koniec"));
        int[] kafelki = kafelki(tekst(d.get("kafelki")), nasz);
        // The answer window is clamped to 10 to 60 s, 30 by default: "5" becomes 10 and "90"
        // becomes 60.
        long sekundy = Math.max(10, Math.min(60, dlugi(d.get("sekundy"), 30)));

        kanaly(ctx);
        boolean karta = PlywajacaIkona.mozeKarte(ctx);
        boolean telefon = DzwiekAlarmu.graj(ctx, "pytanie_a", false);
        // When the card is shown the notification is silent, so the default notification tone
        // plays once here unless DzwiekAlarmu is already playing.
        if (karta) {
            MAIN.post(() -> PlywajacaIkona.pokazPytanieC(ctx, id, nasz, koniec, kafelki, sekundy * 1000));
            // The notification below is silent when the card is shown.
            if (!telefon) dzwiek(ctx);
        }

        // Example: nasz 12 gives buttons 10, ok and 16; nasz 2 gives 1 (not 0), ok and 6.
        int krocej = Math.max(1, nasz - 2);
        int dluzej = nasz + 4;
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, telefon ? KANAL_INFO_T : KANAL_INFO)
                .setSmallIcon(R.drawable.ic_stat_taxi)
                .setColor(0xFFFACC15)
                .setContentTitle("⏱ Do celu wg nas " + nasz + " min"
                        + (koniec.isEmpty() ? "" : " (ok. " + koniec + ")"))
                .setContentText("Zgadza się? Dotknij odpowiedzi.")
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOnlyAlertOnce(true)
                .setSilent(karta)
                .setAutoCancel(true)
                .setTimeoutAfter(sekundy * 1000)
                .setContentIntent(otworzApke(ctx, 2))
                .addAction(0, krocej + " min", akcja(ctx, AkcjaReceiver.PYTANIE_C, id, String.valueOf(krocej)))
                .addAction(0, "✓ Zgadza się", akcja(ctx, AkcjaReceiver.PYTANIE_C, id, "ok"))
                .addAction(0, dluzej + " min", akcja(ctx, AkcjaReceiver.PYTANIE_C, id, String.valueOf(dluzej)));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // The question notification uses one fixed id, so a newer question replaces an older
            // one still on screen.
            try { nm.notify(ID_PYTANIE, b.build()); }
            catch (Exception e) { Log.w(TAG, "notify pytanie: " + e.getMessage()); }
        }
        return "pokazane" + (karta ? "+karta" : "") + (telefon ? "+glosnik_telefonu" : "");
    }

    /** Kafelki z serwera (csv minut) albo zapasowe krokami co 2 min wokół naszego. */
    static int[] kafelki(String csv, int nasz) {
        // Example for the server list: "12, x,0,15" keeps 12 and 15, because entries are trimmed
        // and anything below 1 or not a number is skipped. If nothing remains, the fallback below
        // is used.
        if (!csv.isEmpty()) {
            String[] cz = csv.split(",");
            int[] out = new int[cz.length];
            int n = 0;
            for (String s : cz) {
                long v = dlugi(s, -1);
                if (v >= 1) out[n++] = (int) v;
            }
            if (n > 0) {
                int[] w = new int[n];
                System.arraycopy(out, 0, w, 0, n);
                return w;
            }
        }
        // Fallback example: nasz 5 gives 1, 3, 5, 7, 9, 11 (-1 is dropped); nasz 0 or less is
        // treated as 1 and gives 1, 3, 5, 7.
        int baz = Math.max(1, nasz);
        int n = 0;
        int[] tmp = new int[7];
        for (int m = baz - 6; m <= baz + 6; m += 2) if (m >= 1) tmp[n++] = m;
        int[] w = new int[n]; System.arraycopy(tmp, 0, w, 0, n); return w;
    }

    /** Tap on an answer: gone from screen instantly, sent to the server async. */
    static void odpowiedzC(Context ctx, long id, String odp) {
        Context app = ctx.getApplicationContext();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification and card go away before the request is sent, so a slow or failed send
        // never leaves the question on screen.
        if (nm != null) nm.cancel(ID_PYTANIE);
        MAIN.post(() -> PlywajacaIkona.schowajKarte("pytanie"));
        SIEC.execute(() -> {
            int kod = post(app, "/dispatch/orders/" + id + "/pytanie",
                    "{\"typ\":\"C\",\"odpowiedz\":" + JSONObject.quote(odp) + "}");
            boolean ok = kod >= 200 && kod < 300;
            String t = ok ? ("ok".equals(odp) ? "✓ Dzięki — zgadza się."
                              : "✓ Dzięki — " + odp + " min.")
                          : (kod == -1 ? "Brak internetu — odpowiedź nie doszła."
                                       : "Odpowiedź nie doszła (" + kod + ").");
            // Example: answer "16" with a 2xx reply shows "✓ Dzięki — 16 min."; a network failure
            // shows the no-internet text.
            MAIN.post(() -> PlywajacaIkona.komunikat(app, t, 2500));
        });
    }

    /**
     * Message from the dispatcher while the app is in the background:
     * card plus a notification with the text and the unread count.
     * @return what was done, reported to diag.
     */
    static String wiadomosc(Context ctx, Map<String, String> d) {
        // Chat messages are shown natively only while the app is in the background, and each needs
        // a non-empty id.
        if (naWierzchu) return "apka_na_wierzchu";
        String id = tekst(d.get("id"));
        if (id.isEmpty()) return "brak_id";
        // The "w:" prefix keeps message ids apart from order ("z:") and question ("c:") keys in
        // the shared duplicate list.
        if (!pierwszyRaz("w:" + id)) return "duplikat";

        String od = tekst(d.get("od"));
        String t = tekst(d.get("tekst"));
        // Only the exact string "1" turns on the group or voice-note markers; the voice icon wins
        // over the group icon, while the "(grupa)" suffix still shows.
        boolean grupa = "1".equals(d.get("grupa"));
        boolean glos = "1".equals(d.get("glosowka"));
        String tytul = (glos ? "🎤 " : grupa ? "👥 " : "💬 ") + (od.isEmpty() ? "Dyspozytor" : od)
                + (grupa ? " (grupa)" : "");

        // The increment and the last text are stored together under the class lock that
        // pierwszyRaz and naWierzchu also use.
        synchronized (LajkAlarm.class) {
            nieprzeczytane++;
            ostatniaWiadomosc = t;
        }
        // Captured once so the card and the notification show the same count.
        int n = nieprzeczytane;

        kanaly(ctx);
        MAIN.post(() -> PlywajacaIkona.wiadomosc(ctx, tytul, t, n));

        boolean telefon = DzwiekAlarmu.graj(ctx, "wiadomosc", false);
        String kanal = telefon ? KANAL_WIADOMOSCI_T : KANAL_WIADOMOSCI;
        // The number is set on the notification, and the sub-text appears only from the second
        // unread message: n = 3 shows "3 nowe".
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, kanal)
                .setSmallIcon(R.drawable.ic_stat_taxi)
                .setColor(0xFFFACC15)
                .setContentTitle(tytul)
                .setContentText(t)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(t))
                .setNumber(n)
                .setSubText(n > 1 ? (n + " nowe") : null)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(otworzApke(ctx, 3));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            try { nm.notify(ID_WIADOMOSC, b.build()); }
            catch (Exception e) {
                Log.w(TAG, "notify wiadomosc: " + e.getMessage());
                // A failed notify is reported to diag as "blad:" plus the exception message, after
                // the card has already been posted.
                return "blad:" + e.getMessage();
            }
        }
        // Example result: "pokazane:czat_t1+karta" when the app plays the sound and the card can
        // be shown.
        return "pokazane:" + kanal + (PlywajacaIkona.mozeKarte(ctx) ? "+karta" : "");
    }

    /** Sends the outcome of a push and the device's alarm-related state to the server. */
    static void diag(Context ctx, String typ, String id, String zrodlo, String wynik) {
        // "-1" is the test id as text, so reports about test alarms are never sent.
        if (String.valueOf(TEST_ID).equals(id)) return; // test do tego nie należy
        Context app = ctx.getApplicationContext();
        // The report is built on the DIAG thread, and the flags it collects are read when it runs,
        // not when the push arrived.
        DIAG.execute(() -> {
            try {
                JSONObject o = new JSONObject();
                o.put("typ", typ);
                o.put("id", id);
                o.put("zrodlo", zrodlo);
                o.put("wynik", wynik);
                o.put("na_wierzchu", naWierzchu);
                // The icon counts as usable only when it is both allowed and switched on.
                o.put("ikona", PlywajacaIkona.dozwolona(app) && PlywajacaIkona.wlaczona(app));
                o.put("pelny_ekran", pelnyEkranDozwolony(app));
                o.put("kanal_alarmu", kanalAlarmuWlaczony(app));
                o.put("ekran_w_uzyciu", ekranWUzyciu(app));
                o.put("gps", LocationForegroundService.running);
                AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    o.put("glosnosc",
                            "dzwonek " + am.getStreamVolume(AudioManager.STREAM_RING) + "/" + am.getStreamMaxVolume(AudioManager.STREAM_RING)
                            + ", powiadomienia " + am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) + "/" + am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)
                            + ", multimedia " + am.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            + ", alarm " + am.getStreamVolume(AudioManager.STREAM_ALARM) + "/" + am.getStreamMaxVolume(AudioManager.STREAM_ALARM));
                    o.put("dzwiek_telefon", DzwiekAlarmu.wlaczone(app));
                    o.put("wyjscia", DzwiekAlarmu.wyjscia(app));
                    o.put("android_auto", DzwiekAlarmu.androidAuto(app));
                    int tryb = am.getRingerMode();
                    o.put("tryb", tryb == AudioManager.RINGER_MODE_NORMAL ? "dzwiek"
                            : tryb == AudioManager.RINGER_MODE_VIBRATE ? "wibracja" : "cisza");
                }
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // True for any interruption filter other than ALL, so priority-only,
                    // alarms-only and total silence all report do not disturb.
                    o.put("nie_przeszkadzac", nm.getCurrentInterruptionFilter()
                            != NotificationManager.INTERRUPTION_FILTER_ALL);
                }
                String wersja = "?";
                // If the package info cannot be read, the version is sent as "?".
                try { wersja = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName; } catch (Exception ignored) { }
                o.put("wersja", wersja);
                post(app, "/dispatch/alarm-diag", o.toString());
            } catch (Exception e) {
                // diagnostics are best-effort
            }
        });
    }

    // ------------------------------------------------ app visibility

    /**
     * App came to the foreground (tak) or left it. In the foreground the
     * app handles everything itself, so native alarms and notifications go.
     */
    static void naWierzchu(Context ctx, boolean tak) {
        // Entering the foreground clears a real alarm the way stop does, but on this thread
        // without the class lock, and it neither closes AlarmActivity nor shows a message.
        naWierzchu = tak;
        Context app = ctx.getApplicationContext();
        if (tak) {
            Zlecenie z = aktywne;
            // A test alarm keeps ringing in the foreground; only real orders are silenced.
            if (z != null && z.id != TEST_ID) {
                aktywne = null;
                zalatwione(z.klucz());
                DzwiekAlarmu.cisza("alarm_zlecenie");
                if (koniecCzasu != null) { MAIN.removeCallbacks(koniecCzasu); koniecCzasu = null; }
            }
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // The alarm notification is cancelled only for a real order; question and chat
                // notifications are always cleared.
                if (z != null && z.id != TEST_ID) nm.cancel(ID_ALARM);
                nm.cancel(ID_PYTANIE);
                nm.cancel(ID_WIADOMOSC);
            }
            // Unread chat messages count as seen once the app is in front, so the next background
            // message starts again at 1.
            synchronized (LajkAlarm.class) { nieprzeczytane = 0; }
            MAIN.post(PlywajacaIkona::schowajWszystko);
        } else {
            // Leaving the foreground brings back the floating icon.
            MAIN.post(() -> PlywajacaIkona.pokazIkone(app));
        }
    }

    /**
     * Returns the unread chat count without taking the lock.
     */
    static int nieprzeczytane() { return nieprzeczytane; }

    /** Creates the notification channels that are missing. */
    static void kanaly(Context ctx) {
        // Channels exist only from Android 8; below that every call returns at once.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Each channel is created only when its id is missing, so an existing channel, including
        // user changes to it, is left as it is.
        if (nm.getNotificationChannel(KANAL_ALARM) == null) {
            NotificationChannel ch = new NotificationChannel(KANAL_ALARM,
                    "Nowe zlecenie — alarm", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Dzwoni, aż przyjmiesz albo odrzucisz zlecenie (także nad Mapami Google i na zablokowanym ekranie).");
            Uri dzwiek = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.alarm_zlecenie);
            ch.setSound(dzwiek, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 700, 300, 700, 300, 700});
            ch.enableLights(true);
            ch.setLightColor(0xFFFACC15);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(KANAL_WIADOMOSCI) == null) {
            NotificationChannel ch = new NotificationChannel(KANAL_WIADOMOSCI,
                    "Wiadomości od dyspozytora", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Czat z dyspozytornią, gdy apka jest schowana — ten sam dźwięk co w apce, głośność dzwonka.");
            Uri t = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.wiadomosc);
            ch.setSound(t, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 300, 100, 300, 100, 400});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        // No sound is set on this channel, so it uses the system default notification sound.
        if (nm.getNotificationChannel(KANAL_INFO) == null) {
            NotificationChannel ch = new NotificationChannel(KANAL_INFO,
                    "Pytania i wiadomości od dyspozytora", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("„Do celu wg nas X min?”, wiadomości od dyspozytora, przyjęte zlecenie.");
            ch.enableVibration(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }

        // Silent variants: the app plays the sound itself.
        cichyKanal(nm, KANAL_ALARM_T, "Nowe zlecenie — alarm (dźwięk z głośnika telefonu)",
                "Karta i wibracja nowego zlecenia. Dzwonek gra apka na głośności ALARMU — słychać go także z telefonem podłączonym do auta.",
                new long[]{0, 700, 300, 700, 300, 700});
        cichyKanal(nm, KANAL_WIADOMOSCI_T, "Wiadomości od dyspozytora (dźwięk z głośnika telefonu)",
                "Czat z dyspozytornią, gdy apka jest schowana. Sygnał gra apka na głośności ALARMU.",
                new long[]{0, 300, 100, 300, 100, 400});
        // The question variant gets no vibration pattern, so vibration is on with the default
        // pattern.
        cichyKanal(nm, KANAL_INFO_T, "Pytania od dyspozytora (dźwięk z głośnika telefonu)",
                "„Do celu wg nas X min?”. Sygnał gra apka na głośności ALARMU.", null);
    }

    /**
     * Creates a channel with no sound and its vibration switched on; it does nothing below Android
     * 8 or when the id already exists.
     */
    private static void cichyKanal(NotificationManager nm, String id, String nazwa, String opis, long[] wibracja) {
        if (Build.VERSION.SDK_INT < 26 || nm.getNotificationChannel(id) != null) return;
        NotificationChannel ch = new NotificationChannel(id, nazwa, NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(opis);
        ch.setSound(null, null);
        ch.enableVibration(true);
        if (wibracja != null) ch.setVibrationPattern(wibracja);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /**
     * Below Android 8, or without a NotificationManager, the alarm counts as enabled. Otherwise
     * the channel that zlecenie would use must have at least high importance.
     */
    static boolean kanalAlarmuWlaczony(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return true;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return true;
        // Channels are created first, so the lookup below does not fail just because no alarm has
        // run yet.
        kanaly(ctx);
        // the channel in use depends on DzwiekAlarmu.gotowe()
        NotificationChannel ch = nm.getNotificationChannel(
                DzwiekAlarmu.gotowe(ctx) ? KANAL_ALARM_T : KANAL_ALARM);
        // A missing channel counts as enabled; one the user lowered below high importance does
        // not.
        return ch == null || ch.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
    }

    /** From Android 14 full-screen intents can be denied to the app. */
    static boolean pelnyEkranDozwolony(Context ctx) {
        // Always true below Android 14; from then on the system decides.
        if (Build.VERSION.SDK_INT < 34) return true;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm == null || nm.canUseFullScreenIntent();
    }

    /**
     * Silent success note about the accepted order; it disappears after 300000 ms (5 min) or when
     * tapped.
     */
    private static void info(Context ctx, String tytul, String tresc, Zlecenie z) {
        kanaly(ctx);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, KANAL_INFO)
                .setSmallIcon(R.drawable.ic_stat_taxi)
                .setColor(0xFF16A34A)
                .setContentTitle(tytul)
                .setContentText(tresc)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setAutoCancel(true)
                .setTimeoutAfter(300000L)
                .setContentIntent(otworzApke(ctx, 4));
        // The navigate button is added only when nawigacja can build a target from z.
        Intent nawi = nawigacja(z);
        if (nawi != null) {
            b.addAction(0, "🧭 Nawiguj do klienta", PendingIntent.getActivity(ctx, 7104, nawi, flagi()));
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            try { nm.notify(ID_INFO, b.build()); }
            catch (Exception e) { Log.w(TAG, "notify info: " + e.getMessage()); }
        }
    }

    /** Google Maps navigation to the pickup point: coordinates, else the address. */
    static Intent nawigacja(Zlecenie z) {
        // Returns null for a null order, or when both coordinates and the pickup address are
        // missing.
        if (z == null) return null;
        String cel;
        // Both coordinates must parse; if only one does, the pickup address is used instead,
        // encoded for the URI.
        if (!Double.isNaN(z.lat) && !Double.isNaN(z.lng)) {
            cel = z.lat + "," + z.lng;
        } else if (!z.z.isEmpty()) {
            cel = Uri.encode(z.z);
        } else {
            return null;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + cel));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Request codes 7001 to 7004 keep each caller's content intent distinct from the others.
     */
    static PendingIntent otworzApke(Context ctx, int kod) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, kod + 7000, i, flagi());
    }

    /**
     * Starts MainActivity at once, bringing an existing instance to the front; a failure is only
     * logged.
     */
    static void otworzApkeTeraz(Context ctx) {
        try {
            Intent i = new Intent(ctx, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "otworz apke: " + e.getMessage());
        }
    }

    /**
     * Broadcast to AkcjaReceiver carrying the action, the order id and the answer text.
     */
    private static PendingIntent akcja(Context ctx, String co, long id, String odp) {
        Intent i = new Intent(ctx, AkcjaReceiver.class);
        i.setAction(co);
        i.putExtra(AkcjaReceiver.EXTRA_ID, id);
        i.putExtra(AkcjaReceiver.EXTRA_ODP, odp);
        // distinct requestCode per (action, id, odp) or the buttons collapse into one
        int kod = (co + ":" + id + ":" + odp).hashCode();
        return PendingIntent.getBroadcast(ctx, kod, i, flagi());
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already exists.
     */
    static int flagi() {
        // a mutability flag is required from Android 12
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Plays the default notification sound once; a missing ringtone or any error is ignored.
     */
    private static void dzwiek(Context ctx) {
        try {
            Ringtone r = RingtoneManager.getRingtone(ctx,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (r != null) r.play();
        } catch (Exception ignored) { }
    }

    // ------------------------------------------------ server calls

    /** POST to the dispatch API with the stored token. -1 = network error, 401 = no token. */
    static int post(Context ctx, String path, String json) {
        // The token and base URL come from the shared preferences of LocationForegroundService;
        // with no stored base, a built-in default is used.
        SharedPreferences p = LocationForegroundService.prefs(ctx);
        String token = p.getString("token", null);
        String base = p.getString("api_base", "https://api.dyspozycja.example/api");
        // With no token the result is 401 and no request is made, so callers treat it like a
        // rejected request.
        if (token == null || token.isEmpty()) return 401;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base + path).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("User-Agent", "TaxiDriverApp (native-alarm)");
            byte[] payload = json.getBytes(StandardCharsets.UTF_8);
            // The fixed length matches the UTF-8 bytes, not the number of characters, of the JSON
            // text.
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream os = conn.getOutputStream()) { os.write(payload); }
            int code = conn.getResponseCode();
            // drain so the socket is reused
            try {
                // On 4xx and 5xx the body comes from the error stream, and any failure while
                // reading it is ignored because the status is already known.
                InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (is != null) {
                    try { byte[] buf = new byte[1024]; while (is.read(buf) != -1) { } }
                    finally { is.close(); }
                }
            } catch (Exception ignored) { }
            Log.i(TAG, "POST " + path + " → " + code);
            return code;
        } catch (Exception e) {
            Log.w(TAG, "POST " + path + " net: " + e.getMessage());
            // Any exception, including a bad URL or a timeout (8 s to connect, 12 s to read), is
            // reported as -1.
            return -1;
        } finally {
            // disconnect runs on success and on failure.
            if (conn != null) conn.disconnect();
        }
    }

    // ------------------------------------------------ models

    /** Result of accept/reject, delivered on the main thread. */
    interface Wynik { void gotowe(boolean ok, String powod); }

    /**
     * One order assignment parsed from a push: empty strings mean "not given", and NaN coordinates
     * mean no position.
     */
    static final class Zlecenie {
        long id;
        String przydzial = "";
        String z = "";
        String doAdres = "";
        String cena = "";
        String uwagi = "";
        String termin = "";
        String dojazdKm = "";
        double lat = Double.NaN;
        double lng = Double.NaN;
        /**
         * True unless the push sets od_razu_jade to exactly "0"; it decides whether przyjmij also
         * sends en_route.
         */
        boolean odRazuJade = true;
        /**
         * Deadline in epoch milliseconds for accepting; it drives the expiry timer, the
         * notification timeout and the countdown.
         */
        long doKiedy;

        /** Key of one assignment, not of the order. */
        String klucz() { return "z:" + id + ":" + przydzial; }

        /**
         * Builds the order from push keys; a missing or invalid order_id gives id 0.
         */
        static Zlecenie z(Map<String, String> d) {
            Zlecenie o = new Zlecenie();
            o.id = dlugi(d.get("order_id"), 0);
            o.przydzial = tekst(d.get("przydzial"));
            o.z = tekst(d.get("from_address"));
            o.doAdres = tekst(d.get("to_address"));
            o.cena = tekst(d.get("cena"));
            o.uwagi = tekst(d.get("uwagi"));
            o.termin = tekst(d.get("termin"));
            o.dojazdKm = tekst(d.get("dojazd_km"));
            o.lat = ulamek(d.get("lat"));
            o.lng = ulamek(d.get("lng"));
            o.odRazuJade = !"0".equals(d.get("od_razu_jade"));
            // The offer time is clamped to 5 to 60 s, 15 by default: "3" becomes 5, so the
            // deadline is set 5000 ms from now.
            long s = Math.max(5, Math.min(60, dlugi(d.get("sekundy"), 15)));
            o.doKiedy = System.currentTimeMillis() + s * 1000;
            return o;
        }

        /**
         * Pickup address, with " → " and the destination added only when one is given.
         */
        String trasa() { return z + (doAdres.isEmpty() ? "" : " → " + doAdres); }

        /**
         * Joins the non-empty parts with " · ", for example price "25 zł", dojazdKm "3" and termin
         * "14:30" give "25 zł · 3 km do klienta · na 14:30".
         */
        String szczegoly() {
            StringBuilder sb = new StringBuilder();
            if (!cena.isEmpty()) sb.append(cena);
            if (!dojazdKm.isEmpty()) {
                sb.append(sb.length() > 0 ? " · " : "").append(dojazdKm).append(" km do klienta");
            }
            if (!termin.isEmpty()) sb.append(sb.length() > 0 ? " · " : "").append("na ").append(termin);
            return sb.toString();
        }

        /**
         * Rounds up: 14001 ms left gives 15 s. Once the deadline has passed, the result is never
         * below 0, so 2000 ms past gives 0, not -1.
         */
        int sekundyZostalo() {
            return (int) Math.max(0, (doKiedy - System.currentTimeMillis() + 999) / 1000);
        }
    }

    /**
     * Turns a JSON object into the string map obsluz expects; a null object gives an empty map.
     */
    static HashMap<String, String> mapa(JSONObject o) {
        HashMap<String, String> m = new HashMap<>();
        if (o == null) return m;
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            Object v = o.opt(k);
            // A JSON null becomes ""; numbers and nested values become their string form, so 123
            // gives "123".
            m.put(k, v == null || v == JSONObject.NULL ? "" : String.valueOf(v));
        }
        return m;
    }
}
