// Stand-in for MTS's wrapper of a 1.20.1 level: spawns vehicles into it inside BuilderEntityExisting entities.
package mcinterface1201;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;

import net.minecraft.world.level.Level;

public class WrapperWorld extends AWrapperWorld {
    private static final Map<Level, WrapperWorld> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Level world;
    private final Map<UUID, BuilderEntityExisting> builders = new ConcurrentHashMap<>();

    private WrapperWorld(Level world) {
        this.world = world;
    }

    public static WrapperWorld getWrapperFor(Level world) {
        return WORLDS.computeIfAbsent(world, WrapperWorld::new);
    }

    @Override
    public boolean isClient() {
        return world.f_46443_;
    }

    @Override
    public String getName() {
        return world.m_46472_().m_135782_().toString();
    }

    @Override
    public void spawnEntity(EntityVehicleF_Physics entity) {
        BuilderEntityExisting builder = new BuilderEntityExisting(world, entity);
        builder.setPos(entity.position.x, entity.position.y, entity.position.z);
        builders.put(entity.uniqueUUID, builder);
        world.addFreshEntity(builder);
    }

    @Override
    public void removeEntity(EntityVehicleF_Physics entity) {
        BuilderEntityExisting builder = builders.remove(entity.uniqueUUID);
        if (builder != null) {
            builder.discard();
        }
    }
}
