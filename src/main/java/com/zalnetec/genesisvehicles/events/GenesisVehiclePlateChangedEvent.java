/*
 * Forge event that carries just the copied vehicle record and declares nothing else.
 */
package com.zalnetec.genesisvehicles.events;

import com.zalnetec.genesisvehicles.api.VehicleRecord;

public class GenesisVehiclePlateChangedEvent extends GenesisVehicleEvent {
    public GenesisVehiclePlateChangedEvent(VehicleRecord vehicle) { super(vehicle); }
}
