/*
 * Forge event that only holds the base class's copied vehicle record.
 */
package com.zalnetec.genesisvehicles.events;

import com.zalnetec.genesisvehicles.api.VehicleRecord;

public class GenesisVehicleStoredEvent extends GenesisVehicleEvent {
    public GenesisVehicleStoredEvent(VehicleRecord vehicle) { super(vehicle); }
}
