package ntu.speedman;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Keeps Main's last signal reading: GSM ASU as dBm (asu * 2 - 113) and the level 0 to 4.
 */
public class SignalStrengthListener extends PhoneStateListener {
    private final Main main;

    public SignalStrengthListener(Main main) {
        this.main = main;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        main.lastSignalDbm = signalStrength.getGsmSignalStrength() * 2 - 113;
        main.lastSignalLevel = signalStrength.getLevel();
    }
}
