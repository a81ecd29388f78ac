/*
 * Filters name tags on the client. A tag whose content yields "genesisvehicles_plate" through
 * m_7383_ and m_131189_ gets result DENY in two cases: when plate visuals or the name-tag renderer
 * are off in config, or when the entity is beyond the render distance. Every other tag, and any
 * tag seen while f_91074_ is null, is left untouched.
 */
package com.zalnetec.genesisvehicles.client;

import com.zalnetec.genesisvehicles.GenesisVehiclesMod;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "genesisvehicles", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlateClientEvents {

    private PlateClientEvents() {
    }

    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (!"genesisvehicles_plate".equals(event.getContent().m_7383_().m_131189_())) {
            return;
        }

        if (!GenesisVehiclesMod.config().plates.visualEnabled
                || !GenesisVehiclesMod.config().plates.nameTagRenderer) {
            event.setResult(Event.Result.DENY);
            return;
        }

        if (Minecraft.m_91087_().f_91074_ == null) {
            return;
        }

        // The distance has a floor of 4 and is squared before the comparison, so a configured 2
        // becomes 4 and denies above 16.
        double renderDistance = Math.max(4.0D, GenesisVehiclesMod.config().plates.renderDistance);
        if (Minecraft.m_91087_().f_91074_.m_20280_(event.getEntity()) > renderDistance * renderDistance) {
            event.setResult(Event.Result.DENY);
        }
    }
}
