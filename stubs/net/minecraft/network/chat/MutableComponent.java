// Stand-in for Minecraft 1.20.1's MutableComponent: literal text whose style can be changed.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        this.style = change.apply(style);
        return this;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public String getString() {
        return text;
    }

    /**
     * Gives the bare text, while Minecraft's toString prints it as literal{...}.
     */
    @Override
    public String toString() {
        return text;
    }
}
