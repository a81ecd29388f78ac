/*
 * Seven states that VehicleStateChangeResult reports for a vehicle.
 */
package com.zalnetec.genesisvehicles.api;

public enum VehicleState {
    GARAGE,
    SPAWNING,
    SPAWNED,
    STORING,
    IMPOUNDED,
    STOLEN,
    DESTROYED
}
