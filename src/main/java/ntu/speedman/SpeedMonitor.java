package ntu.speedman;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Moves Main's progress bar during the upload: 3 steps every run, ten times. It runs on a Timer of
 * its own, which ends when it is cancelled.
 */
public class SpeedMonitor extends TimerTask {
    final Timer timer = new Timer();
    private final Main main;
    private int times = 0;

    public SpeedMonitor(Main main) {
        this.main = main;
    }

    @Override
    public void run() {
        if (times++ < 10)
            main.progressBar.incrementProgressBy(3);
        else
            cancel();
    }

    @Override
    public boolean cancel() {
        timer.cancel();
        return super.cancel();
    }
}
