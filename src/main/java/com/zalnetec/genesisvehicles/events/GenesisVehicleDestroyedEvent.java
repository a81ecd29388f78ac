/*
 * Forge event that carries only the base class's copied vehicle record and adds no fields.
 */
package com.zalnetec.genesisvehicles.events;

import com.zalnetec.genesisvehicles.api.VehicleRecord;

public class GenesisVehicleDestroyedEvent extends GenesisVehicleEvent {
    public GenesisVehicleDestroyedEvent(VehicleRecord vehicle) { super(vehicle); }
}
