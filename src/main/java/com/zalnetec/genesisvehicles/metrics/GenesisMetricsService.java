/*
 * Times named operations and keeps counters per operation name. A caller takes a timestamp from
 * start(), runs its work, then passes that timestamp to record() with the outcome. Counters sit in
 * a concurrent map and are updated with atomics, so concurrent callers need no locks. snapshots()
 * turns each entry into a summary sorted by name.
 */
package com.zalnetec.genesisvehicles.metrics;

import com.zalnetec.genesisvehicles.api.GenesisMetricSnapshot;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class GenesisMetricsService {
    private final Map<String, Metric> metrics = new ConcurrentHashMap<>();

    public long start() {
        return System.nanoTime();
    }

    public void record(String operation, long startedAt, boolean success) {
        // Clamped so a startedAt later than now adds zero instead of a negative duration. A null
        // name is counted under unknown.
        long duration = Math.max(0, System.nanoTime() - startedAt);
        Metric metric = metrics.computeIfAbsent(operation == null ? "unknown" : operation, ignored -> new Metric());
        metric.count.incrementAndGet();
        metric.totalNanos.addAndGet(duration);
        metric.maximumNanos.accumulateAndGet(duration, Math::max);
        if (!success) {
            metric.failures.incrementAndGet();
        }
    }

    public List<GenesisMetricSnapshot> snapshots() {
        return metrics.entrySet().stream()
                .map(entry -> entry.getValue().snapshot(entry.getKey()))
                .sorted(Comparator.comparing(GenesisMetricSnapshot::operation))
                .toList();
    }

    private static final class Metric {
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong failures = new AtomicLong();
        private final AtomicLong totalNanos = new AtomicLong();
        private final AtomicLong maximumNanos = new AtomicLong();

        private GenesisMetricSnapshot snapshot(String operation) {
            long currentCount = count.get();
            // Each field is read on its own, so a concurrent record() can show up in some values
            // and not others. The average truncates, e.g. 10,000,000 ns over 4 calls gives
            // 2,500,000, and a zero count gives 0.
            return new GenesisMetricSnapshot(operation, currentCount, failures.get(),
                    currentCount == 0 ? 0 : totalNanos.get() / currentCount, maximumNanos.get());
        }
    }
}
