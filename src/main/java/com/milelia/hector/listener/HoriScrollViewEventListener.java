package com.milelia.hector.listener;

/**
 * Told the index of the graph point under the centre while the graph scrolls.
 */
public interface HoriScrollViewEventListener {
    void onEvent(int index);
}
