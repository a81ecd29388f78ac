/*
 * Forge event that holds a copied vehicle record, the ServerPlayer, the VehicleAction and a
 * free-text reason string. Only the vehicle passes through the base class's copy. The player,
 * action and reason are stored as given.
 */
package com.zalnetec.genesisvehicles.events;

import com.zalnetec.genesisvehicles.api.VehicleAction;
import com.zalnetec.genesisvehicles.api.VehicleRecord;

import net.minecraft.server.level.ServerPlayer;

public class GenesisVehicleActionDeniedEvent extends GenesisVehicleEvent {
    private final ServerPlayer player;
    private final VehicleAction action;
    private final String reason;

    public GenesisVehicleActionDeniedEvent(VehicleRecord vehicle, ServerPlayer player, VehicleAction action, String reason) {
        super(vehicle);
        this.player = player;
        this.action = action;
        this.reason = reason;
    }

    public ServerPlayer getPlayer() { return player; }
    public VehicleAction getAction() { return action; }
    public String getReason() { return reason; }
}
