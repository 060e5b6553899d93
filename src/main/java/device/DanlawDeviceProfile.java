package device;

import com.evvivan.btaddon.DeviceType;

import java.util.UUID;

/**
 * Danlaw OBD dongle: text frames are written to one characteristic of its data service and arrive
 * as notifications of another; authentication runs over the frames (channel 255).
 */
public class DanlawDeviceProfile extends DeviceProfile {

    public static final UUID SERVICE = UUID.fromString("6e7a0001-4f42-4444-9a10-0b5d0f1e2a01");
    public static final UUID WRITE_CHAR = UUID.fromString("6e7a0002-4f42-4444-9a10-0b5d0f1e2a01");
    public static final UUID RECEIVE_CHAR = UUID.fromString("6e7a0003-4f42-4444-9a10-0b5d0f1e2a01");

    public DanlawDeviceProfile() {
        super(DeviceType.DANLAW, SERVICE, null, WRITE_CHAR, RECEIVE_CHAR, null);
    }
}
