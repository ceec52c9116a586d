/*
 * Keeps discovered Hector devices keyed by id in a concurrent map, so scan callbacks and readers
 * on other threads can add, remove and list them without extra locking.
 */
package com.milelia.hector.service.bluetooth;

import com.calnolio.hectorlibrary.Hector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class HectorStore {

    private final ConcurrentMap<String, Hector> mDeviceMap = new ConcurrentHashMap<>();

    public void addDevice(Hector hector) {
        if (hector == null) {
            return;
        }
        // The first device seen for an id is kept, and a later object with the same id is ignored
        // instead of replacing it.
        mDeviceMap.putIfAbsent(hector.getId(), hector);
    }

    public void removeDevice(Hector hector) {
        if (hector == null) {
            return;
        }
        // Removes the entry only while the id still maps to an equal object.
        mDeviceMap.remove(hector.getId(), hector);
    }

    public void clear() {
        mDeviceMap.clear();
    }

    public Map<String, Hector> getDeviceMap() {
        // Returns the backing map itself, not a copy, so changes through it change the store.
        return mDeviceMap;
    }

    public List<Hector> getDeviceList() {
        ArrayList<Hector> list = new ArrayList<>(mDeviceMap.values());
        Collections.sort(list, (o1, o2) -> o1.getId().compareToIgnoreCase(o2.getId()));
        return list;
    }
}
