/*
 * Forge event that holds the copied vehicle record plus the KeyType of the key it concerns. The
 * type is stored as passed, with no null check.
 */
package com.zalnetec.genesisvehicles.events;

import com.zalnetec.genesisvehicles.api.KeyType;
import com.zalnetec.genesisvehicles.api.VehicleRecord;

public class GenesisVehicleKeyCreatedEvent extends GenesisVehicleEvent {
    private final KeyType type;

    public GenesisVehicleKeyCreatedEvent(VehicleRecord vehicle, KeyType type) {
        super(vehicle);
        this.type = type;
    }

    public KeyType getType() { return type; }
}
