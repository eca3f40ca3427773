/*
 * Inherits CarAnimationRunnable's run unchanged, so it also starts Main's resultAnimation.
 */
package ntu.speedman;

public class TurtleAnimationRunnable extends CarAnimationRunnable {
    public TurtleAnimationRunnable(Main main) {
        super(main);
    }
}
