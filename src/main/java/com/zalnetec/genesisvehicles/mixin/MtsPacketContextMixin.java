/*
 * Hooks the start of the wrapper packet's handle method. It ties the incoming message object to
 * the server player who sent it, through MtsPacketContext, before the packet's own handling runs.
 */
package com.zalnetec.genesisvehicles.mixin;

import com.zalnetec.genesisvehicles.mts.MtsPacketContext;

import java.util.function.Supplier;

import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "mcinterface1201.InterfacePacket$WrapperPacket", remap = false)
public abstract class MtsPacketContextMixin {
    @Inject(method = "handle", at = @At("HEAD"), remap = false)
    private static void genesisvehicles$captureSender(@Coerce Object message, Supplier<NetworkEvent.Context> contextSupplier, CallbackInfo callback) {
        NetworkEvent.Context context = contextSupplier.get();
        // Only messages that have a sending player are bound. A null sender leaves the message
        // unbound.
        if (context.getSender() != null) {
            MtsPacketContext.bindWrapperPacket(message, context.getSender());
        }
    }
}
