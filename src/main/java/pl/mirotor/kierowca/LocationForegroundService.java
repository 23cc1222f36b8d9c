/*
 * Keeps a foreground location service that asks GPS for a fix about every 10 seconds and posts
 * each fix as JSON to /dispatch/location through LajkAlarm.post. Requests go one at a time on a
 * single background thread. The enabled flag and the time of the last 2xx send live in the PREFS
 * preferences, and the static helpers let other classes read them and start the service without an
 * instance. The static running flag is raised in onCreate and lowered in onDestroy, so it shows
 * whether an instance exists in this process. onStartCommand puts the service in the foreground
 * before it asks for location updates, and returns START_STICKY so the system may recreate it.
 */
package pl.mirotor.kierowca;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usługa lokalizacji na pierwszym planie: wysyła pozycje urządzenia do dyspozytorni
 * z zapisanym tokenem i pamięta, kiedy ostatnio się udało.
 */
public class LocationForegroundService extends Service implements LocationListener {

    private static final String TAG = "LajkLocation";
    static final String PREFS = "lajk_lokalizacja";
    static final String K_WLACZONA = "wlaczona";          // kierowca włączył usługę
    /**
     * Stored as wall-clock milliseconds; 0 means nothing has been sent successfully yet, and
     * lastSentPersisted also returns 0 when the key is absent.
     */
    static final String K_OSTATNIA = "ostatnia_wysylka";  // ms ostatniej udanej wysyłki
    static final String KANAL = "lokalizacja_1";
    static final int ID_POWIADOMIENIA = 5500;

    /** Czy usługa działa (czyta ją ikona i diagnostyka). */
    static volatile boolean running = false;

    /** Wysyłki jedna po drugiej, poza wątkiem głównym. */
    private final ExecutorService siec = Executors.newSingleThreadExecutor();

    /**
     * Every caller, including LocationPlugin and the tests, goes through this one private
     * preferences file, so keys written in one place are the ones read in another.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isEnabled(Context ctx) {
        return prefs(ctx).getBoolean(K_WLACZONA, false);
    }

    static long lastSentPersisted(Context ctx) {
        return prefs(ctx).getLong(K_OSTATNIA, 0);
    }

    /**
     * On newer platforms this goes through startForegroundService, which obliges the service to
     * call startForeground soon; onStartCommand does that first. The Intent carries no extras, and
     * the service reads nothing from it.
     */
    static void startFromPrefs(Context ctx) {
        ContextCompat.startForegroundService(ctx, new Intent(ctx, LocationForegroundService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set on creation rather than in onStartCommand, so the flag is true as soon as the
        // instance exists, even before foreground setup.
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and the lookup skips creation when the channel is
        // already registered.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(KANAL) == null) {
            nm.createNotificationChannel(new NotificationChannel(KANAL, "Lokalizacja",
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification n = new NotificationCompat.Builder(this, KANAL)
                .setSmallIcon(R.drawable.ic_stat_taxi)
                .setContentTitle("Wysyłam pozycję do dyspozytora")
                .setOngoing(true)
                .setContentIntent(LajkAlarm.otworzApke(this, 5))
                .build();
        // Runs on every start command, not just the first, and always uses the same notification
        // id, so repeated starts update one notification. The location service type is passed only
        // from API 29; below that 0 is passed.
        ServiceCompat.startForeground(this, ID_POWIADOMIENIA, n, Build.VERSION.SDK_INT >= 29
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Clearing any earlier request before asking again leaves one active request for this
            // listener, however many times the service is started.
            lm.removeUpdates(this);
            // Uses only the GPS provider, with at least 10 000 ms between fixes and no minimum
            // distance. Callbacks arrive on the main looper, so onLocationChanged runs on the main
            // thread and hands network work to siec.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 0f, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // SecurityException comes when location permission is missing, and
            // IllegalArgumentException when the GPS provider does not exist. Either one is only
            // logged, so the service stays in the foreground but sends no positions.
            Log.w(TAG, "lokalizacja: " + e.getMessage());
        }
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location l) {
        // The application context is captured instead of the service, so the queued task does not
        // hold the service instance.
        Context app = getApplicationContext();
        // Only numbers are concatenated, so no escaping is needed. For a fix at 52.1, 20.6 the
        // body starts {"lat":52.1,"lng":20.6,…}. czas is the fix time taken from the Location, not
        // the send time.
        String json = "{\"lat\":" + l.getLatitude() + ",\"lng\":" + l.getLongitude()
                + ",\"dokladnosc\":" + l.getAccuracy() + ",\"czas\":" + l.getTime() + "}";
        // The single-thread executor sends fixes in the order they arrive; a slow request delays
        // later fixes rather than running alongside them.
        siec.execute(() -> {
            int kod = LajkAlarm.post(app, "/dispatch/location", json);
            // Only a 2xx code counts as success, and any other code leaves the stored time
            // unchanged. The stored value is the time the response came back, not the fix time.
            if (kod >= 200 && kod < 300) {
                prefs(app).edit().putLong(K_OSTATNIA, System.currentTimeMillis()).apply();
            }
        });
    }

    @Override
    public void onDestroy() {
        running = false;
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        // Updates are removed first so no new fix gets queued. shutdown still lets an already
        // queued send run but accepts no new tasks.
        siec.shutdown();
        super.onDestroy();
    }

    /**
     * A started-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
