/*
 * Shared Robolectric base for the app's tests. Before each test it starts a local dispatch server
 * that accepts the shared token, points the app's preferences at it, and resets static state in
 * LajkAlarm, LocationForegroundService, the push plugin and the alarm sound, so tests do not leak
 * into each other. Helpers send pushes the way the messaging service receives them and call
 * plugins the way the web layer does. They also wait on app network threads while pumping the main
 * looper, and read back server requests and overlay windows. After each test the server stops, any
 * launched activity is torn down and all overlay windows are removed.
 */
package pl.mirotor.kierowca;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import dyspozycja.SerwerDyspozycji;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** Wspólne przygotowanie: serwer z stubs/, prefy, nakładka dozwolona, głośność alarmu jak w telefonie. */
@RunWith(RobolectricTestRunner.class)
public abstract class Baza {
    /**
     * The server is built with this token and the same value goes into preferences, so requests
     * are accepted unless a test changes the stored token.
     */
    static final String TOKEN = "tajny";
    /**
     * Static, so ids and callback ids keep growing across all tests in the same JVM, starting at
     * 1000, and never repeat there.
     */
    private static long kolejneId = 1000;

    Application app;
    SerwerDyspozycji serwer;

    @Before
    public void przygotuj() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // adres() supplies the base URL written to api_base below, so the app's requests reach
        // this server.
        serwer = new SerwerDyspozycji(0, TOKEN);
        serwer.start();
        LocationForegroundService.prefs(app).edit()
                .putString("api_base", serwer.adres()).putString("token", TOKEN).commit();
        // The call runs naWierzchu's side effects, which per the line's note clear the unread
        // count. The field is then forced back to false, so each test starts with the app treated
        // as being in the background.
        LajkAlarm.naWierzchu(app, true);   // zeruje nieprzeczytane
        LajkAlarm.naWierzchu = false;
        LajkAlarm.aktywne = null;
        LocationForegroundService.running = false;
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
        // Overlay permission is granted so overlay windows get added and can be found through
        // okna.
        ShadowSettings.setCanDrawOverlays(true);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Every media source reports a 200 000 ms duration and no preparation delay, so alarm
        // sounds do not end at once in tests.
        ShadowMediaPlayer.setMediaInfoProvider(zrodlo -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
        DzwiekAlarmu.cisza(null);
        idle();
    }

    @After
    public void sprzataj() {
        serwer.stop();
        // apka is set only by uruchom; pause, stop and destroy run in the order a real teardown
        // uses.
        if (apka != null) apka.pause().stop().destroy();
        idle();
        // nakładka znika w tym samym teście, w którym powstała
        PlywajacaIkona.schowajWszystko();
        // Idling again lets the window removals from schowajWszystko take effect before the next
        // test.
        idle();
    }

    ActivityController<MainActivity> apka;

    /** Start apki jak z ikony; Robolectric dostaje WebView z wersją, którą sprawdza most. */
    MainActivity uruchom() {
        // The bridge checks the WebView version, so a WebView package is faked before the activity
        // is built. setup then runs create, start and resume.
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(wv);
        apka = Robolectric.buildActivity(MainActivity.class).setup();
        return apka.get();
    }

    String js(String metoda, String opcje) { return js("LajkAlarm", metoda, opcje); }

    /** Wywołanie wtyczki tak, jak wysyła je część webowa; zwraca JS z odpowiedzią mostu. */
    String js(String wtyczka, String metoda, String opcje) {
        // Builds the message the web layer posts to androidBridge: a unique callbackId, the plugin
        // name, the method and the options. opcje is inserted verbatim, so it must already be
        // valid JSON, such as {}.
        WebView w = apka.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(w).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\","
                + "\"callbackId\":\"c" + kolejneId++ + "\",\"pluginId\":\"" + wtyczka + "\",\"methodName\":\"" + metoda
                + "\",\"options\":" + opcje + "}");
        // Plugin calls run on the CapacitorPlugins thread. Its looper is idled here before the
        // main looper, so the resolve JavaScript has been evaluated by the time the last script is
        // read.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().isAlive() && l.getThread().getName().equals("CapacitorPlugins")) shadowOf(l).idle();
        }
        idle();
        return shadowOf(w).getLastEvaluatedJavascript();
    }

    /** Sloty DzwiekAlarmu, które teraz grają. */
    @SuppressWarnings("unchecked")
    static Map<String, ?> graja() throws Exception {
        // Reads the private static GRA map of DzwiekAlarmu by reflection and returns the map
        // object itself.
        Field f = DzwiekAlarmu.class.getDeclaredField("GRA");
        f.setAccessible(true);
        return (Map<String, ?>) f.get(null);
    }

    static String noweId() { return String.valueOf(kolejneId++); }

    static Map<String, String> dane(String... kv) {
        Map<String, String> m = new HashMap<>();
        // kv alternates key and value, so it must have an even length; a later duplicate key
        // overwrites the earlier one.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** Push tak, jak dostarcza go Firebase. */
    RemoteMessage push(String... kv) {
        RemoteMessage r = new RemoteMessage.Builder("kierowca@fcm").setData(dane(kv)).build();
        // A new service instance handles each push directly, without delivery through the system.
        Robolectric.setupService(LajkMessagingService.class).onMessageReceived(r);
        return r;
    }

    /** Push z lp=1; zwraca wynik, który apka zgłosiła serwerowi. */
    String wynik(String... kv) throws Exception {
        // Counting /alarm-diag entries first lets the method pick exactly the report caused by
        // this push, at index bylo, even when earlier pushes in the same test also reported.
        int bylo = zapytania("/alarm-diag").size();
        String[] z = new String[kv.length + 2];
        z[0] = "lp"; z[1] = "1";
        System.arraycopy(kv, 0, z, 2, kv.length);
        push(z);
        czekaj(() -> zapytania("/alarm-diag").size() > bylo);
        return new JSONObject(zapytania("/alarm-diag").get(bylo)[3]).getString("wynik");
    }

    /** Zapytania, które doszły do serwera, po końcówce ścieżki. */
    List<String[]> zapytania(String koncowka) {
        List<String[]> w = new ArrayList<>();
        // Matches on the end of the path in index 1, so "/pytanie" also matches
        // /orders/<id>/pytanie.
        for (String[] z : serwer.log()) if (z[1].endsWith(koncowka)) w.add(z);
        return w;
    }

    /** Czeka na wątki sieci apki, obsługując przy tym główny looper. */
    static void czekaj(BooleanSupplier warunek) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about 5 s. The main looper is idled each round because
        // callbacks posted from network threads only run then. A final idle and assertion fail the
        // test if the condition never held.
        for (int i = 0; i < 500 && !warunek.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("nie doczekano się", warunek.getAsBoolean());
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void zablokuj(boolean tak) {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(tak);
    }

    NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    /** Okna nakładki, które dostał WindowManager (ikona i karty). */
    List<View> okna() {
        List<View> w = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Only TYPE_APPLICATION_OVERLAY windows are kept, so activity windows are ignored.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) w.add(v);
        }
        return w;
    }

    /** Tekst widoku o tym id w oknach nakładki; null, gdy go nie ma. */
    String tekst(int id) {
        for (View v : okna()) {
            View t = v.findViewById(id);
            // Views that are not VISIBLE count as absent, which is how tests check that a badge or
            // field is hidden.
            if (t != null && t.getVisibility() == View.VISIBLE) return ((TextView) t).getText().toString();
        }
        return null;
    }

    View widok(int id) {
        for (View v : okna()) if (v.findViewById(id) != null) return v.findViewById(id);
        return null;
    }
}
