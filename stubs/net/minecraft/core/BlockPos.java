// Stand-in for Minecraft 1.20.1's BlockPos: integer block coordinates.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
