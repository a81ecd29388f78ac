/*
 * Outcome of a spawn request. ok wraps the entity UUID with Optional.ofNullable, so a null UUID
 * gives a success with an empty entity; fail always leaves the entity empty.
 */
package com.zalnetec.genesisvehicles.api;

import java.util.Optional;
import java.util.UUID;

public record SpawnResult(
        boolean success,
        UUID vehicleId,
        Optional<UUID> entityUuid,
        String message
) {
    public static SpawnResult ok(UUID vehicleId, UUID entityUuid) {
        return new SpawnResult(true, vehicleId, Optional.ofNullable(entityUuid), "spawned");
    }

    public static SpawnResult fail(UUID vehicleId, String message) {
        return new SpawnResult(false, vehicleId, Optional.empty(), message);
    }
}
