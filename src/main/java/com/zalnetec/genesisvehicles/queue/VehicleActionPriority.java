/*
 * Declaration order is the queue order: HIGH is polled first and LOW last.
 */
package com.zalnetec.genesisvehicles.queue;

public enum VehicleActionPriority {
    HIGH,
    MEDIUM,
    LOW
}
