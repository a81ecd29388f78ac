// Stand-in for MTS's vehicle item: the definition a pack gives for one vehicle variant.
package minecrafttransportsimulator.items.instances;

import minecrafttransportsimulator.items.components.AItemBase;
import minecrafttransportsimulator.jsondefs.JSONSubDefinition;
import minecrafttransportsimulator.jsondefs.JSONVehicle;

public class ItemVehicle extends AItemBase {
    public final JSONVehicle definition = new JSONVehicle();
    public final JSONSubDefinition subDefinition = new JSONSubDefinition();

    public ItemVehicle(String packID, String systemName, String subName) {
        definition.packID = packID;
        definition.systemName = systemName;
        subDefinition.subName = subName;
    }
}
