/*
 * Forge event that pairs a copied vehicle record with the ServerPlayer and VehicleAction it
 * concerns. The player and action are kept exactly as passed, and nothing rejects null.
 */
package com.zalnetec.genesisvehicles.events;

import com.zalnetec.genesisvehicles.api.VehicleAction;
import com.zalnetec.genesisvehicles.api.VehicleRecord;

import net.minecraft.server.level.ServerPlayer;

public class GenesisVehicleActionAllowedEvent extends GenesisVehicleEvent {
    private final ServerPlayer player;
    private final VehicleAction action;

    public GenesisVehicleActionAllowedEvent(VehicleRecord vehicle, ServerPlayer player, VehicleAction action) {
        super(vehicle);
        this.player = player;
        this.action = action;
    }

    public ServerPlayer getPlayer() { return player; }
    public VehicleAction getAction() { return action; }
}
