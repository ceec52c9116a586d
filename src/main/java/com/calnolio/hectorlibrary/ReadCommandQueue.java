/*
 * Creates a command whose type is fixed to READ, with an optional UUID and no value.
 */
package com.calnolio.hectorlibrary;

public class ReadCommandQueue extends CommandQueue {
    public ReadCommandQueue() {
        super(CommandQueue.READ);
    }

    public ReadCommandQueue(String uuid) {
        super(CommandQueue.READ, uuid);
    }
}
