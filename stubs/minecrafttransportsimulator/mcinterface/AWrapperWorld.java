// Stand-in for MTS's wrapper of a Minecraft level.
package minecrafttransportsimulator.mcinterface;

import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;

public abstract class AWrapperWorld {
    public abstract boolean isClient();

    public abstract String getName();

    /** Puts the vehicle into the level inside a Minecraft entity. */
    public abstract void spawnEntity(EntityVehicleF_Physics entity);

    /** Takes the vehicle's Minecraft entity out of the level. */
    public abstract void removeEntity(EntityVehicleF_Physics entity);
}
