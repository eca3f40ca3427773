package ntu.speedman;

/**
 * Starts the summary dialog's animation (resultAnimation) once its image is laid out; the rabbit,
 * turtle and old turtle runnables do the same.
 */
public class CarAnimationRunnable implements Runnable {
    private final Main main;

    public CarAnimationRunnable(Main main) {
        this.main = main;
    }

    @Override
    public void run() {
        main.resultAnimation.start();
    }
}
