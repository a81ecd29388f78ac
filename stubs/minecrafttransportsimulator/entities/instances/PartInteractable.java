// Stand-in for MTS's PartInteractable: a part with an inventory.
package minecrafttransportsimulator.entities.instances;

import minecrafttransportsimulator.jsondefs.JSONPartDefinition;

public class PartInteractable extends APart {
    public PartInteractable(EntityVehicleF_Physics vehicleOn, JSONPartDefinition placementDefinition) {
        super(vehicleOn, placementDefinition);
    }
}
