package functions;

import com.evvivan.smartfleet.dbobjects.Trackee;

import java.util.function.Function;

/**
 * Maps a paired vehicle (Trackee) to the vehicle id that the camera-vehicle search takes in its vehicleIds parameter.
 */
public class PairedVehicleParamFunction implements Function<Object, String> {
    @Override
    public String apply(Object trackee) {
        return ((Trackee) trackee).getVehicleId();
    }
}
