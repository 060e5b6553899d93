/*
 * Gives each user role a fixed integer id; the enum has no lookup from an id back to a role.
 */
package com.evvivan.smartfleet.utility;

public enum  UserRole {

    DEFAULT_ROLE(0x01),
    DRIVER_ROLE(0x04),
    INSTALLER_ROLE(0x0D)
    ;

    private final  int id;

    private UserRole(int id){
        this.id = id;
    }

    public int getId(){
        return id;
    }

}
