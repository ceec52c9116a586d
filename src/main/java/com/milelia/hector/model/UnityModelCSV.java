package com.milelia.hector.model;

import java.util.Date;

/**
 * One exported CSV row. The getters are read by name by SuperCSV's CsvBeanWriter
 * (hectorName, date, temperature, humidity, pressure); only one value is set per row.
 */
public class UnityModelCSV {

    private String hectorName;
    private Date date;
    private Double temperature;
    private Integer humidity;
    private Integer pressure;

    public UnityModelCSV(String hectorName, Date date) {
        this.hectorName = hectorName;
        this.date = date;
    }

    public String getHectorName() {
        return hectorName;
    }

    public Date getDate() {
        return date;
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public Integer getHumidity() {
        return humidity;
    }

    public void setHumidity(Integer humidity) {
        this.humidity = humidity;
    }

    public Integer getPressure() {
        return pressure;
    }

    public void setPressure(Integer pressure) {
        this.pressure = pressure;
    }
}
