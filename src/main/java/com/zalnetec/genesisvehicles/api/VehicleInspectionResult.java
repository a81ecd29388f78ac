/*
 * Outcome of a vehicle lookup. found stores a copy of the record, so later changes to the caller's
 * record do not reach the result; passing null to found throws NullPointerException.
 */
package com.zalnetec.genesisvehicles.api;

import java.util.Optional;

public record VehicleInspectionResult(
        boolean found,
        Optional<VehicleRecord> vehicle,
        String message
) {
    public static VehicleInspectionResult found(VehicleRecord vehicle) {
        return new VehicleInspectionResult(true, Optional.of(vehicle.copy()), "found");
    }

    public static VehicleInspectionResult notFound(String message) {
        return new VehicleInspectionResult(false, Optional.empty(), message);
    }
}
