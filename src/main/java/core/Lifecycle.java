package core;

/**
 * A part that runs between start() and stop().
 */
public interface Lifecycle {
    void start();

    void stop();
}
