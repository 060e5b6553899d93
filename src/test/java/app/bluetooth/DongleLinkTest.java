/*
 * Runs BluetoothManager end to end under Robolectric. DongleRadio.inRange prepares the adapter and
 * a dongle, then the manager is set up with one device profile and two listeners that collect into
 * thread-safe lists. The test then scans, connects and requests PIDs and events. Replies arrive
 * from other threads and through the main looper, so each check goes through waitFor, which
 * advances the looper's clock until a condition holds. multiPid and gpsEvent pick particular
 * responses out of the collected data.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.btaddon.BtConfig;
import com.evvivan.btaddon.DataListener;
import com.evvivan.btaddon.DeviceListener;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.telematics.ImmutableDataPacket;
import app.telematics2.BTEventId;
import app.telematics2.ConnectionState;
import app.telematics2.ObdCommand;
import app.telematics2.ObdPid;
import device.DanlawDeviceProfile;
import dongle.DanlawDongle;
import events.EventCommandResponse;
import nordeno.CommandResponseBase;
import nordeno.PidCommandResponse;
import nordeno.PidValue;

/**
 * The add-on against the stand-in Danlaw dongle: a scan finds it, the handler connects,
 * authenticates and reaches SHOW_TIME, and OBD answers and events reach the data listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DongleLinkTest {

    @Test
    public void scanFindsDonglePairsAndObdDataArrives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This must come before BluetoothManager.getInstance below, since inRange clears the
        // manager's and scanner's static instance fields. A manager fetched earlier would not be
        // the one the test then uses.
        final DanlawDongle dongle = DongleRadio.inRange("5501234", "00:11:22:33:44:55");

        // Both lists are CopyOnWriteArrayList because listener callbacks may add from other
        // threads while waitFor's conditions iterate them.
        final List<BTDevice> found = new CopyOnWriteArrayList<>();
        final List<CommandResponseBase> data = new CopyOnWriteArrayList<>();
        BluetoothManager manager = BluetoothManager.getInstance(app);
        BtConfig config = new BtConfig();
        config.addHandler(new DanlawDeviceProfile());
        config.setAutoPid(false);
        config.setDataLogging(false);
        config.setRetryEnabled(true);
        // The test expects 1 from setup. Any other value stops the test here, before a scan is
        // started.
        assertEquals(1, manager.setup(config));
        manager.addDeviceListener(new FoundListener(found));
        manager.addDataListener(new DataListener() {
            @Override
            public void onDataUpdate(CommandResponseBase response) {
                data.add(response);
            }
        });

        // The scan is filtered by the same profile's service UUIDs, which the dongle's
        // advertisement must match for it to be reported.
        assertEquals(1, manager.startScan(null, false, null, new DanlawDeviceProfile().getServiceUuids()));
        // The scan reports in batches every 5 s of the phone's clock.
        waitFor(() -> !found.isEmpty());
        assertEquals(1, found.size());
        // The display name is the serial passed to inRange.
        assertEquals("5501234", found.get(0).getDisplayName());

        // connect returning true only means the attempt began. The state is awaited on the next
        // line.
        assertTrue(manager.connect(found.get(0)));
        waitFor(() -> manager.getState() == ConnectionState.SHOW_TIME);
        // SHOW_TIME is checked together with the dongle's own flag, so the handshake completed on
        // both sides.
        assertTrue(dongle.isAuthenticated());
        assertEquals("5501234", manager.getVehicleName());

        manager.requestPid(ObdCommand.BATTERY_VOLTAGE.getCommandId());
        manager.requestPid(ObdCommand.SUPPORTED_PIDS.getCommandId());
        dongle.sendGpsEvent();
        // The wait covers the supported-PID list and the event. The voltage reply is then looked
        // up in the same collected list.
        waitFor(() -> manager.getSupportedPids() != null && gpsEvent(data) != null);

        ImmutableDataPacket voltage = null;
        // The loop keeps the last response whose command id matches battery voltage.
        for (CommandResponseBase r : data) {
            if (r.getCommandId() == ObdCommand.BATTERY_VOLTAGE.getCommandId()) {
                voltage = (ImmutableDataPacket) r;
            }
        }
        assertNotNull(voltage);
        assertEquals("12600", voltage.getData());
        // Both sides become HashSets, so order and duplicates in the manager's list do not matter.
        assertEquals(new HashSet<>(Arrays.asList(ObdPid.DTC_STATUS, ObdPid.COOLANT_TEMP, ObdPid.ENGINE_RPM,
                ObdPid.VEHICLE_SPEED, ObdPid.FUEL_LEVEL_INPUT)), new HashSet<>(manager.getSupportedPids()));
        assertEquals(BTEventId.GPS_MESSAGE, gpsEvent(data).getEventInfo().getEventType());

        // Speed comes as a multi-PID subscription (mode 1); a PID with two ranges reads as int[].
        dongle.setSpeed(57);
        // One call asks for two PIDs together. Its reply is the PidCommandResponse that multiPid
        // selects by channel type.
        manager.requestPidsWithResult(ObdPid.VEHICLE_SPEED, ObdPid.DTC_STATUS);
        waitFor(() -> multiPid(data) != null);
        for (Object v : multiPid(data).getValues()) {
            PidValue value = (PidValue) v;
            // The speed PID reads as the plain value set on the dongle. The other requested PID,
            // DTC_STATUS, reads as an int[] of two zeros.
            if (value.getPid() == ObdPid.VEHICLE_SPEED) {
                assertEquals(57, value.getValue());
            } else {
                assertTrue(Arrays.equals(new int[] {0, 0}, (int[]) value.getValue()));
            }
        }
    }

    /**
     * Returns the first PidCommandResponse with channel type 6, or null. A null result keeps
     * waitFor looping.
     */
    private static PidCommandResponse multiPid(List<CommandResponseBase> data) {
        for (CommandResponseBase r : data) {
            if (r instanceof PidCommandResponse && r.getChannelType() == 6) {
                return (PidCommandResponse) r;
            }
        }
        return null;
    }

    /**
     * Returns the first event response that carries event info, or null while none has arrived.
     */
    private static EventCommandResponse gpsEvent(List<CommandResponseBase> data) {
        for (CommandResponseBase r : data) {
            if (r instanceof EventCommandResponse && ((EventCommandResponse) r).getEventInfo() != null) {
                return (EventCommandResponse) r;
            }
        }
        return null;
    }

    private interface Condition {
        boolean met();
    }

    /** Runs the main looper, its clock 100 ms further each round, until the condition holds (20 s at most). */
    private static void waitFor(Condition condition) throws InterruptedException {
        // The 20 s limit is wall-clock time, independent of the looper's virtual clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            // idleFor moves the looper's clock forward and runs tasks that fall due, such as scan
            // batches. The real sleep gives the background threads time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The final idle runs anything already posted, so the last check sees it. The assertion
        // then fails with a message if time ran out.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.met());
    }

    /**
     * Only onDeviceConnected records anything. Every other callback does nothing.
     */
    private static class FoundListener implements DeviceListener {
        private final List<BTDevice> found;

        FoundListener(List<BTDevice> found) {
            this.found = found;
        }

        @Override public void onError(int errorCode) { }
        @Override public void onStatusChanged(int status) { }
        @Override public void onPidsSupported(HashSet pids) { }
        @Override public void onDeviceFound(BTDevice device) { }
        @Override public void onScanStopped() { }
        // The scanner reports each device it finds through this call.
        @Override public void onDeviceConnected(BTDevice device) { found.add(device); }
        @Override public void onDeviceDisconnected(BTDevice device, boolean b) { }
        @Override public void onDeviceError(BTDevice lastConnectedDevice, int i) { }
    }
}
