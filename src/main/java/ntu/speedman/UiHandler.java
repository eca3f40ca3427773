package ntu.speedman;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Main's UI messages: 106, sent by saveResult, shows the stored numbers in the chosen unit and the
 * summary dialog. Other codes are ignored.
 */
public class UiHandler extends Handler {
    private final Main main;

    public UiHandler(Main main) {
        super(Looper.getMainLooper());
        this.main = main;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 106)
            return;
        int selectedUnit = main.getSharedPreferences("DATA", 0).getInt("SPEED_UNIT", R.id.unit_first);
        // As onResume: /1024 gives Mbps, /8 gives kBps, and the raw value is kbps.
        double divisor = selectedUnit == R.id.unit_first ? 1024 : selectedUnit == R.id.unit_second ? 8 : 1;
        main.pingView.setText("    " + Float.toString(main.ping));
        main.downloadSpeedView.setText("    " + Double.toString(Main.roundTwoDecimals(main.downloadSpeed / divisor)));
        main.uploadSpeedView.setText("    " + Double.toString(Main.roundTwoDecimals(main.uploadSpeed / divisor)));
        main.showResultDialog();
    }
}
