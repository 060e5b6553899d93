package device;

import com.evvivan.btaddon.DeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What the Bluetooth add-on needs to know of one vendor's devices: the GATT service and
 * characteristics the handler uses, and the service UUIDs a scan filters on. BtConfig keeps one
 * profile per vendor.
 */
public abstract class DeviceProfile {

    private final DeviceType vendor;
    private final UUID serviceUuid;
    private final UUID alternateServiceUuid;
    private final UUID writeCharUuid;
    private final UUID receiveCharUuid;
    private final UUID authCharUuid;

    protected DeviceProfile(DeviceType vendor, UUID serviceUuid, UUID alternateServiceUuid,
                            UUID writeCharUuid, UUID receiveCharUuid, UUID authCharUuid) {
        this.vendor = vendor;
        this.serviceUuid = serviceUuid;
        this.alternateServiceUuid = alternateServiceUuid;
        this.writeCharUuid = writeCharUuid;
        this.receiveCharUuid = receiveCharUuid;
        this.authCharUuid = authCharUuid;
    }

    public DeviceType getVendor() {
        return vendor;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getAlternateServiceUuid() {
        return alternateServiceUuid;
    }

    public UUID getWriteCharUuid() {
        return writeCharUuid;
    }

    public UUID getReceiveCharUuid() {
        return receiveCharUuid;
    }

    public UUID getAuthCharUuid() {
        return authCharUuid;
    }

    public List<UUID> getServiceUuids() {
        List<UUID> uuids = new ArrayList<>();
        if (serviceUuid != null) {
            uuids.add(serviceUuid);
        }
        if (alternateServiceUuid != null) {
            uuids.add(alternateServiceUuid);
        }
        return uuids;
    }
}
