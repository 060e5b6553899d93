package viewmodel;

import androidx.lifecycle.ViewModel;

import com.evvivan.smartfleet.dbobjects.VehicleRecord;

/**
 * The vehicle create flow's shared state: the draft record the pages fill in and whether the
 * additional-info page is shown. The edit flow's twin is VehicleEditViewModel.
 */
public class VehicleViewModel extends ViewModel {
    private VehicleRecord vehicle;
    private boolean additionalInfo;

    public VehicleRecord getVehicle() {
        return vehicle;
    }

    public VehicleRecord getDraft() {
        return vehicle;
    }

    public VehicleRecord getRecord() {
        return vehicle;
    }

    public void setVehicle(VehicleRecord vehicle) {
        this.vehicle = vehicle;
    }

    public boolean hasAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(boolean additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
