package com.milelia.hector.room;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.io.Serializable;
import java.util.Date;

/**
 * A saved note: the three values as displayed (with their units), its date, a description and
 * the id of the Category (folder) it belongs to. Serializable so it travels as the "task" extra.
 */
@Entity(indices = {@Index("idCategory")})
public class Task implements Serializable {

    @PrimaryKey(autoGenerate = true)
    private int id;

    private int idCategory;

    private Date date;

    private String temp;

    private String hum;

    private String press;

    // "desc" is an SQL keyword, so the column gets another name.
    @ColumnInfo(name = "description")
    private String desc;

    /**
     * Selection state in the lists; never stored.
     */
    @Ignore
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdCategory() {
        return idCategory;
    }

    public void setIdCategory(int idCategory) {
        this.idCategory = idCategory;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getHum() {
        return hum;
    }

    public void setHum(String hum) {
        this.hum = hum;
    }

    public String getPress() {
        return press;
    }

    public void setPress(String press) {
        this.press = press;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
