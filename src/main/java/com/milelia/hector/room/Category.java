package com.milelia.hector.room;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A folder of notes. Serializable so it travels as the "INTENT_CATEGORY" extra.
 */
@Entity
public class Category implements Serializable {

    @PrimaryKey(autoGenerate = true)
    private int id;

    private String catlabel;

    /**
     * Number of notes in the folder, filled by the screen from DaoAccess.getCount; never stored.
     */
    @Ignore
    private int nbTasks;

    /**
     * Selection state in the folder grid; never stored.
     */
    @Ignore
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCatlabel() {
        return catlabel;
    }

    public void setCatlabel(String catlabel) {
        this.catlabel = catlabel;
    }

    public int getNbTasks() {
        return nbTasks;
    }

    public void setNbTasks(int nbTasks) {
        this.nbTasks = nbTasks;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
