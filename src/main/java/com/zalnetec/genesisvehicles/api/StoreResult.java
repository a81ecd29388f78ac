/*
 * Outcome of storing a vehicle. ok always uses the message stored; fail passes the given message
 * through as is, null included.
 */
package com.zalnetec.genesisvehicles.api;

import java.util.UUID;

public record StoreResult(
        boolean success,
        UUID vehicleId,
        String message
) {
    public static StoreResult ok(UUID vehicleId) {
        return new StoreResult(true, vehicleId, "stored");
    }

    public static StoreResult fail(UUID vehicleId, String message) {
        return new StoreResult(false, vehicleId, message);
    }
}
