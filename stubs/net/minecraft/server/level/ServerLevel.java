// Stand-in for Minecraft 1.20.1's ServerLevel: a level of a server, listed by that server.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.LevelEntityGetter;

public class ServerLevel extends Level {
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        // Self-registers, unlike Minecraft's constructor.
        server.addLevel(this);
    }

    public LevelEntityGetter<Entity> m_142646_() {
        return () -> entities;
    }
}
