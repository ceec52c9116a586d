/*
 * Immutable event with one flag, fixed at construction, telling subscribers whether the service
 * has started.
 */
package com.milelia.hector.event;

public class LastSyncEvent {

    private boolean isServiceStarted;

    public LastSyncEvent(boolean isServiceStarted) {
        this.isServiceStarted = isServiceStarted;
    }

    public boolean isServiceStarted() {
        return isServiceStarted;
    }
}
