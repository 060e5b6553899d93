package device;

import com.evvivan.btaddon.DeviceType;

import java.util.UUID;

/**
 * Priratia (Geometris) device: its vendor library talks to it, so the profile only names the
 * service a scan filters on.
 */
public class GeometrisDeviceProfile extends DeviceProfile {

    public static final UUID SERVICE = UUID.fromString("6e7a1001-4f42-4444-9a10-0b5d0f1e2a01");

    public GeometrisDeviceProfile() {
        super(DeviceType.PRIRATIA, SERVICE, null, null, null, null);
    }
}
