package com.milelia.hector.database.model;

/**
 * Entity mapped to table "PRESSURE": one pressure reading of a hector. Written in the shape greenDAO
 * generates.
 */
public class Pressure {

    private Long id;
    /** The HECTOR row id; there is no foreign key constraint. */
    private Long hectorId;
    private Integer value;
    /** Epoch milliseconds. */
    private Long timestamp;

    public Pressure() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getHectorId() {
        return hectorId;
    }

    public void setHectorId(Long hectorId) {
        this.hectorId = hectorId;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
