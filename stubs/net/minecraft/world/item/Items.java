// Stand-in for Minecraft 1.20.1's Items: the vanilla item the mod falls back on for keys.
package net.minecraft.world.item;

public final class Items {
    public static final Item f_42109_ = new Item();

    private Items() {
    }
}
