package app.equipment.picker;

import androidx.lifecycle.ViewModel;

import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;

/**
 * Holds the equipment being created, shared by the pages of the create-equipment wizard (scoped
 * to the wizard fragment), so each page edits the same record.
 */
public class EquipmentViewModel extends ViewModel {

    private EtEquipment equipment = new EtEquipment();

    public EtEquipment getEquipment() {
        return equipment;
    }

    public void setEquipment(EtEquipment equipment) {
        this.equipment = equipment;
    }
}
