/*
 * Forge event that wraps a copied vehicle record and adds no fields.
 */
package com.zalnetec.genesisvehicles.events;

import com.zalnetec.genesisvehicles.api.VehicleRecord;

public class GenesisVehicleTransferredEvent extends GenesisVehicleEvent {
    public GenesisVehicleTransferredEvent(VehicleRecord vehicle) { super(vehicle); }
}
