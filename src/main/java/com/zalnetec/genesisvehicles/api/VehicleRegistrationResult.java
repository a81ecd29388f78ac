/*
 * Outcome of registering a vehicle. ok takes the id from the record and stores a copy of it. fail
 * leaves the id null and the vehicle empty, and turns a null message into failed.
 */
package com.zalnetec.genesisvehicles.api;

import java.util.Optional;
import java.util.UUID;

public record VehicleRegistrationResult(
        boolean success,
        UUID vehicleId,
        Optional<VehicleRecord> vehicle,
        String message
) {
    public static VehicleRegistrationResult ok(VehicleRecord vehicle) {
        return new VehicleRegistrationResult(true, vehicle.vehicleId, Optional.of(vehicle.copy()), "registered");
    }

    public static VehicleRegistrationResult fail(String message) {
        return new VehicleRegistrationResult(false, null, Optional.empty(), message == null ? "failed" : message);
    }
}
