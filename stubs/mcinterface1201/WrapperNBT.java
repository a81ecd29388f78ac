// Stand-in for MTS's 1.20.1 NBT wrapper: IWrapperNBT over a CompoundTag (UUIDs kept as their text).
package mcinterface1201;

import java.util.ArrayList;
import java.util.UUID;

import minecrafttransportsimulator.mcinterface.IWrapperNBT;

import net.minecraft.nbt.CompoundTag;

public class WrapperNBT implements IWrapperNBT {
    private final CompoundTag tag;

    public WrapperNBT() {
        this(new CompoundTag());
    }

    public WrapperNBT(CompoundTag tag) {
        this.tag = tag;
    }

    @Override
    public boolean hasKey(String name) {
        return tag.m_128441_(name);
    }

    @Override
    public String getString(String name) {
        return tag.m_128461_(name);
    }

    @Override
    public void setString(String name, String value) {
        tag.m_128359_(name, value);
    }

    @Override
    public double getDouble(String name) {
        return tag.getDouble(name);
    }

    @Override
    public void setDouble(String name, double value) {
        tag.putDouble(name, value);
    }

    @Override
    public boolean getBoolean(String name) {
        return tag.getBoolean(name);
    }

    @Override
    public void setBoolean(String name, boolean value) {
        tag.putBoolean(name, value);
    }

    @Override
    public UUID getUUID(String name) {
        return tag.m_128441_(name) ? UUID.fromString(tag.m_128461_(name)) : null;
    }

    @Override
    public void setUUID(String name, UUID value) {
        tag.m_128359_(name, value.toString());
    }

    @Override
    public void deleteAllUUIDTags() {
        for (String key : new ArrayList<>(tag.getAllKeys())) {
            if (isUuid(tag.get(key))) {
                tag.remove(key);
            }
        }
    }

    private static boolean isUuid(Object value) {
        try {
            return value instanceof String text && UUID.fromString(text).toString().equals(text);
        } catch (IllegalArgumentException notUuid) {
            return false;
        }
    }
}
