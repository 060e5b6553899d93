/*
 * Pairs the base response data, passed straight to CommandResponseBase, with an EventInfo that is
 * set after construction and stays null until then. toString prints only that event and none of
 * the base fields.
 */
package events;

import nordeno.CommandResponseBase;

public class EventCommandResponse extends CommandResponseBase {
    private EventInfo eventInfo;

    public EventCommandResponse(int commandCode, int responseCode, boolean success) {
        super(commandCode, responseCode, success);
    }

    public EventInfo getEventInfo() {
        return this.eventInfo;
    }

    public void setEventInfo(EventInfo eventInfo) {
        this.eventInfo = eventInfo;
    }

    @Override
    public String toString() {
        return "EventCommandResponse{eventInfo=" + this.eventInfo + "}";
    }
}
