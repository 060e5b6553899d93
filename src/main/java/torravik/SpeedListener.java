package torravik;

/**
 * Interface for listening to speed changes
 */
public interface SpeedListener {

    /**
     * Called with each new speed reading from a source this listener was registered with.
     */
    void onSpeedChanged(double newSpeed);
}
