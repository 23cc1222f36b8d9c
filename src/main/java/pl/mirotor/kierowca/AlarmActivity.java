package pl.mirotor.kierowca;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Ekran alarmu nowego zlecenia: karta zlecenia z odliczaniem, PRZYJMIJ/ODRZUĆ.
 * Pokazuje się nad ekranem blokady (setShowWhenLocked) i budzi urządzenie
 * (setTurnScreenOn). Zamyka się sam po końcu odliczania albo gdy zlecenie
 * przestaje być aktywne. Po zamknięciu wraca pływająca ikona.
 */
public class AlarmActivity extends Activity {

    /**
     * Volatile so zamknij sees the latest instance from any thread. Only an instance that passed
     * the checks in onCreate is stored here.
     */
    private static volatile AlarmActivity ostatnia;

    /** Zamyka alarm z zewnątrz. */
    static void zamknij() {
        AlarmActivity a = ostatnia;
        if (a != null) a.finish();
    }

    private Runnable tik;
    /** True od kliknięcia "Przyjmij" do wyniku — wstrzymuje auto-zamknięcie. */
    private boolean wToku = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            //noinspection deprecation
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Ekran przy zleceniu świeci się cały czas.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Read once into z; each tick compares LajkAlarm.aktywne against it to notice that the
        // order was replaced or cleared.
        LajkAlarm.Zlecenie z = LajkAlarm.aktywne;
        // Finishing before ostatnia is set means onDestroy skips this instance and does not bring
        // the icon back.
        if (z == null || z.sekundyZostalo() <= 0) {
            finish();
            return;
        }
        ostatnia = this;
        PlywajacaIkona.schowajIkone();     // pływająca ikona nie wisi nad alarmem
        PlywajacaIkona.schowajKarte("zlecenie"); // ani pływająca karta zlecenia
        setContentView(R.layout.lajk_alarm);

        FrameLayout kontener = findViewById(R.id.alarm_kontener);
        View karta = getLayoutInflater().inflate(R.layout.lajk_karta_zlecenia, kontener, false);
        kontener.addView(karta); // ostatnie dziecko = na wierzchu
        PlywajacaIkona.wypelnijKarteZlecenia(karta, z);

        TextView przyjmij = karta.findViewById(R.id.karta_przyjmij);
        TextView odrzuc = karta.findViewById(R.id.karta_odrzuc);
        przyjmij.setOnClickListener(v -> {
            // Both buttons stay disabled until the result, so a second tap cannot send another
            // accept or a reject.
            przyjmij.setEnabled(false);
            odrzuc.setEnabled(false);
            przyjmij.setText("Przyjmuję…");
            wToku = true;
            LajkAlarm.przyjmij(this, z.id, (ok, t) -> {
                if (ok) {
                    otworzApke();
                } else {
                    // On failure the card is restored so the driver can try again, and the error
                    // text t is shown.
                    wToku = false;
                    przyjmij.setEnabled(true);
                    odrzuc.setEnabled(true);
                    przyjmij.setText("✓ PRZYJMIJ");
                    ((TextView) findViewById(R.id.alarm_blad)).setText(t);
                }
            });
        });
        odrzuc.setOnClickListener(v -> {
            przyjmij.setEnabled(false);
            odrzuc.setEnabled(false);
            // The alarm closes whatever the reject result is.
            LajkAlarm.odrzuc(this, z.id, (ok, t) -> finish());
        });
        findViewById(R.id.alarm_otworz).setOnClickListener(v -> otworzApke());

        TextView licznik = karta.findViewById(R.id.karta_odliczanie);
        tik = new Runnable() {
            @Override public void run() {
                int s = z.sekundyZostalo();
                licznik.setText(s + " s");
                // Minął czas albo zlecenie przestało być aktywne → auto-zamknięcie.
                // Po kliknięciu "Przyjmij" czekamy na wynik.
                if (!wToku && (s <= 0 || LajkAlarm.aktywne != z)) { finish(); return; }
                // Reschedules itself every 500 ms on MAIN; onDestroy removes it so ticking stops
                // with the activity.
                LajkAlarm.MAIN.postDelayed(this, 500);
            }
        };
        // The first tick runs right away, so the countdown is filled in at once.
        LajkAlarm.MAIN.post(tik);
    }

    /** Otwiera apkę. Jeśli ekran jest zablokowany — najpierw prosi o odblokowanie,
     *  a po nim otwiera apkę przez LajkAlarm.otworzApkeTeraz. */
    private void otworzApke() {
        // The application context is used for opening the app because the keyguard callback can
        // run as this activity finishes.
        final Context app = getApplicationContext();
        if (Build.VERSION.SDK_INT >= 26) {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) {
                km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override public void onDismissSucceeded() {
                        LajkAlarm.otworzApkeTeraz(app);
                        finish();
                    }
                    @Override public void onDismissCancelled() { finish(); }
                });
                return; // zostajemy w alarmie do callbacka
            }
        }
        Intent i = new Intent(app, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a second copy.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (tik != null) LajkAlarm.MAIN.removeCallbacks(tik);
        // Only the instance still recorded in ostatnia clears it and may restore the icon; an
        // older alarm destroyed after a newer one leaves both alone.
        if (ostatnia == this) {
            ostatnia = null;
            Context app = getApplicationContext();
            if (!LajkAlarm.naWierzchu) {
                // Klatkę później, żeby ikona pokazała się po zdjęciu ekranu alarmu.
                LajkAlarm.MAIN.post(() -> PlywajacaIkona.pokazIkone(app));
            }
        }
        super.onDestroy();
    }
}
