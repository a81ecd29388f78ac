/*
 * Outcome of a vehicle state change: ok marks success with the message "state_changed", while fail
 * carries the caller's message with success false.
 */
package com.zalnetec.genesisvehicles.api;

import java.util.UUID;

public record VehicleStateChangeResult(
        boolean success,
        UUID vehicleId,
        VehicleState state,
        String message
) {

    public static VehicleStateChangeResult ok(UUID vehicleId, VehicleState state) {
        return new VehicleStateChangeResult(true, vehicleId, state, "state_changed");
    }

    public static VehicleStateChangeResult fail(UUID vehicleId, VehicleState state, String message) {
        return new VehicleStateChangeResult(false, vehicleId, state, message);
    }
}
