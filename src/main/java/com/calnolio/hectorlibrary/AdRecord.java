package com.calnolio.hectorlibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One AD structure of a BLE advertisement: [length][type][data].
 */
public class AdRecord {
    private final int type;
    private final byte[] data;

    private AdRecord(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Maps each unsigned AD type to its record, or to an ArrayList of its records, in order, when
     * the type repeats. Stops at a zero length or where a structure runs past the end.
     */
    @SuppressWarnings("unchecked")
    public static Map<Integer, Object> parseScanRecordAsMap(byte[] scanRecord) {
        Map<Integer, Object> records = new HashMap<>();
        int pos = 0;
        while (scanRecord != null && pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xff;
            if (length == 0 || pos + 1 + length > scanRecord.length) break;

            AdRecord record = new AdRecord(scanRecord[pos + 1] & 0xff,
                    Arrays.copyOfRange(scanRecord, pos + 2, pos + 1 + length));
            Object previous = records.get(record.type);
            if (previous == null) {
                records.put(record.type, record);
            } else if (previous instanceof ArrayList) {
                ((ArrayList<AdRecord>) previous).add(record);
            } else {
                ArrayList<AdRecord> list = new ArrayList<>();
                list.add((AdRecord) previous);
                list.add(record);
                records.put(record.type, list);
            }
            pos += 1 + length;
        }
        return records;
    }

    public byte[] getData() {
        return data;
    }
}
