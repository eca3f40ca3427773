/*
 * Adds nothing to CarAnimationRunnable: run starts Main's resultAnimation.
 */
package ntu.speedman;

public class OldTurtleAnimationRunnable extends CarAnimationRunnable {
    public OldTurtleAnimationRunnable(Main main) {
        super(main);
    }
}
