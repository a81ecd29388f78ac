// Stand-in for MTS's wrapper of an NBT tag: the values an entity saves.
package minecrafttransportsimulator.mcinterface;

import java.util.UUID;

public interface IWrapperNBT {
    boolean hasKey(String name);

    String getString(String name);

    void setString(String name, String value);

    double getDouble(String name);

    void setDouble(String name, double value);

    boolean getBoolean(String name);

    void setBoolean(String name, boolean value);

    UUID getUUID(String name);

    void setUUID(String name, UUID value);

    /** Drops every UUID entry, so that what is loaded from this data gets new ids. */
    void deleteAllUUIDTags();
}
