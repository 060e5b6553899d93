/*
 * Maps each OBD PID code from 0x00 to 0x63 to an enum constant and attaches a descriptive record
 * to it, built once when the constant is created. The constructor stores the numeric code and
 * immediately passes it to a static switch. That switch fills a fresh PidProperties with a display
 * name, a description and, for most codes, one or more value ranges. Callers read the code through
 * getCommandId and the record through getPidProperties. The record is held in a final field, so
 * every call for the same constant returns the same object, and no record is shared between
 * constants.
 */
package app.telematics2;

/**
 * Constants are declared in strictly ascending code order with no gaps, so for every constant
 * ordinal() equals getCommandId(). For example, ENGINE_RPM is the thirteenth constant, with
 * ordinal 12 and code 0x0C, which is also 12. Inserting a constant out of sequence would break
 * that equality. Each new constant also needs a matching case in the private getPidProperties
 * switch, or it receives a record this class never fills.
 */
public enum ObdPid {
    /**
     * The four SUPPORTEDn constants sit exactly 0x20 codes apart, at 0x00, 0x20, 0x40 and 0x60.
     * Each of their records carries only a name and a description naming the block of codes that
     * follows, with no ranges.
     */
    SUPPORTED1(0x00),
    DTC_STATUS(0x01),
    DTC_FREEZE(0x02),
    FUEL_SYSTEM(0x03),
    ENGINE_LOAD(0x04),
    COOLANT_TEMP(0x05),
    BANK1_STFT(0x06),
    BANK1_LTFT(0x07),
    BANK2_STFT(0x08),
    BANK2_LTFT(0x09),
    FUEL_PRESSURE(0x0A),
    INTAKE_PRESSURE(0x0B),
    ENGINE_RPM(0x0C),
    VEHICLE_SPEED(0x0D),
    TIMING_ADV(0x0E),
    INTAKE_TEMP(0x0F),
    MAF_RATE(0x10),
    THROTTLE_POSITION(0x11),
    COMMANDED_AIRSTATUS(0x12),
    OXYGEN_SENSORS_PRESENT(0x13),
    O2_SEN_B1S1(0x14),
    O2_SEN_B1S2(0x15),
    O2_SEN_B1S3(0x16),
    O2_SEN_B1S4(0x17),
    O2_SEN_B2S1(0x18),
    O2_SEN_B2S2(0x19),
    O2_SEN_B2S3(0x1A),
    O2_SEN_B2S4(0x1B),
    OBD_STANDARDS_VEHICLE(0x1C),
    /**
     * This constant's record shares the name "Oxygen sensors present" with 0x13. Only the
     * description, which says two banks for 0x13 and four banks here, tells the two records apart.
     */
    OXYGEN_SENSORS_PRESENT1(0x1D),
    AUXILIARY_INPUTSTATES(0x1E),
    ENGINE_RUN_TIME(0x1F),
    SUPPORTED2(0x20),
    MIL_DIST(0x21),
    FUEL_PRESR_VACUUM(0x22),
    FUEL_PRESR_DIESEL(0x23),
    O2S1_WR_VOLTAGE(0x24),
    O2S2_WR_VOLTAGE(0x25),
    O2S3_WR_VOLTAGE(0x26),
    O2S4_WR_VOLTAGE(0x27),
    O2S5_WR_VOLTAGE(0x28),
    O2S6_WR_VOLTAGE(0x29),
    O2S7_WR_VOLTAGE(0x2A),
    O2S8_WR_VOLTAGE(0x2B),
    EGR_COMMANDED(0x2C),
    EGR_ERROR(0x2D),
    CMD_EVAPRT_PURGE(0x2E),
    FUEL_LEVEL_INPUT(0x2F),
    ENGINE_CYCLES(0x30),
    MIL_CLEAR_DIST(0x31),
    SYS_VAPOR_PRESR(0x32),
    BARO_PRESSURE(0x33),
    O2S1_WR_CURRENT(0x34),
    O2S2_WR_CURRENT(0x35),
    O2S3_WR_CURRENT(0x36),
    O2S4_WR_CURRENT(0x37),
    O2S5_WR_CURRENT(0x38),
    O2S6_WR_CURRENT(0x39),
    O2S7_WR_CURRENT(0x3A),
    O2S8_WR_CURRENT(0x3B),
    CAT_TEMP_B1S1(0x3C),
    CAT_TEMP_B2S1(0x3D),
    CAT_TEMP_B1S2(0x3E),
    CAT_TEMP_B2S2(0x3F),
    SUPPORTED3(0x40),
    MONITOR_STATUS_CYCLE(0x41),
    CTRL_MODULE_VTG(0x42),
    ABS_LOADVALUE(0x43),
    CMD_EQUIRATIO(0x44),
    REL_THRO_POS(0x45),
    AMB_AIR_TEMP(0x46),
    ABS_THRO_B(0x47),
    ABS_THRO_C(0x48),
    ACC_PEDAL_D(0x49),
    ACC_PEDAL_E(0x4A),
    ACC_PEDAL_F(0x4B),
    CMD_THRTL_ACTUATOR(0x4C),
    MIL_TIME(0x4D),
    MIL_CLEAR_TIME(0x4E),
    MAX_EQUIRATIO(0x4F),
    AIR_FLOW_MAX_SENSOR(0x50),
    FUEL_TYPE(0x51),
    ETHANOL_FUEL_PERCENT(0x52),
    ABSOLUTE_EVAP_VAPOR_PRESSURE(0x53),
    EVAP_VAPOR_PRESSURE(0x54),
    O2_SEC_SEN_ST_B1B3(0x55),
    O2_SEC_SEN_LT_B1B3(0x56),
    O2_SEC_SEN_ST_B2B4(0x57),
    O2_SEC_SEN_LT_B2B4(0x58),
    FUEL_RAIL_PRESSURE(0x59),
    ACCEL_PEDAL_POSITION_REL(0x5A),
    HYBRID_BATTERY_LIFE_PER(0x5B),
    ENGINE_OIL_TEMP(0x5C),
    FUEL_INJECTION_TIMING(0x5D),
    ENGINE_FUEL_RATE(0x5E),
    EMISSION_REQUIREMNT_BIT(0x5F),
    SUPPORTED4(0x60),
    DEMAND_ENGINE_TORQUE(0x61),
    ACTUAL_ENGINE_TORQUE(0x62),
    ENGINE_REFERENCE_TORQUE(0x63);

    /**
     * Holds the numeric PID code given in each constant's declaration, between 0x00 and 0x63 (0 to
     * 99 in decimal). It is both the value getCommandId returns and the key that the switch in
     * getPidProperties(int) selects on.
     */
    private final int hexVal;
    /**
     * Built once per constant in the constructor and never reassigned. The field is final, but the
     * object it points to is the same one handed to every caller, so a change made through its
     * setters would be seen by every other user of this constant.
     */
    private final PidProperties pidProperties;

    /**
     * Enum constructors run while the class is still being initialized, before its static fields
     * are set. The static helper called here must therefore keep relying only on its argument and
     * local variables, as it does now. If it read a static field of this enum, it would see that
     * field's default value.
     */
    ObdPid(int hexVal) {
        this.hexVal = hexVal;
        // This calls the private static getPidProperties(int), chosen by the int argument, not the
        // public no-argument getter of the same name. Example: ENGINE_RPM passes 0x0C and gets a
        // record named "Engine RPM" with one range from 0.0 to 16383.75 and unit "rpm".
        pidProperties = getPidProperties(hexVal);
    }

    /**
     * Returns the raw code as a plain int, so callers that need a two-digit hex form must format
     * it themselves. For instance, VEHICLE_SPEED, declared with 0x0D, returns 13.
     */
    public int getCommandId() {
        return hexVal;
    }

    /**
     * Returns the record built at construction rather than building a new one, so repeated calls
     * are cheap and always yield the identical object for a given constant.
     */
    public PidProperties getPidProperties() {
        return pidProperties;
    }

    /**
     * String concatenation formats the int in decimal, not hex, so ENGINE_RPM prints as
     * "ENGINE_RPM Id : 12" and SUPPORTED2 as "SUPPORTED2 Id : 32". name() is final on enums and is
     * unaffected by this override. Code that needs the constant's identifier should use name() or
     * valueOf rather than parse this text.
     */
    @Override
    public String toString() {
        return this.name() + " Id : " + hexVal;
    }

    /**
     * Builds the name, description and ranges for one code. A value with no case skips every
     * branch and returns a PidProperties that this method has not touched. Several cases reuse the
     * same name: "Oxygen Sensor 1" appears for 0x14, 0x24 and 0x34, and "PIDs supported" for all
     * four supported-list codes. The name alone therefore does not identify a code; the enum
     * constant or its command id does.
     */
    private static PidProperties getPidProperties(int id) {
        // A new object is created on every call, so no two constants share a record, even where
        // their cases set identical text, as the four fuel trim codes 0x06 to 0x09 do.
        PidProperties properties = new PidProperties();

        // There is no default branch and each case ends with break. Exactly one case runs for a
        // listed code, and none runs for an unlisted one.
        switch (id) {
            // Cases follow the same ascending order as the constant declarations, one per code
            // from 0x00 to 0x63, so every declared constant currently finds its case.
            case 0x00 :
                properties.setName("PIDs supported");
                properties.setDescription("PIDs supported [01 - 20]");
                break;
            // Unlike most cases, this one adds two ranges, each taking a label as its first
            // argument. The labels are what distinguish the two ranges, since both have an empty
            // unit string. The second range's upper bound, 2147483647.0, is Integer.MAX_VALUE
            // written as a double.
            case 0x01 :
                properties.setName("Monitor Status");
                properties.setDescription("Monitor status since DTCs cleared. (Includes malfunction indicator lamp (MIL) status and number of DTCs.)");
                properties.addRange(new PidProperties.PidRange("MIL Status", 0.0, 1.0, ""));
                properties.addRange(new PidProperties.PidRange("DTC Count", 0.0, 2147483647.0, ""));
                break;
            // Freeze DTC and the fuel system status that follows get a name and a description but
            // no ranges. A caller iterating over the ranges of these records finds none added
            // here.
            case 0x02 :
                properties.setName("Freeze DTC");
                properties.setDescription("Freeze DTC");
                break;
            case 0x03 :
                properties.setName("Fuel system status");
                properties.setDescription("Fuel system status");
                break;
            // From here on, most single-value codes use the three-argument PidRange form, which
            // has no label: two numeric bounds followed by a unit string such as "%".
            case 0x04 :
                properties.setName("Calculated engine load");
                properties.setDescription("Calculated engine load");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            case 0x05 :
                properties.setName("Engine coolant temperature");
                properties.setDescription("Engine coolant temperature");
                properties.addRange(new PidProperties.PidRange(-40.0, 215.0, "℃"));
                break;
            // The four fuel trim codes, 0x06 to 0x09, all get the same bounds, -100.0 to 99.2
            // percent. The same bounds recur for EGR error at 0x2D and for the secondary oxygen
            // sensor trims at 0x55 to 0x58.
            case 0x06 :
                properties.setName("Short term fuel trim—Bank 1");
                properties.setDescription("Short term fuel trim—Bank 1");
                properties.addRange(new PidProperties.PidRange(-100.0, 99.2, "%"));
                break;
            case 0x07 :
                properties.setName("Long term fuel trim—Bank 1");
                properties.setDescription("Long term fuel trim—Bank 1");
                properties.addRange(new PidProperties.PidRange(-100.0, 99.2, "%"));
                break;
            case 0x08 :
                properties.setName("Short term fuel trim—Bank 2");
                properties.setDescription("Short term fuel trim—Bank 2");
                properties.addRange(new PidProperties.PidRange(-100.0, 99.2, "%"));
                break;
            case 0x09 :
                properties.setName("Long term fuel trim—Bank 2");
                properties.setDescription("Long term fuel trim—Bank 2");
                properties.addRange(new PidProperties.PidRange(-100.0, 99.2, "%"));
                break;
            case 0x0A :
                properties.setName("Fuel pressure");
                properties.setDescription("Fuel pressure");
                properties.addRange(new PidProperties.PidRange(0.0, 765.0, "kPa"));
                break;
            case 0x0B :
                properties.setName("Intake manifold absolute pressure");
                properties.setDescription("Intake manifold absolute pressure");
                properties.addRange(new PidProperties.PidRange(0.0, 255.0, "kPa"));
                break;
            // Worked path: the ENGINE_RPM constant passes 0x0C. This case sets both name and
            // description to "Engine RPM" and adds one unlabelled range from 0.0 to 16383.75 with
            // unit "rpm". The break then jumps to the return.
            case 0x0C :
                properties.setName("Engine RPM");
                properties.setDescription("Engine RPM");
                properties.addRange(new PidProperties.PidRange(0.0, 16383.75, "rpm"));
                break;
            case 0x0D :
                properties.setName("Vehicle speed");
                properties.setDescription("Vehicle speed");
                properties.addRange(new PidProperties.PidRange(0.0, 255.0, "km/h"));
                break;
            case 0x0E :
                properties.setName("Timing advance");
                properties.setDescription("Timing advance");
                properties.addRange(new PidProperties.PidRange(-64.0, 63.5, "°"));
                break;
            case 0x0F :
                properties.setName("Intake air temperature");
                properties.setDescription("Intake air temperature");
                properties.addRange(new PidProperties.PidRange(-40.0, 215.0, "℃"));
                break;
            // Unit text is stored exactly as written. This case uses "gm/sec", while 0x50 uses
            // "g/s" for an air flow rate, so code that groups or compares units has to allow for
            // different spellings.
            case 0x10 :
                properties.setName("MAF air flow rate");
                properties.setDescription("MAF air flow rate");
                properties.addRange(new PidProperties.PidRange(0.0, 655.35, "gm/sec"));
                break;
            case 0x11 :
                properties.setName("Throttle position");
                properties.setDescription("Throttle position");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            // Codes 0x12 and 0x13 set only a name and a description; neither adds a range.
            case 0x12 :
                properties.setName("Commanded secondary air status");
                properties.setDescription("Commanded secondary air status");
                break;
            case 0x13 :
                properties.setName("Oxygen sensors present");
                properties.setDescription("Oxygen sensors present (in 2 banks)");
                break;
            // Codes 0x14 to 0x1B differ only in the sensor number in their text. Each adds a
            // "Voltage" range first, from 0.0 to 1.275 V, and a "Short term fuel trim" range
            // second.
            case 0x14 :
                properties.setName("Oxygen Sensor 1");
                properties.setDescription("Oxygen Sensor 1");
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 1.275, "V"));
                properties.addRange(new PidProperties.PidRange("Short term fuel trim", -100.0, 99.2, "%"));
                break;
            case 0x15 :
                properties.setName("Oxygen Sensor 2");
                properties.setDescription("Oxygen Sensor 2");
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 1.275, "V"));
                properties.addRange(new PidProperties.PidRange("Short term fuel trim", -100.0, 99.2, "%"));
                break;
            case 0x16 :
                properties.setName("Oxygen Sensor 3");
                properties.setDescription("Oxygen Sensor 3");
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 1.275, "V"));
                properties.addRange(new PidProperties.PidRange("Short term fuel trim", -100.0, 99.2, "%"));
                break;
            case 0x17 :
                properties.setName("Oxygen Sensor 4");
                properties.setDescription("Oxygen Sensor 4");
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 1.275, "V"));
                properties.addRange(new PidProperties.PidRange("Short term fuel trim", -100.0, 99.2, "%"));
                break;
            case 0x18 :
                properties.setName("Oxygen Sensor 5");
                properties.setDescription("Oxygen Sensor 5");
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 1.275, "V"));
                properties.addRange(new PidProperties.PidRange("Short term fuel trim", -100.0, 99.2, "%"));
                break;
            case 0x19 :
                properties.setName("Oxygen Sensor 6");
                properties.setDescription("Oxygen Sensor 6");
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 1.275, "V"));
                properties.addRange(new PidProperties.PidRange("Short term fuel trim", -100.0, 99.2, "%"));
                break;
            case 0x1A :
                properties.setName("Oxygen Sensor 7");
                properties.setDescription("Oxygen Sensor 7");
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 1.275, "V"));
                properties.addRange(new PidProperties.PidRange("Short term fuel trim", -100.0, 99.2, "%"));
                break;
            case 0x1B :
                properties.setName("Oxygen Sensor 8");
                properties.setDescription("Oxygen Sensor 8");
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 1.275, "V"));
                properties.addRange(new PidProperties.PidRange("Short term fuel trim", -100.0, 99.2, "%"));
                break;
            // Codes 0x1C to 0x1E add no range. Code 0x1D reuses the name of 0x13, with a
            // description that differs only in the bank count.
            case 0x1C :
                properties.setName("OBD standard");
                properties.setDescription("OBD standards this vehicle conforms to");
                break;
            case 0x1D :
                properties.setName("Oxygen sensors present");
                properties.setDescription("Oxygen sensors present (in 4 banks)");
                break;
            case 0x1E :
                properties.setName("Auxiliary input status");
                properties.setDescription("Auxiliary input status");
                break;
            // Run time here, and the counters at 0x21, 0x31, 0x4D and 0x4E, all use bounds of 0.0
            // to 65535.0. Only their unit strings differ: "sec", "km" and "min".
            case 0x1F :
                properties.setName("Run time since engine start");
                properties.setDescription("Run time since engine start");
                properties.addRange(new PidProperties.PidRange(0.0, 65535.0, "sec"));
                break;
            // This is the second supported-list code. Its description covers codes 21 to 40, and
            // like 0x00 it gets no range.
            case 0x20 :
                properties.setName("PIDs supported");
                properties.setDescription("PIDs supported [21 - 40]");
                break;
            case 0x21 :
                properties.setName("Distance traveled with MIL on");
                properties.setDescription("Distance traveled with malfunction indicator lamp (MIL) ON");
                properties.addRange(new PidProperties.PidRange(0.0, 65535.0, "km"));
                break;
            case 0x22 :
                properties.setName("Fuel Rail Pressure");
                properties.setDescription("Fuel Rail Pressure (relative to manifold vacuum)");
                properties.addRange(new PidProperties.PidRange(0.0, 5177.265, "kPa"));
                break;
            case 0x23 :
                properties.setName("Fuel Rail Gauge Pressure");
                properties.setDescription("Fuel Rail Gauge Pressure (diesel, or gasoline direct injection)");
                properties.addRange(new PidProperties.PidRange(0.0, 655350.0, "kPa"));
                break;
            // Codes 0x24 to 0x2B add two labelled ranges in the opposite order to 0x14 to 0x1B:
            // "Fuel–Air Equivalence Ratio" first and "Voltage" second. The voltage bound here is
            // 8.0 rather than 1.275. Code that picks a range by position must allow for this
            // difference in order.
            case 0x24 :
                properties.setName("Oxygen Sensor 1");
                properties.setDescription("Oxygen Sensor 1");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 8.0, "V"));
                break;
            case 0x25 :
                properties.setName("Oxygen Sensor 2");
                properties.setDescription("Oxygen Sensor 2");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 8.0, "V"));
                break;
            case 0x26 :
                properties.setName("Oxygen Sensor 3");
                properties.setDescription("Oxygen Sensor 3");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 8.0, "V"));
                break;
            case 0x27 :
                properties.setName("Oxygen Sensor 4");
                properties.setDescription("Oxygen Sensor 4");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 8.0, "V"));
                break;
            case 0x28 :
                properties.setName("Oxygen Sensor 5");
                properties.setDescription("Oxygen Sensor 5");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 8.0, "V"));
                break;
            case 0x29 :
                properties.setName("Oxygen Sensor 6");
                properties.setDescription("Oxygen Sensor 6");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 8.0, "V"));
                break;
            case 0x2A :
                properties.setName("Oxygen Sensor 7");
                properties.setDescription("Oxygen Sensor 7");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 8.0, "V"));
                break;
            case 0x2B :
                properties.setName("Oxygen Sensor 8");
                properties.setDescription("Oxygen Sensor 8");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Voltage", 0.0, 8.0, "V"));
                break;
            case 0x2C :
                properties.setName("Commanded EGR");
                properties.setDescription("Commanded Exhaust gas recirculation");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            case 0x2D :
                properties.setName("EGR Error");
                properties.setDescription("Exhaust gas recirculation Error");
                properties.addRange(new PidProperties.PidRange(-100.0, 99.2, "%"));
                break;
            case 0x2E :
                properties.setName("Commanded evaporative purge");
                properties.setDescription("Commanded evaporative purge");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            case 0x2F :
                properties.setName("Fuel Tank Level Input");
                properties.setDescription("Fuel Tank Level Input");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            // The warm-up count has an empty unit string, like the ranges of 0x01 and 0x44.
            case 0x30 :
                properties.setName("Warm-ups since codes cleared");
                properties.setDescription("Warm-ups since codes cleared");
                properties.addRange(new PidProperties.PidRange(0.0, 255.0, ""));
                break;
            case 0x31 :
                properties.setName("Distance traveled since codes cleared");
                properties.setDescription("Distance traveled since codes cleared");
                properties.addRange(new PidProperties.PidRange(0.0, 65535.0, "km"));
                break;
            // This pressure uses the lower-case unit "pa" and an upper bound of 8191.75, while the
            // vapor pressure at 0x54 uses "Pa" with bounds from -32767.0 to 32768.0.
            case 0x32 :
                properties.setName("Evap. System Vapor Pressure");
                properties.setDescription("Evap. System Vapor Pressure");
                properties.addRange(new PidProperties.PidRange(-8192.0, 8191.75, "pa"));
                break;
            case 0x33 :
                properties.setName("Absolute Barometric Pressure");
                properties.setDescription("Absolute Barometric Pressure");
                properties.addRange(new PidProperties.PidRange(0.0, 255.0, "kPa"));
                break;
            // Codes 0x34 to 0x3B reuse the names and descriptions "Oxygen Sensor 1" to "Oxygen
            // Sensor 8" from 0x24 to 0x2B. Their first range is also identical. Only the second
            // range, labelled "Current" in "mA" from -128.0 to 128.0, tells these records apart
            // from those of 0x24 to 0x2B.
            case 0x34 :
                properties.setName("Oxygen Sensor 1");
                properties.setDescription("Oxygen Sensor 1");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Current", -128.0, 128.0, "mA"));
                break;
            case 0x35 :
                properties.setName("Oxygen Sensor 2");
                properties.setDescription("Oxygen Sensor 2");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Current", -128.0, 128.0, "mA"));
                break;
            case 0x36 :
                properties.setName("Oxygen Sensor 3");
                properties.setDescription("Oxygen Sensor 3");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Current", -128.0, 128.0, "mA"));
                break;
            case 0x37 :
                properties.setName("Oxygen Sensor 4");
                properties.setDescription("Oxygen Sensor 4");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Current", -128.0, 128.0, "mA"));
                break;
            case 0x38 :
                properties.setName("Oxygen Sensor 5");
                properties.setDescription("Oxygen Sensor 5");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Current", -128.0, 128.0, "mA"));
                break;
            case 0x39 :
                properties.setName("Oxygen Sensor 6");
                properties.setDescription("Oxygen Sensor 6");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Current", -128.0, 128.0, "mA"));
                break;
            case 0x3A :
                properties.setName("Oxygen Sensor 7");
                properties.setDescription("Oxygen Sensor 7");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Current", -128.0, 128.0, "mA"));
                break;
            case 0x3B :
                properties.setName("Oxygen Sensor 8");
                properties.setDescription("Oxygen Sensor 8");
                properties.addRange(new PidProperties.PidRange("Fuel–Air Equivalence Ratio", 0.0, 2.0, ""));
                properties.addRange(new PidProperties.PidRange("Current", -128.0, 128.0, "mA"));
                break;
            // The four catalyst temperature codes share bounds of -40.0 to 6513.5 in "℃". Their
            // names spell out both bank and sensor, so unlike the oxygen sensor cases, each name
            // here is distinct.
            case 0x3C :
                properties.setName("Catalyst Temperature: Bank 1, Sensor 1");
                properties.setDescription("Catalyst Temperature: Bank 1, Sensor 1");
                properties.addRange(new PidProperties.PidRange(-40.0, 6513.5, "℃"));
                break;
            case 0x3D :
                properties.setName("Catalyst Temperature: Bank 2, Sensor 1");
                properties.setDescription("Catalyst Temperature: Bank 2, Sensor 1");
                properties.addRange(new PidProperties.PidRange(-40.0, 6513.5, "℃"));
                break;
            case 0x3E :
                properties.setName("Catalyst Temperature: Bank 1, Sensor 2");
                properties.setDescription("Catalyst Temperature: Bank 1, Sensor 2");
                properties.addRange(new PidProperties.PidRange(-40.0, 6513.5, "℃"));
                break;
            case 0x3F :
                properties.setName("Catalyst Temperature: Bank 2, Sensor 2");
                properties.setDescription("Catalyst Temperature: Bank 2, Sensor 2");
                properties.addRange(new PidProperties.PidRange(-40.0, 6513.5, "℃"));
                break;
            // This is the third supported-list code, covering 41 to 60, again without ranges. The
            // next case, 0x41, adds none either.
            case 0x40 :
                properties.setName("PIDs supported");
                properties.setDescription("PIDs supported [41 - 60]");
                break;
            case 0x41 :
                properties.setName("Monitor status this drive cycle");
                properties.setDescription("Monitor status this drive cycle");
                break;
            case 0x42 :
                properties.setName("Control module voltage");
                properties.setDescription("Control module voltage");
                properties.addRange(new PidProperties.PidRange(0.0, 65.535, "V"));
                break;
            // Absolute load value has an upper bound of 25700.0, far above the 100.0 used by the
            // percentage cases around it. Consumers cannot assume that a "%" range ends at 100.
            case 0x43 :
                properties.setName("Absolute load value");
                properties.setDescription("Absolute load value");
                properties.addRange(new PidProperties.PidRange(0.0, 25700.0, "%"));
                break;
            case 0x44 :
                properties.setName("Fuel–Air commanded equivalence ratio");
                properties.setDescription("Fuel–Air commanded equivalence ratio");
                properties.addRange(new PidProperties.PidRange(0.0, 2.0, ""));
                break;
            case 0x45 :
                properties.setName("Relative throttle position");
                properties.setDescription("Relative throttle position");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            case 0x46 :
                properties.setName("Ambient air temperature");
                properties.setDescription("Ambient air temperature");
                properties.addRange(new PidProperties.PidRange(-40.0, 215.0, "℃"));
                break;
            case 0x47 :
                properties.setName("Absolute throttle position B");
                properties.setDescription("Absolute throttle position B");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            case 0x48 :
                properties.setName("Absolute throttle position C");
                properties.setDescription("Absolute throttle position C");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            case 0x49 :
                properties.setName("Accelerator pedal position D");
                properties.setDescription("Accelerator pedal position D");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            case 0x4A :
                properties.setName("Accelerator pedal position E");
                properties.setDescription("Accelerator pedal position E");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            case 0x4B :
                properties.setName("Accelerator pedal position F");
                properties.setDescription("Accelerator pedal position F");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            case 0x4C :
                properties.setName("Commanded throttle actuator");
                properties.setDescription("Commanded throttle actuator");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            case 0x4D :
                properties.setName("Time run with MIL on");
                properties.setDescription("Time run with MIL on");
                properties.addRange(new PidProperties.PidRange(0.0, 65535.0, "min"));
                break;
            case 0x4E :
                properties.setName("Time since trouble codes cleared");
                properties.setDescription("Time since trouble codes cleared");
                properties.addRange(new PidProperties.PidRange(0.0, 65535.0, "min"));
                break;
            // This is the only case that adds four ranges, all labelled. The first three share
            // bounds of 0.0 to 255.0 and differ only in unit: empty, "V" and "mA". The fourth runs
            // to 2550.0 "kPa".
            case 0x4F :
                properties.setName("Info");
                properties.setDescription("Info regarding fuel-air ratio, oxygen sensors");
                properties.addRange(new PidProperties.PidRange("Fuel–Air equivalence ratio", 0.0, 255.0, ""));
                properties.addRange(new PidProperties.PidRange("Oxygen sensor voltage", 0.0, 255.0, "V"));
                properties.addRange(new PidProperties.PidRange("Oxygen sensor current", 0.0, 255.0, "mA"));
                properties.addRange(new PidProperties.PidRange("Intake manifold absolute pressure", 0.0, 2550.0, "kPa"));
                break;
            case 0x50 :
                properties.setName("Maximum value for air flow rate from mass air flow sensor");
                properties.setDescription("Maximum value for air flow rate from mass air flow sensor");
                properties.addRange(new PidProperties.PidRange(0.0, 2550.0, "g/s"));
                break;
            // Fuel type adds no range, and neither does 0x5F further below.
            case 0x51 :
                properties.setName("Fuel Type");
                properties.setDescription("Fuel Type");
                break;
            case 0x52 :
                properties.setName("Ethanol fuel %");
                properties.setDescription("Ethanol fuel %");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            case 0x53 :
                properties.setName("Absolute Evap system Vapor Pressure");
                properties.setDescription("Absolute Evap system Vapor Pressure");
                properties.addRange(new PidProperties.PidRange(0.0, 327.675, "kPa"));
                break;
            case 0x54 :
                properties.setName("Evap system vapor pressure");
                properties.setDescription("Evap system vapor pressure");
                properties.addRange(new PidProperties.PidRange(-32767.0, 32768.0, "Pa"));
                break;
            // The four secondary trim codes name two banks in their text (bank 1 and bank 3 for
            // 0x55, for example), but each adds only one unlabelled range.
            case 0x55 :
                properties.setName("Short term secondary oxygen sensor trim, A: bank 1, B: bank 3");
                properties.setDescription("Short term secondary oxygen sensor trim, A: bank 1, B: bank 3");
                properties.addRange(new PidProperties.PidRange(-100.0, 99.2, "%"));
                break;
            case 0x56 :
                properties.setName("Long term secondary oxygen sensor trim, A: bank 1, B: bank 3");
                properties.setDescription("Long term secondary oxygen sensor trim, A: bank 1, B: bank 3");
                properties.addRange(new PidProperties.PidRange(-100.0, 99.2, "%"));
                break;
            case 0x57 :
                properties.setName("Short term secondary oxygen sensor trim, A: bank 2, B: bank 4");
                properties.setDescription("Short term secondary oxygen sensor trim, A: bank 2, B: bank 4");
                properties.addRange(new PidProperties.PidRange(-100.0, 99.2, "%"));
                break;
            case 0x58 :
                properties.setName("Long term secondary oxygen sensor trim, A: bank 2, B: bank 4");
                properties.setDescription("Long term secondary oxygen sensor trim, A: bank 2, B: bank 4");
                properties.addRange(new PidProperties.PidRange(-100.0, 99.2, "%"));
                break;
            case 0x59 :
                properties.setName("Fuel rail absolute pressure");
                properties.setDescription("Fuel rail absolute pressure");
                properties.addRange(new PidProperties.PidRange(0.0, 655350.0, "kPa"));
                break;
            case 0x5A :
                properties.setName("Relative accelerator pedal position");
                properties.setDescription("Relative accelerator pedal position");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            case 0x5B :
                properties.setName("Hybrid battery pack remaining life");
                properties.setDescription("Hybrid battery pack remaining life");
                properties.addRange(new PidProperties.PidRange(0.0, 100.0, "%"));
                break;
            case 0x5C :
                properties.setName("Engine oil temperature");
                properties.setDescription("Engine oil temperature");
                properties.addRange(new PidProperties.PidRange(-40.0, 210.0, "℃"));
                break;
            // Fuel injection timing runs from -210.0 to 301.992 in "°". Timing advance at 0x0E is
            // the only other case measured in degrees.
            case 0x5D :
                properties.setName("Fuel injection timing");
                properties.setDescription("Fuel injection timing");
                properties.addRange(new PidProperties.PidRange(-210.0, 301.992, "°"));
                break;
            case 0x5E :
                properties.setName("Engine fuel rate");
                properties.setDescription("Engine fuel rate");
                properties.addRange(new PidProperties.PidRange(0.0, 3212.75, "L/h"));
                break;
            case 0x5F :
                properties.setName("Emission requirements to which vehicle is designed");
                properties.setDescription("Emission requirements to which vehicle is designed");
                break;
            // This is the fourth and last supported-list code, covering 61 to 80. The shown
            // constants stop at 0x63, so most of that block has no constant or case here.
            case 0x60 :
                properties.setName("PIDs supported");
                properties.setDescription("PIDs supported [61 - 80]");
                break;
            // The two percent-torque codes allow values from -125.0 to 130.0, so a percentage here
            // can fall below zero and rise above 100.
            case 0x61 :
                properties.setName("Driver's demand engine - percent torque");
                properties.setDescription("Driver's demand engine - percent torque");
                properties.addRange(new PidProperties.PidRange(-125.0, 130.0, "%"));
                break;
            case 0x62 :
                properties.setName("Actual engine - percent torque");
                properties.setDescription("Actual engine - percent torque");
                properties.addRange(new PidProperties.PidRange(-125.0, 130.0, "%"));
                break;
            // This is the last case, matching ENGINE_REFERENCE_TORQUE, the final constant. A
            // constant added after it needs its own case here, matching its code.
            case 0x63 :
                properties.setName("Engine reference torque");
                properties.setDescription("Engine reference torque");
                properties.addRange(new PidProperties.PidRange(0.0, 65535.0, "Nm"));
                break;
        }
        // Returned whether or not a case matched. For an unmatched code, the caller gets an object
        // holding only whatever a freshly constructed PidProperties contains.
        return properties;
    }
}
