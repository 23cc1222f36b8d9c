package pl.mirotor.kierowca;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Dźwięki alarmowe z res/raw/ odtwarzane na GŁOŚNIKU TELEFONU
 * (STREAM_ALARM). Każda nazwa dźwięku ma SWÓJ slot, więc różne dźwięki
 * nie zagłuszają się nawzajem.
 */
final class DzwiekAlarmu {
    private DzwiekAlarmu() {}

    static final String TAG = "DzwiekAlarmu";
    static final String K_TELEFON = "dzwiek_alarm_telefon";

    /** Twardy limit: pętla tnie się sama po tym czasie. */
    private static final long MAKS_PETLA_MS = 90_000L;

    /** Jeden MediaPlayer na SLOT (nazwa dźwięku jako klucz). */
    private static final Map<String, MediaPlayer> GRA = new HashMap<>();

    // ---- preferencje + głośność --------------------------------------

    static boolean wlaczone(Context ctx) {
        return LocationForegroundService.prefs(ctx).getBoolean(K_TELEFON, true);
    }

    static void ustaw(Context ctx, boolean tak) {
        LocationForegroundService.prefs(ctx).edit().putBoolean(K_TELEFON, tak).apply();
        // Turning the sound off also silences every slot that is playing.
        if (!tak) cisza(null);
    }

    /** [aktualna, maksymalna] głośność STREAM_ALARM; [-1, -1] gdy nieznana. */
    static int[] glosnosc(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                return new int[]{am.getStreamVolume(AudioManager.STREAM_ALARM),
                        am.getStreamMaxVolume(AudioManager.STREAM_ALARM)};
            }
        } catch (Exception e) { /* brak AudioManager */ }
        return new int[]{-1, -1};
    }

    /** Można grać: włączone i głośność różna od 0. */
    static boolean gotowe(Context ctx) {
        // Only a volume of exactly 0 blocks playback. An unknown volume (-1) still counts as
        // ready.
        return wlaczone(ctx) && glosnosc(ctx)[0] != 0;
    }

    // ---- odtwarzanie slotowe -----------------------------------------

    /**
     * Gra res/raw/&lt;nazwa&gt; do końca (lub w pętli przy {@code petla},
     * najdłużej {@link #MAKS_PETLA_MS}) na głośniku telefonu, w slocie
     * o tej nazwie. Poprzedni dźwięk w tym slocie jest zatrzymywany.
     * true = uruchomiono.
     */
    static boolean graj(Context ctx, String nazwa, boolean petla) {
        // Same lock as the static synchronized methods, so GRA is only read or changed under one
        // monitor, including by the completion, error and timeout callbacks.
        synchronized (DzwiekAlarmu.class) {
        Context app = ctx.getApplicationContext();
        if (!gotowe(app)) return false;
        int res = app.getResources().getIdentifier(nazwa, "raw", app.getPackageName());
        if (res == 0) return false;
        // Only the slot with this name is stopped. Sounds in other slots keep playing.
        zwolnij(nazwa);
        MediaPlayer mp = null;
        try {
            AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            // Session id 0 asks the system to generate one when no AudioManager is available.
            mp = MediaPlayer.create(app, res, aa, am != null ? am.generateAudioSessionId() : 0);
            if (mp == null) return false;
            mp.setLooping(petla);
            glosnikTelefonu(am, mp);
            final MediaPlayer ten = mp;
            // The player is captured so that koniec can tell whether the slot still belongs to it.
            mp.setOnCompletionListener(pl -> koniec(nazwa, ten));
            // Returning true means the completion listener is not also called after an error.
            mp.setOnErrorListener((pl, w, x) -> { koniec(nazwa, ten); return true; });
            mp.start();
            // Stored only after start succeeds. If start throws, the catch releases the player and
            // the slot stays empty.
            GRA.put(nazwa, mp);
            // Caps looping at 90 s. If the slot has since been replaced, koniec only releases this
            // player and leaves the new one alone.
            if (petla) LajkAlarm.MAIN.postDelayed(() -> koniec(nazwa, ten), MAKS_PETLA_MS);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "graj " + nazwa + ": " + e.getMessage());
            if (mp != null) try { mp.release(); } catch (Exception ignore) {}
            return false;
        }
        }
    }

    /** Tnie slot (lub wszystkie przy null) i zwalnia odtwarzacze. */
    static synchronized void cisza(String nazwa) {
        if (nazwa != null) {
            zwolnij(nazwa);
            return;
        }
        for (MediaPlayer mp : GRA.values()) wylacz(mp);
        GRA.clear();
    }

    /** Wygaszenie GRUPY slotów, których nazwa zaczyna się od prefiksu. */
    static synchronized void ciszaGrupy(String przedrostek) {
        Iterator<Map.Entry<String, MediaPlayer>> it = GRA.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MediaPlayer> e = it.next();
            if (e.getKey().startsWith(przedrostek)) {
                wylacz(e.getValue());
                it.remove();
            }
        }
    }

    /** Koniec grania: slot jest czyszczony tylko, jeśli nadal należy do
     *  tego odtwarzacza (nowe granie mogło go wymienić). */
    private static synchronized void koniec(String nazwa, MediaPlayer ten) {
        // Compared by identity. A newer player stored under the same name keeps its slot.
        if (GRA.get(nazwa) == ten) GRA.remove(nazwa);
        wylacz(ten);
    }

    /**
     * Not synchronized itself. Callers must already hold the class lock, as graj and cisza do.
     */
    private static void zwolnij(String nazwa) {
        MediaPlayer stary = GRA.remove(nazwa);
        if (stary != null) wylacz(stary);
    }

    private static void wylacz(MediaPlayer mp) {
        try {
            mp.setOnCompletionListener(null);
            if (mp.isPlaying()) mp.stop();
        } catch (Exception ignore) {}
        // In its own try, so release still runs when stop or isPlaying throws.
        try { mp.release(); } catch (Exception ignore) {}
    }

    /** Kieruje dźwięk na wbudowany głośnik telefonu (API 28+). Błąd lub
     *  brak głośnika → zostaje wyjście domyślne. */
    private static void glosnikTelefonu(AudioManager am, MediaPlayer mp) {
        // setPreferredDevice needs API 28. The first built-in speaker found is used.
        if (am == null || Build.VERSION.SDK_INT < 28) return;
        try {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    mp.setPreferredDevice(d);
                    return;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "glosnik: " + e.getMessage());
        }
    }

    /** Lista podłączonych wyjść audio innych niż wbudowane, po przecinku. */
    static String wyjscia(Context ctx) {
        StringBuilder sb = new StringBuilder();
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return "";
            boolean bt = false;
            boolean usb = false;
            boolean kabel = false;
            boolean inne = false;
            for (AudioDeviceInfo d
                    : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                // The BLE types are guarded for API 31 and BUILTIN_SPEAKER_SAFE for API 30.
                if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || (Build.VERSION.SDK_INT >= 31
                        && (t == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || t == AudioDeviceInfo.TYPE_BLE_SPEAKER))) bt = true;
                else if (t == AudioDeviceInfo.TYPE_USB_DEVICE
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET
                        || t == AudioDeviceInfo.TYPE_USB_ACCESSORY) usb = true;
                else if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || t == AudioDeviceInfo.TYPE_WIRED_HEADSET) kabel = true;
                else if (t != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        && t != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                        && t != AudioDeviceInfo.TYPE_TELEPHONY
                        && !(Build.VERSION.SDK_INT >= 30
                        && t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE)) inne = true;
            }
            if (bt) sb.append("bluetooth");
            if (usb) sb.append(sb.length() > 0 ? "," : "").append("usb");
            if (kabel) sb.append(sb.length() > 0 ? "," : "").append("sluchawki");
            if (inne) sb.append(sb.length() > 0 ? "," : "").append("inne");
        } catch (Exception e) { /* brak danych o wyjściach */ }
        // Each category appears at most once, in a fixed order, e.g. "bluetooth,sluchawki". The
        // result is empty when there is no external output or on error.
        return sb.toString();
    }

    /** Stan połączenia z Android Auto z dostawcy androidx.car.app.connection
     *  (wartość CarConnectionState); -1 gdy nie udało się zapytać. */
    static int androidAuto(Context ctx) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(Uri.parse(
                    "content://androidx.car.app.connection"),
                    new String[]{"CarConnectionState"}, null, null, null);
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex("CarConnectionState");
                // A missing column gives -1, the same as a failed query.
                return i >= 0 ? c.getInt(i) : -1;
            }
        } catch (Exception e) { return -1; }
        finally { if (c != null) c.close(); }
        return -1;
    }

}
