/*
 * Describes one queued command: a type string, normally one of the four constants, the UUID it
 * targets and, for writes, the bytes to send. Any field a constructor is not given stays null. All
 * three fields can be changed later through package-private setters.
 */
package com.calnolio.hectorlibrary;

class CommandQueue {
    static final String NOTIFY_ENABLE = "NOTIFY_ENABLE";
    static final String NOTIFY_DISABLE = "NOTIFY_DISABLE";
    static final String READ = "READ";
    static final String WRITE = "WRITE";

    private String type;
    private String uuid;
    private byte[] value;

    CommandQueue(){}

    CommandQueue(String type) {
        this.type = type;
    }

    CommandQueue(String type, String uuid) {
        this(type, uuid, null);
    }

    CommandQueue(String type, String uuid, byte[] value) {
        this.type = type;
        this.uuid = uuid;
        this.value = value;
    }

    String getType() {
        return type;
    }

    String getUuid() {
        return uuid;
    }

    byte[] getValue() {
        return value;
    }

    void setType(String type) {
        this.type = type;
    }

    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    void setValue(byte[] value) {
        this.value = value;
    }
}
