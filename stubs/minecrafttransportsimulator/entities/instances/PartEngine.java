// Stand-in for MTS's PartEngine: an engine.
package minecrafttransportsimulator.entities.instances;

import minecrafttransportsimulator.jsondefs.JSONPartDefinition;

public class PartEngine extends APart {
    public PartEngine(EntityVehicleF_Physics vehicleOn, JSONPartDefinition placementDefinition) {
        super(vehicleOn, placementDefinition);
    }
}
