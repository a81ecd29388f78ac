/*
 * Immutable snapshot of repository state, write counters, timings and last error.
 */
package com.zalnetec.genesisvehicles.storage;

public record RepositoryDiagnostics(
        boolean initialized,
        boolean healthy,
        long writes,
        long recoveryCount,
        long lastWriteDurationNanos,
        long lastSuccessfulWriteAt,
        String lastError
) {
}
