/*
 * Parses a comma-separated payload: the first field is the enabled flag and the rest become
 * values. An empty payload leaves enabled false and values null.
 */
package app.telematics;

import android.text.TextUtils;

import app.binary.BleUtils;
import app.bluetooth.parser.BtMessage;

import java.io.Serializable;
import java.util.Arrays;

public class ConfigPacket implements Serializable {

    private boolean enabled;
    private String[] values;

    public ConfigPacket(BtMessage message) {
        String value = new String(message.getData());
        if (!TextUtils.isEmpty(value)) {
            // A payload of only commas, such as ",,", splits to an empty array, which the length
            // check skips.
            String[] data = value.split(",");
            if (data.length > 0) {
                this.enabled = (BleUtils.parseBoolean(data[0]));
                // For "1,a,b" values is ["a","b"]; a lone "1" gives an empty array.
                this.values = (Arrays.copyOfRange(data, 1, data.length));
            }
        }
    }

    public String[] getValues() { return this.values; }

    public boolean isEnabled() { return this.enabled; }
}
