/*
 * Mutable event with two flags, both false after the no-argument constructor, which the sender
 * sets to mark temperature and humidity updates.
 */
package com.milelia.hector.event;

public class TabBarEvent {
    private boolean isTempUpdate;
    private boolean isHumiUpdate;

    public TabBarEvent(){

    }

    public boolean isTempUpdate() {
        return isTempUpdate;
    }

    public void setTempUpdate(boolean tempUpdate) {
        isTempUpdate = tempUpdate;
    }

    public boolean isHumiUpdate() {
        return isHumiUpdate;
    }

    public void setHumiUpdate(boolean humiUpdate) {
        isHumiUpdate = humiUpdate;
    }
}
