package lgf.shell.boot;

/**
 * Signal "porte de santé" : appelé lorsque le payload est considéré sain.
 */
@FunctionalInterface
public interface HealthSignal {

    void markHealthy();
}
