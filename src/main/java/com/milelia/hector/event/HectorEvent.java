/*
 * Event payload that names a device either by id or by a Hector object. Each constructor fills
 * only its own fields and leaves the others null or false. HomeFragment reads the id from the
 * sticky copy on the bus.
 */
package com.milelia.hector.event;

import com.calnolio.hectorlibrary.Hector;

public class HectorEvent {
    private Long hectorId;
    private Hector mHector;
    /**
     * False unless the two-argument constructor or the setter sets it.
     */
    private boolean backFromSetting;

    public HectorEvent(Long hectorId) {this.hectorId = hectorId;}

    public HectorEvent(Hector hector) {
        mHector = hector;
    }

    public HectorEvent(Long hectorId,boolean backFromSetting){
        this.hectorId = hectorId;
        this.backFromSetting = backFromSetting;
    }

    public Long getHectorId() {
        return hectorId;
    }

    public Hector getmHector() {
        return mHector;
    }

    public void setmHector(Hector mHector) {
        this.mHector = mHector;
    }

    public boolean isBackFromSetting() {
        return backFromSetting;
    }

    public void setBackFromSetting(boolean backFromSetting) {
        this.backFromSetting = backFromSetting;
    }
}
