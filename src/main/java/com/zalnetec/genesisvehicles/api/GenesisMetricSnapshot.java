/*
 * Totals for one named operation: calls, failures, average and maximum duration in nanoseconds.
 */
package com.zalnetec.genesisvehicles.api;

public record GenesisMetricSnapshot(
        String operation,
        long count,
        long failures,
        long averageNanos,
        long maximumNanos
) {
}
