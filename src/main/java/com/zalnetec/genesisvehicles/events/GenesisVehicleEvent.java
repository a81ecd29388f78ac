/*
 * Abstract Forge event base class. It keeps vehicle.copy() and returns a new copy() on each read,
 * never the held record itself, and a null vehicle throws here.
 */
package com.zalnetec.genesisvehicles.events;

import com.zalnetec.genesisvehicles.api.VehicleRecord;

import net.minecraftforge.eventbus.api.Event;

public abstract class GenesisVehicleEvent extends Event {
    private final VehicleRecord vehicle;

    protected GenesisVehicleEvent(VehicleRecord vehicle) {
        this.vehicle = vehicle.copy();
    }

    public VehicleRecord getVehicle() { return vehicle.copy(); }
}
