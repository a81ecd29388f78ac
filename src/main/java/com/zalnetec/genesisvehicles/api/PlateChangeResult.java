/*
 * Outcome of a plate change. ok always carries the message plate_changed, while fail keeps the
 * attempted plate along with the reason the caller gives.
 */
package com.zalnetec.genesisvehicles.api;

import java.util.UUID;

public record PlateChangeResult(
        boolean success,
        UUID vehicleId,
        String plate,
        String message
) {
    public static PlateChangeResult ok(UUID vehicleId, String plate) {
        return new PlateChangeResult(true, vehicleId, plate, "plate_changed");
    }

    public static PlateChangeResult fail(UUID vehicleId, String plate, String message) {
        return new PlateChangeResult(false, vehicleId, plate, message);
    }
}
