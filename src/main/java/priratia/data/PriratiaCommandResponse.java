/*
 * Wraps a PriratiaData as a command response, passing the success flag and two fixed integers to
 * CommandResponseBase.
 */
package priratia.data;

import nordeno.CommandResponseBase;

/**
 * Holder class for the response of a Priratia command.
 */
public class PriratiaCommandResponse extends CommandResponseBase {
    private PriratiaData priratiaData;

    /**
     * The data is stored as given, null included, and returned unchanged by getPriratiaData.
     */
    public PriratiaCommandResponse(final PriratiaData data, final boolean isSuccess) {
        super(99999, 1, isSuccess);
        priratiaData = data;
    }

    public PriratiaData getPriratiaData() {
        return priratiaData;
    }

    @Override
    public String toString() {
        return "PriratiaCommandResponse{" +
                "priratiaData=" + priratiaData +
                '}';
    }
}
