package com.milelia.hector.model;

/**
 * One point of a graph: a value at a timestamp (epoch ms), with the alert limits and, for
 * temperature, the Celsius mode it is shown in. Limits and mode may be null.
 */
public class GraphValue {

    private Float value;
    private Long timestamp;
    private Integer alert_min;
    private Integer alert_max;
    private Boolean celsiusMode;

    public GraphValue(Float value, Long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public GraphValue(Float value, Long timestamp, Integer alertMin, Integer alertMax) {
        this.value = value;
        this.timestamp = timestamp;
        this.alert_min = alertMin;
        this.alert_max = alertMax;
    }

    public Float getValue() {
        return value;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Integer getAlert_min() {
        return alert_min;
    }

    public Integer getAlert_max() {
        return alert_max;
    }

    public void setCelsiusMode(Boolean celsiusMode) {
        this.celsiusMode = celsiusMode;
    }

    public Boolean isCelsiusMode() {
        return celsiusMode;
    }
}
