// Stand-in for MTS's PartSeat: a seat, which can carry a rider.
package minecrafttransportsimulator.entities.instances;

import minecrafttransportsimulator.jsondefs.JSONPartDefinition;

public class PartSeat extends APart {
    public PartSeat(EntityVehicleF_Physics vehicleOn, JSONPartDefinition placementDefinition) {
        super(vehicleOn, placementDefinition);
    }
}
