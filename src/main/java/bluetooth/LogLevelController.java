package bluetooth;

/**
 * The app logger the Bluetooth add-on writes through (BluetoothManager.setLogger): it takes the
 * add-on's lines and sets which levels are written until when.
 */
public interface LogLevelController {

    void log(int priority, String tag, String message, Throwable throwable);

    void setLevelsUntil(int levels, long until);
}
