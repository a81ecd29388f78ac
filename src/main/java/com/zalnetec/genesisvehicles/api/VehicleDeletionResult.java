/*
 * Outcome of deleting a vehicle. ok uses the message deleted, and fail turns a null message into
 * failed, so neither factory yields a null message.
 */
package com.zalnetec.genesisvehicles.api;

import java.util.UUID;

public record VehicleDeletionResult(
        boolean success,
        UUID vehicleId,
        String message
) {
    public static VehicleDeletionResult ok(UUID vehicleId) {
        return new VehicleDeletionResult(true, vehicleId, "deleted");
    }

    public static VehicleDeletionResult fail(UUID vehicleId, String message) {
        return new VehicleDeletionResult(false, vehicleId, message == null ? "failed" : message);
    }
}
