/*
 * Forge event that has no fields of its own beyond the base class's copied vehicle record.
 */
package com.zalnetec.genesisvehicles.events;

import com.zalnetec.genesisvehicles.api.VehicleRecord;

public class GenesisVehicleKeyInvalidatedEvent extends GenesisVehicleEvent {
    public GenesisVehicleKeyInvalidatedEvent(VehicleRecord vehicle) { super(vehicle); }
}
