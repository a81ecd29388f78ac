/*
 * Forge event that wraps a copied vehicle record and contributes no extra state.
 */
package com.zalnetec.genesisvehicles.events;

import com.zalnetec.genesisvehicles.api.VehicleRecord;

public class GenesisVehicleRegisteredEvent extends GenesisVehicleEvent {
    public GenesisVehicleRegisteredEvent(VehicleRecord vehicle) { super(vehicle); }
}
