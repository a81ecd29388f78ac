// Stand-in for Minecraft 1.20.1's ChatFormatting: the text colours.
package net.minecraft;

/**
 * Only WHITE here; Minecraft's enum has every colour and format.
 */
public enum ChatFormatting {
    WHITE
}
