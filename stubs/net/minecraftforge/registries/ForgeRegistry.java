// Stand-in for a Forge registry: values under their names, and each value's name.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> {
    private final Map<ResourceLocation, V> values = new ConcurrentHashMap<>();
    private final Map<V, ResourceLocation> keys = new ConcurrentHashMap<>();

    public void register(ResourceLocation key, V value) {
        V previous = values.put(key, value);
        if (previous != null) {
            keys.remove(previous);
        }
        keys.put(value, key);
    }

    /** Takes the value under that name out of the registry, as a modifiable Forge registry does; answers it or null. */
    public V remove(ResourceLocation key) {
        V removed = values.remove(key);
        if (removed != null) {
            keys.remove(removed);
        }
        return removed;
    }

    public V getValue(ResourceLocation key) {
        return values.get(key);
    }

    public ResourceLocation getKey(V value) {
        return keys.get(value);
    }
}
