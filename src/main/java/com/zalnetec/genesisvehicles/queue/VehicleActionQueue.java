/*
 * Buffers vehicle actions and runs them on the server tick, highest priority first, within a
 * per-tick count limit and a time budget. enqueue rejects work when the queue is full, or when a
 * spawn or store is already pending for that vehicle; tick clears that busy mark once the action
 * ends, even if it failed. Each run is timed into the metrics service, and slow runs log a
 * throttled warning. A separate fixed one-second window caps database writes through
 * allowDbWriteNow.
 */
package com.zalnetec.genesisvehicles.queue;

import com.zalnetec.genesisvehicles.api.VehicleAction;
import com.zalnetec.genesisvehicles.config.GenesisVehiclesConfig;
import com.zalnetec.genesisvehicles.metrics.GenesisMetricsService;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public final class VehicleActionQueue {
    private final PriorityBlockingQueue<QueuedVehicleAction> queue = new PriorityBlockingQueue<>();
    /**
     * Holds vehicles with a queued or running SPAWN or STORE, so each vehicle has at most one such
     * action pending at a time.
     */
    private final Set<UUID> spawningOrStoring = ConcurrentHashMap.newKeySet();
    private final GenesisVehiclesConfig config;
    private final Logger logger;
    private final GenesisMetricsService metrics;
    private final AtomicInteger processedThisSecond = new AtomicInteger();
    /**
     * For each action type, the earliest wall-clock time at which another slow warning may be
     * logged.
     */
    private final ConcurrentMap<VehicleAction, Long> nextSlowWarningAt = new ConcurrentHashMap<>();
    private long secondWindowStarted = System.currentTimeMillis();

    public VehicleActionQueue(GenesisVehiclesConfig config, Logger logger, GenesisMetricsService metrics) {
        this.config = config;
        this.logger = logger;
        this.metrics = metrics;
    }

    public boolean enqueue(UUID vehicleId, VehicleAction action, Runnable runnable) {
        // The limit never drops below 20, so a configured maxPendingActions of 5 still allows 20
        // pending actions. It is checked before the busy mark, so a rejected request leaves the
        // vehicle unmarked.
        if (queue.size() >= Math.max(20, config.queue.maxPendingActions)) {
            return false;
        }
        VehicleActionPriority priority = priority(action);
        if (action == VehicleAction.SPAWN || action == VehicleAction.STORE) {
            // add returns false when the vehicle is already marked, so a second SPAWN or STORE is
            // refused rather than queued twice.
            if (!spawningOrStoring.add(vehicleId)) {
                return false;
            }
        }
        queue.add(new QueuedVehicleAction(vehicleId, action, priority, runnable));
        return true;
    }

    public boolean isSpawnOrStoreBusy(UUID vehicleId) {
        return spawningOrStoring.contains(vehicleId);
    }

    public boolean isAtCapacity() {
        return queue.size() >= Math.max(20, config.queue.maxPendingActions);
    }

    public int pendingCount() {
        return queue.size();
    }

    public int busyVehicleCount() {
        return spawningOrStoring.size();
    }

    public void tick() {
        refreshSecondWindow();
        int max = Math.max(1, config.queue.maxActionsPerTick);
        long tickStartedAt = System.nanoTime();
        // The budget has a floor of 100 µs; a processingBudgetMicros of 500 gives 500_000 ns.
        long budgetNanos = Math.max(100_000L, config.queue.processingBudgetMicros * 1_000L);
        for (int i = 0; i < max; i++) {
            // The check skips the first iteration, so each tick runs at least one queued action
            // even when the budget is tiny.
            if (i > 0 && System.nanoTime() - tickStartedAt >= budgetNanos) {
                return;
            }
            QueuedVehicleAction action = queue.poll();
            if (action == null) {
                return;
            }
            try {
                long startedAt = metrics.start();
                boolean success = false;
                try {
                    action.run();
                    success = true;
                } finally {
                    // This runs in finally, so failed runs are recorded too, with success false; a
                    // SPAWN is recorded under the name queue_spawn.
                    metrics.record("queue_" + action.action().name().toLowerCase(Locale.ROOT), startedAt, success);
                    warnSlowAction(action, System.nanoTime() - startedAt);
                }
            } catch (RuntimeException ex) {
                logger.error("Queued Genesis Vehicles action failed: {}", action.action(), ex);
            } finally {
                // The mark is cleared here, after the run or its failure, so the vehicle can
                // accept a new SPAWN or STORE on a later enqueue.
                if (action.action() == VehicleAction.SPAWN || action.action() == VehicleAction.STORE) {
                    spawningOrStoring.remove(action.vehicleId());
                }
            }
        }
    }

    private void warnSlowAction(QueuedVehicleAction action, long durationNanos) {
        // The threshold has a floor of 100 µs, so a configured slowOperationMicros of 50 still
        // means 100_000 ns.
        if (!config.diagnostics.enabled
                || durationNanos < Math.max(100L, config.diagnostics.slowOperationMicros) * 1_000L) {
            return;
        }
        long now = System.currentTimeMillis();
        long next = nextSlowWarningAt.getOrDefault(action.action(), 0L);
        // After a warning for an action type, further slow runs of that type stay silent for 10
        // seconds.
        if (next > now) {
            return;
        }
        nextSlowWarningAt.put(action.action(), now + 10_000L);
        logger.warn("Slow Genesis Vehicles action: action={}, vehicle={}, durationMicros={}",
                action.action(), action.vehicleId(), durationNanos / 1_000L);
    }

    public boolean allowDbWriteNow() {
        refreshSecondWindow();
        // Every call counts, denied ones included. With maxDbWritesPerSecond set to 5, the sixth
        // call in the same window returns false until the window resets.
        return processedThisSecond.incrementAndGet() <= Math.max(1, config.queue.maxDbWritesPerSecond);
    }

    private void refreshSecondWindow() {
        long now = System.currentTimeMillis();
        // Windows are fixed, not sliding: the counter resets on the first call, from either tick
        // or allowDbWriteNow, that comes at least 1000 ms after the last reset.
        if (now - secondWindowStarted >= 1000L) {
            secondWindowStarted = now;
            processedThisSecond.set(0);
        }
    }

    private static VehicleActionPriority priority(VehicleAction action) {
        return switch (action) {
            // Direct player controls and spawn or store run first and ownership changes next;
            // anything else, such as ENTER or REMOVE_PART, is LOW.
            case LOCK, UNLOCK, START_ENGINE, STOP_ENGINE, STORE, SPAWN -> VehicleActionPriority.HIGH;
            case TRANSFER, DUPLICATE_KEY, CHANGE_PLATE, IMPOUND -> VehicleActionPriority.MEDIUM;
            default -> VehicleActionPriority.LOW;
        };
    }
}
