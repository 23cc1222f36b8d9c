package pl.mirotor.kierowca;

import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Odbiornik FCM: wiadomości z danymi lp=1 obsługuje od razu
 * {@link LajkAlarm}, a następnie każdą wiadomość przekazuje dalej
 * do usługi Capacitora, którą rozszerza.
 */
public class LajkMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> d = remoteMessage.getData();
        // Only the exact value "1" triggers the alarm path.
        if ("1".equals(d.get("lp"))) {
            try {
                // Exceptions are caught so the message still reaches the Capacitor service.
                LajkAlarm.obsluz(getApplicationContext(), d, "push");
            } catch (Exception e) {
                Log.e(LajkAlarm.TAG, "push lp: " + e.getMessage(), e);
            }
        }
        super.onMessageReceived(remoteMessage);
    }
}
