/*
 * Gates a player's use of a vehicle seat. Only on the server and only when seat guarding is
 * configured, a denial from MtsVehicleActionGuard makes interact return false without running the
 * seat's own logic.
 */
package com.zalnetec.genesisvehicles.mixin;

import com.zalnetec.genesisvehicles.GenesisVehiclesMod;
import com.zalnetec.genesisvehicles.mts.MtsVehicleActionGuard;
import com.zalnetec.genesisvehicles.service.VehicleService;

import minecrafttransportsimulator.entities.instances.PartSeat;
import minecrafttransportsimulator.mcinterface.IWrapperPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PartSeat.class, remap = false)
public abstract class PartSeatMixin {
    @Inject(method = "interact", at = @At("HEAD"), cancellable = true, remap = false)
    private void genesisvehicles$guardSeat(IWrapperPlayer player, CallbackInfoReturnable<Boolean> callback) {
        PartSeat seat = (PartSeat) (Object) this;
        // Read once into a local, so that the null check and the config read use the same service
        // instance.
        VehicleService service = GenesisVehiclesMod.activeVehicleService();
        if (!seat.world.isClient() && service != null && service.config().mixins.seatGuard && MtsVehicleActionGuard.denySeat(seat, player)) {
            callback.setReturnValue(false);
        }
    }
}
