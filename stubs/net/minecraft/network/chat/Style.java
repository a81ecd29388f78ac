// Stand-in for Minecraft 1.20.1's Style: colour and insertion text of a component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Holds only colour and insertion, not Minecraft's bold, italic, click, hover or font.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final ChatFormatting color;
    private final String insertion;

    private Style(ChatFormatting color, String insertion) {
        this.color = color;
        this.insertion = insertion;
    }

    public Style m_131140_(ChatFormatting color) {
        return new Style(color, insertion);
    }

    public Style m_131138_(String insertion) {
        return new Style(color, insertion);
    }

    public String m_131189_() {
        return insertion;
    }
}
