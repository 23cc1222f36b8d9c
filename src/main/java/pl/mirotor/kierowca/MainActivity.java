/*
 * Launches the Capacitor bridge with the alarm and location plugins registered, and tells
 * LajkAlarm whether this activity is in the foreground on every resume and pause.
 */
package pl.mirotor.kierowca;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Start apki: most Capacitora z wtyczkami LajkAlarm i LajkLocation; zgłasza, kiedy apka jest na wierzchu.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Przed super.onCreate, który buduje most z zarejestrowanymi wtyczkami.
        registerPlugin(AlarmPlugin.class);
        registerPlugin(LocationPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // True on resume and false on pause. IkonaTest shows the floating icon appears only after
        // the flag is set to false.
        LajkAlarm.naWierzchu(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        LajkAlarm.naWierzchu(this, false);
    }
}
