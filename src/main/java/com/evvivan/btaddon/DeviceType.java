package com.evvivan.btaddon;

/**
 * Enum for devices that we support.
 */
public enum  DeviceType {
    /**
     * Scans accept a type's devices only when BtConfig has its handler.
     */
    DANLAW,
    PRIRATIA
}
