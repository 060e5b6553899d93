/*
 * Mutable, serializable record of summary statistics: min, max, average, sum and last values, each
 * paired with a time, plus count, standard deviation, variance, range, elapsed milliseconds, start
 * time, rank, site name and a raw sample list. Nothing here computes or cross-checks fields;
 * callers store values through setters and read them back through getters. A modified flag records
 * whether any value setter has run, while the time, elapsed, start and rank setters leave it
 * alone. Some setters return this for chaining and the rest are void, so a chain ends at the first
 * void setter.
 */
package com.priratia.wqlib;

import org.joda.time.DateTime;

import java.io.Serializable;
import java.util.ArrayList;

public class WaterQualityReading implements Serializable {
    /**
     * Becomes true on the first value setter call and is never cleared in this class, so it means
     * "changed since construction".
     */
    private boolean modified = false;
    private Integer count = null;
    private String siteName = null;
    /**
     * The five value fields start at 0.0 rather than null, so their getters return 0.0 before
     * anything is set; their paired times start null.
     */
    private Double minValue = Double.valueOf(0.0d);
    private DateTime minTime = null;
    private Double maxValue = Double.valueOf(0.0d);
    private DateTime maxTime = null;
    private Double avgValue = Double.valueOf(0.0d);
    private DateTime avgTime = null;
    private Double sumValue = Double.valueOf(0.0d);
    private DateTime sumTime = null;
    private Double lastValue = Double.valueOf(0.0d);
    private DateTime lastTime = null;
    /**
     * These statistics, count and timing fields default to null, so callers that unbox them must
     * check for null first.
     */
    private Double stdDev = null;
    private Double variance = null;
    private Double range = null;
    private Long elapsedMillis = null;
    private DateTime startTime = null;
    private Integer rank = null;
    /**
     * Handed out live by getSamples, so adding to it never sets modified; serializing the reading
     * needs every element to be serializable.
     */
    private ArrayList samples = new ArrayList();

    public WaterQualityReading setLastValue(Double lastValue) {
        this.lastValue = lastValue;
        this.modified = true;
        return this;
    }

    public void setLastTime(DateTime lastTime) {
        this.lastTime = lastTime;
    }

    public void setRange(Double range) {
        this.range = range;
        this.modified = true;
    }

    public void setElapsedMillis(Long elapsedMillis) {
        this.elapsedMillis = elapsedMillis;
    }

    /**
     * Stored as given: variance is not updated to match, and no setter derives one statistic from
     * another.
     */
    public void setStdDev(Double stdDev) {
        this.stdDev = stdDev;
        this.modified = true;
    }

    public void setVariance(Double variance) {
        this.variance = variance;
        this.modified = true;
    }

    public WaterQualityReading setMinValue(Double minValue) {
        this.minValue = minValue;
        this.modified = true;
        return this;
    }

    public void setMinTime(DateTime minTime) {
        this.minTime = minTime;
    }

    public void setCount(Integer count) {
        this.count = count;
        this.modified = true;
    }

    public WaterQualityReading setStartTime(DateTime startTime) {
        this.startTime = startTime;
        return this;
    }

    public WaterQualityReading setRank(Integer rank) {
        this.rank = rank;
        return this;
    }

    public WaterQualityReading setAvgValue(Double avgValue) {
        this.avgValue = avgValue;
        this.modified = true;
        return this;
    }

    public void setAvgTime(DateTime avgTime) {
        this.avgTime = avgTime;
    }

    public WaterQualityReading setSiteName(String siteName) {
        this.siteName = siteName;
        this.modified = true;
        return this;
    }

    public Double getMaxValue() {
        return this.maxValue;
    }

    public DateTime getMaxTime() {
        return this.maxTime;
    }

    public Double getSumValue() {
        return this.sumValue;
    }

    public DateTime getSumTime() {
        return this.sumTime;
    }

    public Double getLastValue() {
        return this.lastValue;
    }

    public DateTime getLastTime() {
        return this.lastTime;
    }

    public Double getRange() {
        return this.range;
    }

    public Long getElapsedMillis() {
        return this.elapsedMillis;
    }

    public Double getStdDev() {
        return this.stdDev;
    }

    public Double getVariance() {
        return this.variance;
    }

    public Double getMinValue() {
        return this.minValue;
    }

    public DateTime getMinTime() {
        return this.minTime;
    }

    public Integer getCount() {
        return this.count;
    }

    public DateTime getStartTime() {
        return this.startTime;
    }

    public Integer getRank() {
        return this.rank;
    }

    /**
     * Returns the backing list itself, not a copy, so a caller's changes show up here.
     */
    public ArrayList getSamples() {
        return this.samples;
    }

    public Double getAvgValue() {
        return this.avgValue;
    }

    public DateTime getAvgTime() {
        return this.avgTime;
    }

    public String getSiteName() {
        return this.siteName;
    }

    /**
     * True once any of setLastValue, setRange, setStdDev, setVariance, setMinValue, setCount,
     * setAvgValue, setSiteName, setMaxValue or setSumValue has run.
     */
    public boolean isModified() {
        return this.modified;
    }

    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
        this.modified = true;
    }

    public void setMaxTime(DateTime maxTime) {
        this.maxTime = maxTime;
    }

    public WaterQualityReading setSumValue(Double sumValue) {
        this.sumValue = sumValue;
        this.modified = true;
        return this;
    }

    public void setSumTime(DateTime sumTime) {
        this.sumTime = sumTime;
    }
}
