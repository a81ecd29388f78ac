// Stand-in for Minecraft 1.20.1's Item: a kind of item, registered in ForgeRegistries.ITEMS under its name.
package net.minecraft.world.item;

public class Item {
}
