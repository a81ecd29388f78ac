// Stand-in for MTS's 1.20.1 entity that carries an MTS entity in a level.
package mcinterface1201;

import java.util.UUID;

import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class BuilderEntityExisting extends Entity {
    private final EntityVehicleF_Physics entity;

    public BuilderEntityExisting(Level level, EntityVehicleF_Physics entity) {
        super(level, UUID.randomUUID(), 2.5F, 1.8F);
        this.entity = entity;
    }
}
