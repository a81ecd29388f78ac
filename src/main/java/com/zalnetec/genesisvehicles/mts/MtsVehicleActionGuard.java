/*
 * Maps MTS seat, inventory, control and engine interactions to vehicle actions and returns true to
 * block them. Each entry point resolves a ServerPlayer, either from the wrapper's player field or
 * from the sender bound to an engine packet, then looks up the vehicle record. Unregistered
 * vehicles are blocked only when the service asks for it, and registered ones are checked against
 * the permission service, with both allowed and denied outcomes recorded. A missing player,
 * vehicle or service lets the interaction through.
 */
package com.zalnetec.genesisvehicles.mts;

import com.zalnetec.genesisvehicles.GenesisVehiclesMod;
import com.zalnetec.genesisvehicles.api.VehicleAction;
import com.zalnetec.genesisvehicles.api.VehicleRecord;
import com.zalnetec.genesisvehicles.service.VehicleService;

import java.util.Optional;

import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.entities.instances.PartEngine;
import minecrafttransportsimulator.entities.instances.PartInteractable;
import minecrafttransportsimulator.entities.instances.PartSeat;
import minecrafttransportsimulator.mcinterface.IWrapperPlayer;
import minecrafttransportsimulator.packets.instances.PacketPartEngine;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Barrera de permisos para interacciones MTS con vehiculos.
 */
public final class MtsVehicleActionGuard {
    private MtsVehicleActionGuard() {
    }

    public static boolean denySeat(PartSeat seat, IWrapperPlayer wrapperPlayer) {
        // A controller seat counts as driving; any other seat counts as entering.
        VehicleAction action = seat.placementDefinition.isController ? VehicleAction.DRIVE : VehicleAction.ENTER;
        return deny(seat.vehicleOn, wrapperPlayer, action);
    }

    public static boolean denyInventory(PartInteractable part, IWrapperPlayer wrapperPlayer) {
        return deny(part.vehicleOn, wrapperPlayer, VehicleAction.OPEN_INVENTORY);
    }

    public static boolean denyControl(EntityVehicleF_Physics vehicle, IWrapperPlayer wrapperPlayer) {
        return deny(vehicle, wrapperPlayer, VehicleAction.DRIVE);
    }

    /**
     * Only packets bound through MtsPacketContext are checked, and consuming the binding means
     * each packet is checked once; unbound packets pass. Start signals map to START_ENGINE,
     * shutdown-type signals to STOP_ENGINE, and any other signal to DRIVE.
     */
    public static boolean denyEnginePacket(Object packet, PartEngine engine, PacketPartEngine.Signal signal) {
        Optional<ServerPlayer> sender = MtsPacketContext.consumeSender(packet);
        if (sender.isEmpty()) {
            return false;
        }
        VehicleAction action = switch (signal) {
            case HS_ON, AS_ON, START -> VehicleAction.START_ENGINE;
            case INACTIVE, FUEL_OUT, TOO_SLOW, OUT_OF_HEALTH, INVALID_DIMENSION, DROWN ->
                    VehicleAction.STOP_ENGINE;
            default -> VehicleAction.DRIVE;
        };
        return deny(engine.vehicleOn, sender.get(), action);
    }

    private static boolean deny(Object vehicle, IWrapperPlayer wrapperPlayer, VehicleAction action) {
        return MtsMechanicToolGuard.unwrapServerPlayer(wrapperPlayer)
                .map(player -> deny(vehicle, player, action))
                .orElse(false);
    }

    private static boolean deny(Object vehicle, ServerPlayer player, VehicleAction action) {
        if (vehicle == null || player == null) {
            return false;
        }
        VehicleService service = GenesisVehiclesMod.activeVehicleService();
        if (service == null) {
            return false;
        }
        Optional<VehicleRecord> record = service.getVehicleByMtsEntity(vehicle);
        if (record.isEmpty()) {
            if (!service.denyUnregisteredMtsInteractions()) {
                return false;
            }
            player.m_5661_(Component.m_237113_("Este vehiculo no esta registrado en Genesis Vehicles."), true);
            service.recordActionDenied(player, null, action, "vehicle_not_registered");
            return true;
        }
        // Allowed actions are recorded too, so the log covers both outcomes.
        if (service.permissionService().canPerform(player, record.get(), action)) {
            service.recordActionAllowed(player, record.get(), action);
            return false;
        }
        player.m_5661_(Component.m_237113_("No tienes permiso para realizar esta accion en el vehiculo."), true);
        service.recordActionDenied(player, record.get(), action, "permission_denied");
        return true;
    }
}
