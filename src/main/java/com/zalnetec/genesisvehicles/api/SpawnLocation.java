/*
 * Target position for a spawn: dimension key, coordinates, yaw and pitch. The of factory reads the
 * dimension key from a ServerLevel, so callers can pass a level directly.
 */
package com.zalnetec.genesisvehicles.api;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public record SpawnLocation(
        ResourceKey<Level> dimension,
        double x,
        double y,
        double z,
        float yaw,
        float pitch
) {
    public static SpawnLocation of(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        return new SpawnLocation(level.m_46472_(), x, y, z, yaw, pitch);
    }
}
