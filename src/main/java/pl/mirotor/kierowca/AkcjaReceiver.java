/*
 * Handles actions sent from notifications for one order id. Accept and reject are passed to
 * LajkAlarm and keep the broadcast alive through goAsync until LajkAlarm's callback finishes it.
 * An answer to the dispatcher's question is sent and finished at once.
 */
package pl.mirotor.kierowca;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Odbiera akcje z powiadomień: przyjęcie i odrzucenie zlecenia oraz odpowiedź
 * na pytanie dyspozytora.
 */
public class AkcjaReceiver extends BroadcastReceiver {

    static final String PRZYJMIJ     = "pl.mirotor.kierowca.ALARM_PRZYJMIJ";
    static final String ODRZUC       = "pl.mirotor.kierowca.ALARM_ODRZUC";
    static final String PYTANIE_C    = "pl.mirotor.kierowca.ALARM_PYTANIE_C";
    static final String EXTRA_ID     = "id";
    static final String EXTRA_ODP    = "odp";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String akcja = intent.getAction();
        long id = intent.getLongExtra(EXTRA_ID, 0);
        // An absent id reads as 0; such intents, and ones without an action, return before goAsync
        // is called.
        if (akcja == null || id == 0) return;
        final PendingResult wynik = goAsync();
        LajkAlarm.Wynik koniec = (ok, t) -> wynik.finish();
        switch (akcja) {
            case PRZYJMIJ:
                LajkAlarm.przyjmij(ctx, id, koniec);
                break;
            case ODRZUC:
                LajkAlarm.odrzuc(ctx, id, koniec);
                break;
            case PYTANIE_C:
                String odp = intent.getStringExtra(EXTRA_ODP);
                // A missing or empty answer is sent as "ok".
                LajkAlarm.odpowiedzC(ctx, id, odp != null && !odp.isEmpty() ? odp : "ok");
                // Finished right away, because odpowiedzC takes no completion callback.
                wynik.finish();
                break;
            default:
                wynik.finish();
        }
    }
}
