/*
 * Gates opening a vehicle part's inventory. On the server, with inventory guarding enabled, a
 * denial from MtsVehicleActionGuard cancels interact with a false result before the part's own
 * logic runs.
 */
package com.zalnetec.genesisvehicles.mixin;

import com.zalnetec.genesisvehicles.GenesisVehiclesMod;
import com.zalnetec.genesisvehicles.mts.MtsVehicleActionGuard;
import com.zalnetec.genesisvehicles.service.VehicleService;

import minecrafttransportsimulator.entities.instances.PartInteractable;
import minecrafttransportsimulator.mcinterface.IWrapperPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PartInteractable.class, remap = false)
public abstract class PartInteractableMixin {
    @Inject(method = "interact", at = @At("HEAD"), cancellable = true, remap = false)
    private void genesisvehicles$guardInventory(IWrapperPlayer player, CallbackInfoReturnable<Boolean> callback) {
        // Mixin code runs as the target class, so this double cast gives typed access to the
        // part's world and lets the part be passed to the guard.
        PartInteractable part = (PartInteractable) (Object) this;
        VehicleService service = GenesisVehiclesMod.activeVehicleService();
        if (!part.world.isClient() && service != null && service.config().mixins.inventoryGuard && MtsVehicleActionGuard.denyInventory(part, player)) {
            callback.setReturnValue(false);
        }
    }
}
