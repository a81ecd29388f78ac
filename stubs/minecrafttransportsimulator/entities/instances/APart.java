// Stand-in for MTS's part: placed on a vehicle, in a world, possibly carrying a rider.
package minecrafttransportsimulator.entities.instances;

import minecrafttransportsimulator.jsondefs.JSONPartDefinition;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;
import minecrafttransportsimulator.mcinterface.IWrapperEntity;

public abstract class APart {
    public final EntityVehicleF_Physics vehicleOn;
    public final AWrapperWorld world;
    public final JSONPartDefinition placementDefinition;
    public IWrapperEntity rider;

    protected APart(EntityVehicleF_Physics vehicleOn, JSONPartDefinition placementDefinition) {
        this.vehicleOn = vehicleOn;
        this.world = vehicleOn.world;
        this.placementDefinition = placementDefinition;
        vehicleOn.allParts.add(this);
    }
}
