/*
 * Creates a command whose type is fixed to WRITE. The UUID and the bytes to write can be given at
 * construction or set later.
 */
package com.calnolio.hectorlibrary;

public class WriteCommandQueue extends CommandQueue {
    public WriteCommandQueue() {
        super(CommandQueue.WRITE);
    }

    public WriteCommandQueue(String uuid) {
        super(CommandQueue.WRITE, uuid);
    }

    public WriteCommandQueue(String uuid, byte[] value) {
        super(CommandQueue.WRITE, uuid, value);
    }
}
