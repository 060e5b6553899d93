/*
 * Splits a comma-separated payload into three parallel lists, taking the fields in groups of
 * three. An empty payload leaves all three lists null.
 */
package app.telematics;

import android.text.TextUtils;

import app.bluetooth.parser.BtMessage;

import java.io.Serializable;
import java.util.ArrayList;

public class TripleListData implements Serializable {

    private ArrayList firstItems;
    private ArrayList secondItems;
    private ArrayList thirdItems;

    public TripleListData(BtMessage message) {
        String srtTemp = new String(message.getData());
        if (!TextUtils.isEmpty(srtTemp)) {
            this.firstItems = new ArrayList();
            this.secondItems = new ArrayList<>();
            this.thirdItems = new ArrayList<>();
            // The -1 limit keeps trailing empty fields, so "a,b," yields three parts, the last one
            // "".
            String[] parts = srtTemp.split(",", -1);

            // Values come in groups of three.
            for (int i = 0;; i += 3) {
                // An incomplete last group is dropped: seven parts give two groups, and the
                // seventh part is ignored.
                if (i + 2 >= parts.length) {
                    return;
                }
                this.firstItems.add(parts[i]);
                this.secondItems.add(parts[(i + 1)]);
                this.thirdItems.add(parts[(i + 2)]);
            }
        }
    }
}
