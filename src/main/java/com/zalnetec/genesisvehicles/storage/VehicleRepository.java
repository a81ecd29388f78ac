/*
 * Declares an asynchronous storage contract for vehicles, their keys and an action log, where each
 * data operation returns a CompletableFuture for callers to compose or join.
 */
package com.zalnetec.genesisvehicles.storage;

import com.zalnetec.genesisvehicles.api.VehicleRecord;
import com.zalnetec.genesisvehicles.keys.KeyRecord;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface VehicleRepository extends AutoCloseable {
    CompletableFuture<Void> initialize();

    CompletableFuture<List<VehicleRecord>> loadVehicles();

    CompletableFuture<List<KeyRecord>> loadValidKeys();

    CompletableFuture<Void> saveVehicle(VehicleRecord vehicle);

    CompletableFuture<Void> deleteVehicle(UUID vehicleId);

    CompletableFuture<Void> saveKey(KeyRecord record);

    CompletableFuture<Void> invalidateKeys(UUID vehicleId);

    CompletableFuture<Void> log(UUID vehicleId, String action, String actor, String message);

    /**
     * Unlike the other operations, this returns its result directly rather than as a future.
     */
    RepositoryDiagnostics diagnostics();

    /**
     * Redeclared without a throws clause, so callers need not handle the checked Exception that
     * AutoCloseable.close allows.
     */
    @Override
    void close();
}
