/*
 * On the server, stops a vehicle control notification packet before it is handled when the control
 * guard setting is on and MtsVehicleActionGuard denies this player control of the vehicle. The
 * packet's handle then returns false.
 */
package com.zalnetec.genesisvehicles.mixin;

import com.zalnetec.genesisvehicles.GenesisVehiclesMod;
import com.zalnetec.genesisvehicles.mts.MtsVehicleActionGuard;

import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;
import minecrafttransportsimulator.mcinterface.IWrapperPlayer;
import minecrafttransportsimulator.packets.instances.PacketVehicleControlNotification;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PacketVehicleControlNotification.class, remap = false)
public abstract class PacketVehicleControlNotificationMixin {
    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false)
    private void genesisvehicles$guardControl(AWrapperWorld world, EntityVehicleF_Physics vehicle, IWrapperPlayer player, CallbackInfoReturnable<Boolean> callback) {
        // A null active service counts as disabled. The guard is only called after the world check
        // and the config flag both pass, so client worlds never reach it.
        if (!world.isClient() && GenesisVehiclesMod.activeVehicleService() != null && GenesisVehiclesMod.activeVehicleService().config().mixins.controlGuard && MtsVehicleActionGuard.denyControl(vehicle, player)) {
            callback.setReturnValue(false);
        }
    }
}
