/*
 * Forge event that pairs a copied vehicle record with an entity UUID. The UUID is stored as passed
 * and may be null, since nothing checks it.
 */
package com.zalnetec.genesisvehicles.events;

import com.zalnetec.genesisvehicles.api.VehicleRecord;

import java.util.UUID;

public class GenesisVehicleSpawnedEvent extends GenesisVehicleEvent {
    private final UUID entityUuid;

    public GenesisVehicleSpawnedEvent(VehicleRecord vehicle, UUID entityUuid) {
        super(vehicle);
        this.entityUuid = entityUuid;
    }

    public UUID getEntityUuid() { return entityUuid; }
}
