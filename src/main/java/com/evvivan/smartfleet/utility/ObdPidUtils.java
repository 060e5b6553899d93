/*
 * Sorts OBD PIDs into numbered groups and holds the fixed set of PIDs the app works with.
 * responseLength is a switch over ObdPid that puts each listed PID into group 1, 2, 3, 4 or 5.
 * getViewType reuses that group number as a row type. pids fixes which PIDs are in use and in what
 * order, and pidList holds them as a list.
 */
package com.evvivan.smartfleet.utility;

import app.telematics2.ObdPid;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObdPidUtils {

    /**
     * The result is a group code, not a byte count. For example, ENGINE_RPM gives 1, COOLANT_TEMP
     * gives 2, ENGINE_LOAD gives 3 and DTC_STATUS gives 5.
     */
    public static int responseLength(ObdPid pid) {

        switch (pid) {
            case OXYGEN_SENSORS_PRESENT:
            case OXYGEN_SENSORS_PRESENT1:
                // Group 4 holds only these two oxygen-sensor-presence PIDs.
                return 4;

            case ENGINE_RPM:
            case VEHICLE_SPEED:
                return 1;

            case ENGINE_LOAD: case BANK1_STFT: case BANK1_LTFT: case BANK2_LTFT: case BANK2_STFT:
            case FUEL_PRESSURE: case INTAKE_PRESSURE: case MAF_RATE: case THROTTLE_POSITION: case FUEL_PRESR_VACUUM:
            case FUEL_PRESR_DIESEL: case EGR_COMMANDED: case EGR_ERROR: case CMD_EVAPRT_PURGE: case FUEL_LEVEL_INPUT:
            case SYS_VAPOR_PRESR: case BARO_PRESSURE: case CTRL_MODULE_VTG: case ABS_LOADVALUE: case REL_THRO_POS:
            case ABS_THRO_B: case ABS_THRO_C: case ACC_PEDAL_D: case ACC_PEDAL_E: case ACC_PEDAL_F:
            case CMD_THRTL_ACTUATOR: case ETHANOL_FUEL_PERCENT: case ABSOLUTE_EVAP_VAPOR_PRESSURE: case EVAP_VAPOR_PRESSURE:
            case O2_SEC_SEN_LT_B1B3: case O2_SEC_SEN_LT_B2B4: case O2_SEC_SEN_ST_B1B3: case O2_SEC_SEN_ST_B2B4: case FUEL_RAIL_PRESSURE:
            case ACCEL_PEDAL_POSITION_REL: case HYBRID_BATTERY_LIFE_PER: case ENGINE_FUEL_RATE:
                return 3;

            case COOLANT_TEMP: case INTAKE_TEMP: case CAT_TEMP_B1S1: case CAT_TEMP_B1S2: case CAT_TEMP_B2S1:
            case CAT_TEMP_B2S2: case AMB_AIR_TEMP: case ENGINE_OIL_TEMP:
                return 2;

            case DTC_STATUS: case DTC_FREEZE: case FUEL_SYSTEM: case TIMING_ADV: case COMMANDED_AIRSTATUS:
            case O2_SEN_B1S1: case O2_SEN_B1S2: case O2_SEN_B1S3: case O2_SEN_B1S4: case O2_SEN_B2S1:
            case O2_SEN_B2S2: case O2_SEN_B2S3: case O2_SEN_B2S4: case MIL_DIST: case O2S1_WR_VOLTAGE:
            case O2S2_WR_VOLTAGE: case O2S3_WR_VOLTAGE: case O2S4_WR_VOLTAGE: case O2S5_WR_VOLTAGE:
            case O2S6_WR_VOLTAGE: case O2S7_WR_VOLTAGE: case O2S8_WR_VOLTAGE: case ENGINE_CYCLES: case MIL_CLEAR_DIST:
            case O2S1_WR_CURRENT: case O2S2_WR_CURRENT: case O2S3_WR_CURRENT: case O2S4_WR_CURRENT: case O2S5_WR_CURRENT:
            case O2S6_WR_CURRENT: case O2S7_WR_CURRENT: case O2S8_WR_CURRENT: case CMD_EQUIRATIO: case MIL_TIME:
            case MIL_CLEAR_TIME: case MAX_EQUIRATIO: case AIR_FLOW_MAX_SENSOR: case FUEL_INJECTION_TIMING:
            case ENGINE_RUN_TIME: case AUXILIARY_INPUTSTATES:
                return 5;
        }
        // Any ObdPid not named in a case, including constants added to the enum later, gets -1. A
        // new PID has to be placed in a group here to get a row type.
        return -1;

    }

    /**
     * The row type of a PID on the engine screen, which is its response group: 1 speedometer, 2
     * temperature scale, 3 other scale, else a text row.
     */
    public static int getViewType(ObdPid pid) {
        // Delegates fully, so moving a PID to another group above also changes its row type.
        return responseLength(pid);
    }

    /**
     * Every entry here is named in responseLength, so none of them falls to -1. The array is
     * package-private, and its order is the order pidList keeps.
     */
    static final ObdPid[] pids =
            {
                    ObdPid.DTC_STATUS, ObdPid.FUEL_SYSTEM, ObdPid.ENGINE_LOAD, ObdPid.COOLANT_TEMP, ObdPid.BANK1_STFT,
                    ObdPid.BANK1_LTFT,
                    ObdPid.FUEL_PRESSURE, ObdPid.INTAKE_PRESSURE, ObdPid.ENGINE_RPM, ObdPid.VEHICLE_SPEED, ObdPid.TIMING_ADV,
                    ObdPid.INTAKE_TEMP, ObdPid.MAF_RATE, ObdPid.THROTTLE_POSITION, ObdPid.ENGINE_RUN_TIME,
                    ObdPid.FUEL_PRESR_VACUUM, ObdPid.FUEL_PRESR_DIESEL, ObdPid.FUEL_LEVEL_INPUT, ObdPid.MIL_CLEAR_DIST,
                    ObdPid.BARO_PRESSURE, ObdPid.CTRL_MODULE_VTG, ObdPid.REL_THRO_POS, ObdPid.AMB_AIR_TEMP, ObdPid.MIL_TIME,
                    ObdPid.MIL_CLEAR_TIME, ObdPid.ENGINE_OIL_TEMP, ObdPid.ENGINE_FUEL_RATE, ObdPid.OXYGEN_SENSORS_PRESENT,
                    ObdPid.OXYGEN_SENSORS_PRESENT1
            };

    /**
     * Arrays.asList alone would be fixed-size; copying it into an ArrayList lets items be added or
     * removed. Such changes affect this shared static list for all users but leave pids unchanged.
     */
    public static final List pidList = new ArrayList(Arrays.asList(pids));
}
