/*
 * Outcome of an ownership transfer. ok always uses the message transferred; fail passes the given
 * message through unchanged, even when it is null.
 */
package com.zalnetec.genesisvehicles.api;

import java.util.UUID;

public record TransferResult(
        boolean success,
        UUID vehicleId,
        String message
) {
    public static TransferResult ok(UUID vehicleId) {
        return new TransferResult(true, vehicleId, "transferred");
    }

    public static TransferResult fail(UUID vehicleId, String message) {
        return new TransferResult(false, vehicleId, message);
    }
}
