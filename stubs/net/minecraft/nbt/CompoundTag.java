// Stand-in for Minecraft 1.20.1's CompoundTag: named values (text, numbers, flags, nested tags) written as SNBT text.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag {
    final Map<String, Object> values = new LinkedHashMap<>();

    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    public void m_128356_(String key, long value) {
        values.put(key, value);
    }

    public String m_128461_(String key) {
        return values.get(key) instanceof String text ? text : "";
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public double getDouble(String key) {
        return values.get(key) instanceof Number number ? number.doubleValue() : 0.0D;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public boolean getBoolean(String key) {
        return values.get(key) instanceof Number number && number.byteValue() != 0;
    }

    public void put(String key, CompoundTag value) {
        values.put(key, value);
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /**
     * Gives the raw Java value (String, Long, Double, Byte, Integer or CompoundTag), where
     * Minecraft returns a Tag object.
     */
    public Object get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && values.equals(tag.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (text.length() > 1) text.append(',');
            String key = entry.getKey();
            text.append(key.matches("[A-Za-z0-9._+-]+") ? key : quote(key)).append(':');
            Object value = entry.getValue();
            if (value instanceof String string) text.append(quote(string));
            else if (value instanceof Long number) text.append(number).append('L');
            else if (value instanceof Double number) text.append(number).append('d');
            else if (value instanceof Byte number) text.append(number).append('b');
            else text.append(value);
        }
        return text.append('}').toString();
    }

    /**
     * Always uses double quotes and escapes them, whereas Minecraft switches to single quotes when
     * the text holds a double quote.
     */
    private static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
