/*
 * Marker Forge event whose only data is the copied vehicle record held by the base class.
 */
package com.zalnetec.genesisvehicles.events;

import com.zalnetec.genesisvehicles.api.VehicleRecord;

public class GenesisVehicleReleasedEvent extends GenesisVehicleEvent {
    public GenesisVehicleReleasedEvent(VehicleRecord vehicle) { super(vehicle); }
}
