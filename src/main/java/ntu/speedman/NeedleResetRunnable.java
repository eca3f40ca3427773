package ntu.speedman;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

/**
 * Stops the animation of Main's sprite, if it has one.
 */
public class NeedleResetRunnable implements Runnable {
    private final Main main;

    public NeedleResetRunnable(Main main) {
        this.main = main;
    }

    @Override
    public void run() {
        Drawable sprite = main.needleImage.getBackground();
        if (sprite instanceof AnimationDrawable)
            ((AnimationDrawable) sprite).stop();
    }
}
