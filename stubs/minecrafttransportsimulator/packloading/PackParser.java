// Stand-in for MTS's PackParser: the vehicle items that the host's packs added, by pack, system and sub name.
package minecrafttransportsimulator.packloading;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import minecrafttransportsimulator.items.instances.ItemVehicle;

public final class PackParser {
    private static final Map<String, ItemVehicle> ITEMS = new ConcurrentHashMap<>();

    private PackParser() {
    }

    public static void addItem(ItemVehicle item) {
        ITEMS.put(item.definition.packID + ":" + item.definition.systemName + item.subDefinition.subName, item);
    }

    public static ItemVehicle getItem(String packID, String systemName, String subName) {
        return ITEMS.get(packID + ":" + systemName + subName);
    }
}
