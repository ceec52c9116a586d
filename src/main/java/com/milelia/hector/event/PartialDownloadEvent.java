/*
 * Immutable event naming which progress bar finished, as one of nine values that pair temperature,
 * humidity or pressure with a day, week or month span.
 */
package com.milelia.hector.event;

public class PartialDownloadEvent {

    public enum ProgressChooser {
        TEMP_DAY, TEMP_WEEK, TEMP_MONTH, HUMI_DAY, HUMI_WEEK, HUMI_MONTH, PRESS_DAY, PRESS_WEEK, PRESS_MONTH
    }

    private ProgressChooser finishedBar;

    public PartialDownloadEvent(ProgressChooser finishedBar) {
        this.finishedBar = finishedBar;
    }

    public ProgressChooser getFinishedBar() {
        return finishedBar;
    }
}
