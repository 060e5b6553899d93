package custom;

import nordeno.CommandResponseBase;

/**
 * Answer on the device's custom channel (9): its text payload, or the NRC of a negative answer.
 */
public class CustomResponse extends CommandResponseBase {

    private String payload;

    public CustomResponse(int commandId, boolean successResponse) {
        super(9, commandId, successResponse);
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
