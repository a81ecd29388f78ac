// Stand-in for MTS's generic item (tools, keys, booklets), described by its definition.
package minecrafttransportsimulator.items.instances;

import minecrafttransportsimulator.items.components.AItemBase;
import minecrafttransportsimulator.jsondefs.JSONItem;

public class ItemItem extends AItemBase {
    public final JSONItem definition = new JSONItem();

    public ItemItem(JSONItem.ItemComponentType type) {
        definition.item.type = type;
    }
}
