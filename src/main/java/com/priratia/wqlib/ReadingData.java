/*
 * Serializable container for one reading: an integer code, a sample time, a timestamp and five
 * double values, each read and written through its own getter and setter.
 */
package com.priratia.wqlib;

import java.io.Serializable;

public class ReadingData implements Serializable {
    /**
     * code, sampleTime and timeStamp start null until set, while the five values start at 0.0, so
     * an unset value reads as zero rather than null.
     */
    private Integer code = null;
    private Long sampleTime = null;
    private Double firstValue = 0.0;
    private Double secondValue = 0.0;
    private Double thirdValue = 0.0;
    private Double fourthValue = 0.0;
    private Double fifthValue = 0.0;
    private Long timeStamp = null;

    public Long getTimeStamp() {
        return timeStamp;
    }
    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Double getFirstValue() {
        return firstValue;
    }
    public void setFirstValue(Double firstValue) {
        this.firstValue = firstValue;
    }

    public Double getSecondValue() {
        return secondValue;
    }
    /**
     * Only the second and third setters return this, so they can be chained, e.g.
     * data.setSecondValue(1.0).setThirdValue(2.0); the other setters return void.
     */
    public ReadingData setSecondValue(Double secondValue) {
        this.secondValue = secondValue;
        return this;
    }

    public Double getThirdValue() {
        return thirdValue;
    }
    public ReadingData setThirdValue(Double thirdValue) {
        this.thirdValue = thirdValue;
        return this;
    }

    public Double getFourthValue() {
        return fourthValue;
    }
    public void setFourthValue(Double fourthValue) {
        this.fourthValue = fourthValue;
    }

    public Double getFifthValue() {
        return fifthValue;
    }
    public void setFifthValue(Double fifthValue) {
        this.fifthValue = fifthValue;
    }

    public Integer getCode() { return code; }
    public void setCode(Integer code) { this.code = code; }

    public Long getSampleTime() { return sampleTime; }
    public void setSampleTime(Long sampleTime) { this.sampleTime = sampleTime; }
}
