package ntu.speedman;

import java.util.TimerTask;

/**
 * Moves Main's progress bar during the upload: 3 steps every run, ten times.
 */
public class SpeedMonitor extends TimerTask {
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
}
