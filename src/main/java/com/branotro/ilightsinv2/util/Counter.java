/*
 * Issues byte sequence numbers under a lock: 2 to 127, then -128 to -1, then 1, never 0.
 */
package com.branotro.ilightsinv2.util;

public class Counter {
    private final Object lock = new Object();
    private byte value = 1;

    public byte next() {
        synchronized (lock) {
            value++;
            if (value == 0) {
                value = 1;
            }
            return value;
        }
    }
}
