/*
 * Subscribes on the mod event bus only on the physical client. When client setup fires, it writes
 * one info line to the mod logger and sets up nothing else.
 */
package com.zalnetec.genesisvehicles.client;

import com.zalnetec.genesisvehicles.GenesisVehiclesMod;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "genesisvehicles", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GenesisVehiclesClient {

    private GenesisVehiclesClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        GenesisVehiclesMod.LOGGER.info("Genesis Vehicles physical-client features initialized.");
    }
}
