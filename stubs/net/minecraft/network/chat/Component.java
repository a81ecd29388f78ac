// Stand-in for Minecraft 1.20.1's Component: a piece of chat text with a style.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    Style m_7383_();

    String getString();
}
