package com.evvivan.smartfleet.dbobjects.equipments;

import java.io.Serializable;

/**
 * State flags for an equipment entry.
 */
public class EquipmentState implements EquipmentRecord, Serializable {
    /**
     * active and dirty start false; only code and flagged are set by the constructor.
     */
    private boolean active;

    private int code;

    /**
     * Written through setDirty but never read within this class.
     */
    private boolean dirty;

    private boolean flagged;

    /**
     * Constructor for EquipmentState.
     * @param code equipment code
     * @param flagged is flagged or not.
     */
    public EquipmentState(int code, boolean flagged) {
        this.code = code;
        this.flagged = flagged;
    }

    public int getCode() {
        return code;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
