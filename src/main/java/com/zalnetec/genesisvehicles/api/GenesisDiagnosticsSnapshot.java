/*
 * Counts the vehicle service reports on request: vehicles, spawned ones, pending actions, busy and
 * transient vehicles, plus storage diagnostics and per-operation metrics.
 */
package com.zalnetec.genesisvehicles.api;

import com.zalnetec.genesisvehicles.storage.RepositoryDiagnostics;

import java.util.List;

public record GenesisDiagnosticsSnapshot(
        int vehicleCount,
        int spawnedVehicleCount,
        int pendingActions,
        int busyVehicles,
        int transientVehicles,
        RepositoryDiagnostics storage,
        List<GenesisMetricSnapshot> metrics
) {
}
