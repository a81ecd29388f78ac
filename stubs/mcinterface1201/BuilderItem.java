// Stand-in for MTS's 1.20.1 Forge item that wraps an MTS item (registered as mts:<pack>.<name>).
package mcinterface1201;

import minecrafttransportsimulator.items.components.AItemBase;

import net.minecraft.world.item.Item;

public class BuilderItem extends Item {
    private final AItemBase item;

    public BuilderItem(AItemBase item) {
        this.item = item;
    }

    public AItemBase getWrappedItem() {
        return item;
    }
}
