/*
 * Holds one row of the HECTOR table as mutable fields with plain getters and setters. HectorDao
 * reads and writes every field except firstItemInList, in column order. Wrapper types match
 * nullable columns and come back as null when the column is empty. state is a primitive, so it
 * defaults to false.
 */
package com.milelia.hector.database.model;

/**
 * Entity mapped to table "HECTOR": one registered device. Written in the shape greenDAO generates.
 */
public class Hector {

    /**
     * Null until the row is inserted, when the DAO sets it to the new row id. While it is null,
     * hasKey reports false.
     */
    private Long id;
    private String name;
    private String mac_address;
    private Long last_sync;
    /**
     * Stored as 1 or 0 in a NOT NULL column, so unlike the other flags it never reads back as
     * null.
     */
    private boolean state;
    private Integer altitude;
    private Integer temp_min;
    private Integer temp_max;
    private Integer hygro_min;
    private Integer hygro_max;
    /**
     * Stored in a REAL column and read back as null when that column is NULL.
     */
    private Double batteryLevel;
    /** Null on rows that existed before schema version 3. */
    private Boolean celsiusMode;

    /** Not persisted: marks the "add" tile of the device grid. */
    private boolean firstItemInList;

    public Hector() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac_address() {
        return mac_address;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public Long getLast_sync() {
        return last_sync;
    }

    public void setLast_sync(Long last_sync) {
        this.last_sync = last_sync;
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public Integer getAltitude() {
        return altitude;
    }

    public void setAltitude(Integer altitude) {
        this.altitude = altitude;
    }

    public Integer getTemp_min() {
        return temp_min;
    }

    public void setTemp_min(Integer temp_min) {
        this.temp_min = temp_min;
    }

    public Integer getTemp_max() {
        return temp_max;
    }

    public void setTemp_max(Integer temp_max) {
        this.temp_max = temp_max;
    }

    public Integer getHygro_min() {
        return hygro_min;
    }

    public void setHygro_min(Integer hygro_min) {
        this.hygro_min = hygro_min;
    }

    public Integer getHygro_max() {
        return hygro_max;
    }

    public void setHygro_max(Integer hygro_max) {
        this.hygro_max = hygro_max;
    }

    public Double getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Double batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * Callers must handle null here, because rows saved before the column existed carry no value.
     */
    public Boolean getCelsiusMode() {
        return celsiusMode;
    }

    public void setCelsiusMode(Boolean celsiusMode) {
        this.celsiusMode = celsiusMode;
    }

    /**
     * Only marks the in-memory object and is never bound or read by HectorDao, so it is lost on
     * reload.
     */
    public boolean isFirstItemInList() {
        return firstItemInList;
    }

    public void setFirstItemInList(boolean firstItemInList) {
        this.firstItemInList = firstItemInList;
    }
}
