/*
 * Command response whose payload can be set only once.
 */
package app.telematics;

import nordeno.CommandResponseBase;

public class ImmutableDataPacket extends CommandResponseBase {

    private Object data;

    public ImmutableDataPacket(int commandId, boolean isSingleResponse) {
        // Passes a fixed 5 to the base together with the command id and the single-response flag.
        super(5, commandId, isSingleResponse);
    }

    public Object getData() { return this.data; }

    public void setData(Object object) {
        // Once a non-null value is stored, any later set throws; storing null leaves the slot
        // open.
        if (this.data != null) {
            throw new RuntimeException("Data is immutable, can not be modified.");
        }
        this.data = object;
    }
}
