package app.binary;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.telematics2.BTEventId;
import app.telematics2.BTNrcError;
import app.telematics2.ObdPid;

/**
 * Helpers of the Bluetooth add-on: device names, the text frames sent to a Danlaw device and the
 * values read from its answers.
 *
 * A frame is "[channel,type,commandId,length,field,...]": length counts the comma-separated
 * fields after it. The app sends requests as type 1; the device answers 2 (positive) or 3
 * (negative, with the NRC as the one field), asks the app with type 4, and the app answers those
 * with 5 or 6 (see CommandProcessor). Channel 5 carries single PIDs and commands, channel 6 the
 * event and multi-PID subscriptions and channel 255 the authentication.
 */
public final class BleUtils {

    /** Advertised names start with a three-character vendor prefix, followed by the serial number. */
    public static final String DANLAW_PREFIX = "DL-";
    public static final String PRIRATIA_PREFIX = "PR-";

    public static final int CHANNEL_DATA = 5;
    public static final int CHANNEL_EVENT = 6;
    public static final int CHANNEL_AUTH = 255;

    public static final int TYPE_REQUEST = 1;

    public static final int EVENT_SUBSCRIBE = 1;
    public static final int EVENT_MULTI_PID = 2;
    public static final int EVENT_CLEAR_PIDS = 3;

    public static final int AUTH_AUTHENTICATE = 1;
    public static final int AUTH_AUTHORIZE = 2;

    private BleUtils() {
    }

    /**
     * Add-on broadcasts stay inside the app.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value) || value.trim().isEmpty();
    }

    public static boolean isDanlawDevice(String deviceName) {
        return deviceName != null && deviceName.length() > DANLAW_PREFIX.length() && deviceName.startsWith(DANLAW_PREFIX);
    }

    public static boolean isPriratiaDevice(String deviceName) {
        return deviceName != null && deviceName.length() > PRIRATIA_PREFIX.length() && deviceName.startsWith(PRIRATIA_PREFIX);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The bits of value, most significant first: bit i of the result is bit (count - 1 - i) of the
     * value, as OBD support masks list PID 1 in their top bit.
     */
    public static int[] toBits(long value, int count) {
        int[] bits = new int[count];
        for (int i = 0; i < count; i++) {
            bits[i] = (int) ((value >> (count - 1 - i)) & 1L);
        }
        return bits;
    }

    public static boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    /**
     * A PID with one value range gives an Integer or a Double (text that is no number is kept as
     * it is); a PID with several ranges gives one value per range, separated by commas,
     * semicolons or spaces, as int[] or double[].
     */
    public static Object parseValue(ObdPid pid, String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        int ranges = pid.getPidProperties().getRanges().size();
        if (ranges < 2) {
            return parseNumber(text);
        }
        String[] parts = text.split("[,; ]+");
        boolean whole = true;
        double[] numbers = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            Object number = parseNumber(parts[i]);
            if (!(number instanceof Number)) {
                return text;
            }
            whole &= number instanceof Integer;
            numbers[i] = ((Number) number).doubleValue();
        }
        if (!whole) {
            return numbers;
        }
        int[] ints = new int[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            ints[i] = (int) numbers[i];
        }
        return ints;
    }

    private static Object parseNumber(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException notInt) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException notNumber) {
                return text;
            }
        }
    }

    public static BTNrcError getNrcError(int channel, int nrc) {
        return new BTNrcError(nrc, "NRC " + nrc + " on channel " + channel);
    }

    public static byte[] buildCommand(int commandId) {
        return frame(CHANNEL_DATA, commandId, new ArrayList<String>());
    }

    public static byte[] buildPidRequest(int pid) {
        return buildCommand(pid);
    }

    public static byte[] buildMultiPidRequest(int mode, ObdPid[] pids) {
        List<String> fields = new ArrayList<>();
        fields.add(String.valueOf(mode));
        fields.add(String.valueOf(pids.length));
        for (ObdPid pid : pids) {
            fields.add(String.valueOf(pid.getCommandId()));
        }
        return frame(CHANNEL_EVENT, EVENT_MULTI_PID, fields);
    }

    public static byte[] buildClearPidsRequest(int mode) {
        List<String> fields = new ArrayList<>();
        fields.add(String.valueOf(mode));
        return frame(CHANNEL_EVENT, EVENT_CLEAR_PIDS, fields);
    }

    public static byte[] buildEventRequest(BTEventId... ids) {
        List<String> fields = new ArrayList<>();
        for (BTEventId id : ids) {
            fields.add(String.valueOf(id.getEventId()));
        }
        return frame(CHANNEL_EVENT, EVENT_SUBSCRIBE, fields);
    }

    public static byte[] buildAuthCommand(String deviceKey, String macAddress, String authKey) {
        List<String> fields = new ArrayList<>();
        fields.add(deviceKey);
        fields.add(macAddress);
        fields.add(authKey);
        return frame(CHANNEL_AUTH, AUTH_AUTHENTICATE, fields);
    }

    public static byte[] buildAuthorizeCommand(String deviceKey, String macAddress, String rawKey, String encodedKey) {
        List<String> fields = new ArrayList<>();
        fields.add(deviceKey);
        fields.add(macAddress);
        fields.add(rawKey);
        fields.add(encodedKey);
        return frame(CHANNEL_AUTH, AUTH_AUTHORIZE, fields);
    }

    private static byte[] frame(int channel, int commandId, List<String> fields) {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(channel).append(',').append(TYPE_REQUEST).append(',').append(commandId);
        if (!fields.isEmpty()) {
            sb.append(',').append(fields.size());
            for (String field : fields) {
                sb.append(',').append(field);
            }
        }
        sb.append(']');
        return sb.toString().getBytes();
    }
}
