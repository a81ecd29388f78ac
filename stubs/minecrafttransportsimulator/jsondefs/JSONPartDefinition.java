// Stand-in for MTS's part placement definition: whether a seat there controls the vehicle.
package minecrafttransportsimulator.jsondefs;

public class JSONPartDefinition {
    public boolean isController;
}
