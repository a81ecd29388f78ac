/*
 * Wraps one pending vehicle action so a PriorityBlockingQueue can order it. Actions sort by
 * priority first, and equal priorities fall back to a global creation sequence, which gives
 * first-in-first-out order within each priority level.
 */
package com.zalnetec.genesisvehicles.queue;

import com.zalnetec.genesisvehicles.api.VehicleAction;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class QueuedVehicleAction implements Comparable<QueuedVehicleAction> {
    private static final AtomicLong SEQUENCE = new AtomicLong();
    /**
     * Drawn from a static counter when the object is built, so an action built later always gets a
     * larger number, across all instances.
     */
    private final long sequence = SEQUENCE.incrementAndGet();
    private final UUID vehicleId;
    private final VehicleAction action;
    private final VehicleActionPriority priority;
    private final Runnable runnable;

    public QueuedVehicleAction(UUID vehicleId, VehicleAction action, VehicleActionPriority priority, Runnable runnable) {
        this.vehicleId = vehicleId;
        this.action = action;
        this.priority = priority;
        this.runnable = runnable;
    }

    public UUID vehicleId() {
        return vehicleId;
    }

    public VehicleAction action() {
        return action;
    }

    public void run() {
        runnable.run();
    }

    @Override
    public int compareTo(QueuedVehicleAction other) {
        // A lower ordinal sorts first, so HIGH (0) comes before LOW (2); the sequence tie-break
        // keeps two MEDIUM actions in creation order.
        int priorityCompare = Integer.compare(priority.ordinal(), other.priority.ordinal());
        return priorityCompare != 0 ? priorityCompare : Long.compare(sequence, other.sequence);
    }
}
