/*
 * Serializable record of device identity, filled field by field through setters. Config, firmware,
 * serial number, UDP protocol version and VIN have getters. Product code, IMEI and ICCID are
 * write-only and appear only in toString.
 */
package app.telematics;

import java.io.Serializable;

public final class DeviceInfo implements Serializable {

    private String productCode;
    private String imei;

    private String serialNumber;
    private String firmware;
    private String config;
    private String iccId;
    private String vin;
    /**
     * Stays 0 until setUdpProtocolVersion is called.
     */
    private int udpProtocolVersion;

    public String getConfig() { return this.config; }

    public String getFirmware() {
        return this.firmware;
    }

    public String getSerialNumber() { return this.serialNumber; }

    public int getUdpProtocolVersion() { return this.udpProtocolVersion; }

    public String getVin() {
        return this.vin;
    }

    public void setConfig(String config) { this.config = config; }

    public void setFirmware(String firmware) { this.firmware = firmware; }

    public void setIccId(String icciId) { this.iccId = icciId; }

    public void setImei(String imei) { this.imei = imei; }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }

    public void setUdpProtocolVersion(int protocolVersion) {
        this.udpProtocolVersion = protocolVersion;
    }

    public void setVin(String vin) { this.vin = vin; }

    /**
     * Unset string fields print as null; the protocol version is quoted like the strings even
     * though it is an int.
     */
    public String toString() {
        return "DeviceInfo{productCode='" + this.productCode + '\'' +
                ", imei='" + this.imei + '\'' +
                ", serailNumber='" + this.serialNumber + '\'' +
                ", firmware='" + this.firmware + '\'' +
                ", config='" + this.config + '\'' +
                ", iccId='" + this.iccId + '\'' +
                ", vin='" + this.vin + '\'' +
                ", udpProtocolVersion='" + this.udpProtocolVersion + '\'' +
                '}';
    }
}
