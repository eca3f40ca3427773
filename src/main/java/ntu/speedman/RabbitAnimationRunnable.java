/*
 * Adds nothing to CarAnimationRunnable: run starts Main's resultAnimation.
 */
package ntu.speedman;

public class RabbitAnimationRunnable extends CarAnimationRunnable {
    public RabbitAnimationRunnable(Main main) {
        super(main);
    }
}
