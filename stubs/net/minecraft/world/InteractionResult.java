// Stand-in for Minecraft 1.20.1's InteractionResult.
package net.minecraft.world;

/**
 * Lacks SUCCESS and CONSUME, which Minecraft has.
 */
public enum InteractionResult {
    PASS,
    FAIL
}
