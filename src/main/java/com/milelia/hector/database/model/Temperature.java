package com.milelia.hector.database.model;

/**
 * Entity mapped to table "TEMPERATURE": one temperature reading of a hector. Written in the shape greenDAO
 * generates.
 */
public class Temperature {

    private Long id;
    /** The HECTOR row id; there is no foreign key constraint. */
    private Long hectorId;
    private Double value;
    /** Epoch milliseconds. */
    private Long timestamp;

    public Temperature() {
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

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
