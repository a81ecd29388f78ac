/*
 * Immutable view of a vehicle entity at one moment: position, rotation, fuel, damage and lock
 * state.
 */
package com.zalnetec.genesisvehicles.mts;

import java.util.UUID;

public record VehicleRuntimeSnapshot(
        UUID entityUuid,
        String world,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        double fuel,
        double damage,
        boolean locked
) {
}
