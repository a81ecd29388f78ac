/*
 * Marker Forge event whose only payload is the copied vehicle record from the base class.
 */
package com.zalnetec.genesisvehicles.events;

import com.zalnetec.genesisvehicles.api.VehicleRecord;

public class GenesisVehicleImpoundedEvent extends GenesisVehicleEvent {
    public GenesisVehicleImpoundedEvent(VehicleRecord vehicle) { super(vehicle); }
}
