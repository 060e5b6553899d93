/*
 * Stand-in for a Danlaw OBD Bluetooth dongle plugged into a vehicle: a device, not a library.
 * It advertises its name and data service, offers the GATT table the app's handler uses (one
 * characteristic the app writes text frames to, one that notifies the answers), and answers the
 * frames the way the app's parser reads them: "[channel,type,commandId,length,field,...]", type 1
 * from the app, 2 (positive) or 3 (negative, NRC as the one field) from the dongle. It keeps a
 * small vehicle state (ignition, speed, rpm, battery, odometer, VIN, position, trouble codes and
 * MIL) and reads it out on request.
 *
 * Wiring to a GATT client: attach(gatt, callback) when the app's connectGatt has returned; the
 * dongle then reports the link as connected, takes the frames written to its write
 * characteristic and notifies its answers through the callback, all on its own thread.
 */
package dongle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DanlawDongle {

    public static final UUID SERVICE = UUID.fromString("6e7a0001-4f42-4444-9a10-0b5d0f1e2a01");
    public static final UUID WRITE_CHAR = UUID.fromString("6e7a0002-4f42-4444-9a10-0b5d0f1e2a01");
    public static final UUID RECEIVE_CHAR = UUID.fromString("6e7a0003-4f42-4444-9a10-0b5d0f1e2a01");
    public static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** NRCs of a negative answer. */
    public static final int NRC_NOT_SUPPORTED = 1;
    public static final int NRC_NO_TRIP = 2;
    public static final int NRC_AUTH_FAILED = 3;

    private final String serial;
    private final String address;
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic receiveChar;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final Map<Integer, int[]> subscribedModes = new TreeMap<>();

    private BluetoothDevice device;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback callback;
    private volatile boolean authenticated;

    private boolean ignitionOn = true;
    private int speed;
    private int rpm;
    private int batteryMillivolts = 12600;
    private double odometerKm;
    private String vin = "1FTFW1ET5DFC10312";
    private double latitude = 42.3314;
    private double longitude = -83.0458;
    private int tripNumber = 1;
    /** Stored (current) and pending trouble codes; the MIL is on while a current one is stored. */
    private final List<String> currentDtcs = new ArrayList<>(Collections.singletonList("P0420"));
    private final List<String> pendingDtcs = new ArrayList<>(Collections.singletonList("P0171"));

    public DanlawDongle(String serial, String address) {
        this.serial = serial;
        this.address = address;

        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(WRITE_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                boolean set = super.setValue(value);
                if (value != null) {
                    final byte[] frame = value.clone();
                    radio.execute(new Runnable() {
                        @Override
                        public void run() {
                            onFrame(frame);
                        }
                    });
                }
                return set;
            }
        };
        receiveChar = new BluetoothGattCharacteristic(RECEIVE_CHAR,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        receiveChar.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeChar);
        service.addCharacteristic(receiveChar);
    }

    /** The advertised name: vendor prefix and serial number. */
    public String getName() {
        return "DL-" + serial;
    }

    public String getAddress() {
        return address;
    }

    /** The one device object the adapter hands out for the dongle's address. */
    public synchronized BluetoothDevice getDevice() {
        if (device == null) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }
        return device;
    }

    public BluetoothGattService getGattService() {
        return service;
    }

    public BluetoothGattCharacteristic getReceiveCharacteristic() {
        return receiveChar;
    }

    /** Frames the app wrote, oldest first, as text. */
    public List<String> getReceivedFrames() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /** One advertising packet: flags, complete local name and the data service UUID. */
    public ScanResult advertisement() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01);
        adv.write(0x06);
        byte[] name = getName().getBytes(StandardCharsets.US_ASCII);
        adv.write(name.length + 1);
        adv.write(0x09);
        adv.write(name, 0, name.length);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE.getLeastSignificantBits());
        uuid.putLong(SERVICE.getMostSignificantBits());
        adv.write(17);
        adv.write(0x07);
        adv.write(uuid.array(), 0, 16);
        return new ScanResult(getDevice(), ScanRecord.parseFromBytes(adv.toByteArray()), -60, System.nanoTime());
    }

    /** Links the dongle to the app's GATT client; the link reports connected on the dongle's thread. */
    public void attach(final BluetoothGatt clientGatt, final BluetoothGattCallback clientCallback) {
        gatt = clientGatt;
        callback = clientCallback;
        authenticated = false;
        radio.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Link set-up time: the client holds its GATT handle by then.
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
                clientCallback.onConnectionStateChange(clientGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    public synchronized void setIgnitionOn(boolean on) {
        ignitionOn = on;
    }

    public synchronized void setSpeed(int kmh) {
        speed = kmh;
    }

    public synchronized void setRpm(int value) {
        rpm = value;
    }

    public synchronized void setBatteryMillivolts(int millivolts) {
        batteryMillivolts = millivolts;
    }

    public synchronized void setOdometerKm(double km) {
        odometerKm = km;
    }

    public synchronized void setVin(String value) {
        vin = value;
    }

    /** Sends the values of every subscribed multi-PID mode, as the dongle does on each poll. */
    public void publish() {
        radio.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (DanlawDongle.this) {
                    for (Map.Entry<Integer, int[]> mode : subscribedModes.entrySet()) {
                        sendFrame(multiPidFrame(mode.getKey(), mode.getValue()));
                    }
                }
            }
        });
    }

    /** Sends a GPS event built from the vehicle state. */
    public void sendGpsEvent() {
        ByteBuffer payload = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
        synchronized (this) {
            payload.put((byte) speed);
            payload.putShort((short) 90);
            payload.put((byte) 9);
            payload.put((byte) 0x10);
            payload.put((byte) 1);
            payload.putShort((short) 190);
            payload.put((byte) speed);
            payload.put((byte) speed);
            payload.put((byte) speed);
            payload.putShort((short) 125);
            payload.putShort((short) 0);
        }
        sendEvent(1, payload.array());
    }

    /**
     * Sends one event: the binary packet (22-byte header from the vehicle state, the payload, an
     * inverted-sum checksum) in a channel 6 frame.
     */
    public void sendEvent(final int eventId, byte[] payload) {
        final byte[] packet = eventPacket(eventId, payload);
        radio.execute(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                byte[] head = ("[6,2,6,3," + eventId + ",B,").getBytes(StandardCharsets.US_ASCII);
                frame.write(head, 0, head.length);
                frame.write(packet, 0, packet.length);
                frame.write(']');
                sendFrame(frame.toByteArray());
            }
        });
    }

    private synchronized byte[] eventPacket(int eventId, byte[] payload) {
        ByteBuffer packet = ByteBuffer.allocate(22 + payload.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) eventId);
        packet.put((byte) (payload.length + 1));
        packet.putInt((int) (System.currentTimeMillis() / 1000L));
        packet.put((byte) 0);
        packet.putShort((short) tripNumber);
        packet.putInt((int) Math.round(latitude * 10000000.0));
        packet.putInt((int) Math.round(longitude * 10000000.0));
        packet.putInt((int) odometerKm);
        packet.put((byte) (0x01 | (6 << 2) | (1 << 6)));
        packet.put(payload);
        byte sum = 0;
        byte[] bytes = packet.array();
        for (int i = 0; i < bytes.length - 1; i++) {
            sum += bytes[i];
        }
        packet.put((byte) ~sum);
        return packet.array();
    }

    private void onFrame(byte[] frame) {
        String text = new String(frame, StandardCharsets.US_ASCII);
        received.add(text);
        if (text.length() < 3 || text.charAt(0) != '[' || text.charAt(text.length() - 1) != ']') {
            return;
        }
        String[] f = text.substring(1, text.length() - 1).split(",", -1);
        if (f.length < 3) {
            return;
        }
        int channel = Integer.parseInt(f[0]);
        int commandId = Integer.parseInt(f[2]);
        List<String> fields = new ArrayList<>();
        for (int i = 4; i < f.length; i++) {
            fields.add(f[i]);
        }
        if (channel == 255) {
            onAuth(commandId, fields);
        } else if (!authenticated) {
            if (channel == 5 && commandId == 300) {
                sendFrame(healthFrame());
            }
        } else if (channel == 5) {
            sendFrame(dataAnswer(commandId));
        } else if (channel == 6) {
            onEventChannel(commandId, fields);
        }
    }

    private void onAuth(int commandId, List<String> fields) {
        if (commandId == 1 && fields.size() == 3) {
            String expected = new String(Base64.encode(serial.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP));
            authenticated = serial.equals(fields.get(0)) && expected.equals(fields.get(2));
            sendFrame(authenticated ? text("[255,2,1,1,0]") : text("[255,3,1,1," + NRC_AUTH_FAILED + "]"));
        } else if (commandId == 2) {
            sendFrame(text("[255,2,2,1,0]"));
        }
    }

    private synchronized void onEventChannel(int commandId, List<String> fields) {
        if (commandId == 2 && fields.size() >= 2) {
            int mode = Integer.parseInt(fields.get(0));
            int count = Integer.parseInt(fields.get(1));
            int[] pids = new int[count];
            for (int i = 0; i < count; i++) {
                pids[i] = Integer.parseInt(fields.get(2 + i));
            }
            subscribedModes.put(mode, pids);
            sendFrame(multiPidFrame(mode, pids));
        } else if (commandId == 3 && fields.size() == 1) {
            subscribedModes.remove(Integer.parseInt(fields.get(0)));
            sendFrame(text("[6,2,3]"));
        } else if (commandId == 1) {
            sendFrame(text("[6,2,1]"));
        } else {
            sendFrame(text("[6,3," + commandId + ",1," + NRC_NOT_SUPPORTED + "]"));
        }
    }

    private byte[] healthFrame() {
        String mac = address.replace(":", "");
        return text("[5,2,300,6,4.2.1,17,85,12,3," + mac + "]");
    }

    private synchronized byte[] dataAnswer(int commandId) {
        String value = null;
        switch (commandId) {
            case 256:
                return text("[5,2,256,4," + supportMask(0) + "," + supportMask(1) + "," + supportMask(2) + "," + supportMask(3) + "]");
            case 257:
                // MIL on, the count of stored codes, then distances and times since the MIL came on and the codes were cleared.
                return text("[5,2,257,8," + (currentDtcs.isEmpty() ? 0 : 1) + "," + currentDtcs.size() + ",0.0,0.0,0.0,0,0,0]");
            case 258:
            case 259:
                List<String> codes = commandId == 258 ? currentDtcs : pendingDtcs;
                return text("[5,2," + commandId + "," + (codes.size() + 1) + "," + (currentDtcs.isEmpty() ? 0 : 1)
                        + (codes.isEmpty() ? "" : "," + String.join(",", codes)) + "]");
            case 260:
                value = vin;
                break;
            case 261:
                value = String.valueOf(odometerKm);
                break;
            case 262:
                value = String.valueOf(batteryMillivolts);
                break;
            case 301:
                return text("[5,2,301,8,OBD-BLE,359876043210987," + serial + ",4.2.1,17,8901260123456789012," + vin + ",1A]");
            case 310:
                return text("[5,2,310,3," + Math.round(latitude * 10000000.0) + "," + Math.round(longitude * 10000000.0) + ",9000000]");
            default:
                if (commandId < 0x100) {
                    if (!ignitionOn) {
                        return text("[5,3," + commandId + ",1," + NRC_NO_TRIP + "]");
                    }
                    value = pidValue(commandId);
                }
        }
        if (value == null) {
            return text("[5,3," + commandId + ",1," + NRC_NOT_SUPPORTED + "]");
        }
        return text("[5,2," + commandId + ",1," + value + "]");
    }

    /** Current value of a mode 01 PID, or null when the dongle does not read it. */
    private String pidValue(int pid) {
        switch (pid) {
            case 0x01:
                return "0;0";
            case 0x05:
                return "88";
            case 0x0C:
                return String.valueOf(rpm);
            case 0x0D:
                return String.valueOf(speed);
            case 0x2F:
                return "64";
            default:
                return null;
        }
    }

    /** Support mask k covers PIDs 32k+1 to 32k+32, the lowest PID in the top bit. */
    private long supportMask(int k) {
        int[] supported = {0x01, 0x05, 0x0C, 0x0D, 0x2F};
        long mask = 0;
        for (int pid : supported) {
            int bit = pid - 1 - 32 * k;
            if (bit >= 0 && bit < 32) {
                mask |= 1L << (31 - bit);
            }
        }
        return mask;
    }

    private byte[] multiPidFrame(int mode, int[] pids) {
        StringBuilder sb = new StringBuilder();
        sb.append("[6,2,2,").append(pids.length + 2).append(',').append(mode).append(',').append(pids.length);
        for (int pid : pids) {
            String v = ignitionOn ? pidValue(pid) : null;
            sb.append(',').append(v == null ? "" : v);
        }
        return text(sb.append(']').toString());
    }

    private static byte[] text(String frame) {
        return frame.getBytes(StandardCharsets.US_ASCII);
    }

    private void sendFrame(byte[] frame) {
        BluetoothGattCallback cb = callback;
        BluetoothGatt g = gatt;
        if (cb == null || g == null) {
            return;
        }
        synchronized (receiveChar) {
            receiveChar.setValue(frame);
            cb.onCharacteristicChanged(g, receiveChar);
        }
    }
}
