/*
 * Stops engine packets on the server when the engine guard setting is on and MtsVehicleActionGuard
 * refuses the action. In that case handle returns false before any of its own code runs.
 */
package com.zalnetec.genesisvehicles.mixin;

import com.zalnetec.genesisvehicles.GenesisVehiclesMod;
import com.zalnetec.genesisvehicles.mts.MtsVehicleActionGuard;

import minecrafttransportsimulator.entities.instances.PartEngine;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;
import minecrafttransportsimulator.packets.instances.PacketPartEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PacketPartEngine.class, remap = false)
public abstract class PacketPartEngineMixin {
    /**
     * The target packet's signal field, passed to the guard so that the decision can depend on
     * which engine action was sent.
     */
    @Shadow @Final
    private PacketPartEngine.Signal packetType;

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false)
    private void genesisvehicles$guardEngine(AWrapperWorld world, PartEngine engine, CallbackInfoReturnable<Boolean> callback) {
        // The checks short-circuit from left to right. The guard is only consulted in a server
        // world, with an active service and the engineGuard flag set.
        if (!world.isClient() && GenesisVehiclesMod.activeVehicleService() != null && GenesisVehiclesMod.activeVehicleService().config().mixins.engineGuard && MtsVehicleActionGuard.denyEnginePacket(this, engine, packetType)) {
            callback.setReturnValue(false);
        }
    }
}
