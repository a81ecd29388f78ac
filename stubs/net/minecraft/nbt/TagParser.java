// Stand-in for Minecraft 1.20.1's TagParser: reads SNBT text (as CompoundTag writes it) back into a tag.
package net.minecraft.nbt;

public final class TagParser {
    private final String text;
    private int index;

    private TagParser(String text) {
        this.text = text;
    }

    /**
     * Throws IllegalArgumentException, where Minecraft throws CommandSyntaxException, and trims
     * whitespace only at the ends instead of skipping it between tokens.
     */
    public static CompoundTag m_129359_(String text) {
        TagParser parser = new TagParser(text.trim());
        CompoundTag tag = parser.readCompound();
        if (parser.index != parser.text.length()) throw parser.error("trailing text");
        return tag;
    }

    private CompoundTag readCompound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek() == '}') {
            index++;
            return tag;
        }
        while (true) {
            String key = peek() == '"' ? readQuoted() : readBare();
            expect(':');
            tag.values.put(key, readValue());
            char next = next();
            if (next == '}') return tag;
            if (next != ',') throw error("expected , or }");
        }
    }

    private Object readValue() {
        char first = peek();
        if (first == '{') return readCompound();
        if (first == '"') return readQuoted();
        String raw = readBare();
        try {
            char suffix = raw.isEmpty() ? ' ' : raw.charAt(raw.length() - 1);
            String digits = raw.substring(0, Math.max(0, raw.length() - 1));
            return switch (suffix) {
                case 'L' -> Long.parseLong(digits);
                case 'd' -> Double.parseDouble(digits);
                case 'b' -> Byte.parseByte(digits);
                // An unsuffixed value must be an int here; Minecraft also reads unsuffixed
                // decimals as doubles, true and false as bytes, and lists and arrays.
                default -> Integer.parseInt(raw);
            };
        } catch (NumberFormatException exception) {
            throw error("invalid value " + raw);
        }
    }

    private String readQuoted() {
        expect('"');
        StringBuilder value = new StringBuilder();
        while (true) {
            char character = next();
            if (character == '"') return value.toString();
            value.append(character == '\\' ? next() : character);
        }
    }

    private String readBare() {
        int start = index;
        while (index < text.length() && "{}:,\"".indexOf(text.charAt(index)) < 0) index++;
        if (start == index) throw error("expected a name or value");
        return text.substring(start, index);
    }

    private void expect(char expected) {
        if (next() != expected) throw error("expected " + expected);
    }

    private char peek() {
        if (index >= text.length()) throw error("unexpected end");
        return text.charAt(index);
    }

    private char next() {
        char character = peek();
        index++;
        return character;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("Invalid SNBT at " + index + ": " + message);
    }
}
