package ntu.speedman;

import android.view.View;

/**
 * Starts Main's test and holds the button until the run ends.
 */
public class StartButtonListener implements View.OnClickListener {
    private final Main main;

    public StartButtonListener(Main main) {
        this.main = main;
    }

    @Override
    public void onClick(View view) {
        main.startButton.setEnabled(false);
        main.testRunning = true;
        main.progressBar.setProgress(0);
        Main.start3GTest(main);
    }
}
