// Stand-in for Minecraft 1.20.1's LevelEntityGetter: the entities of a level.
package net.minecraft.world.level.entity;

public interface LevelEntityGetter<T> {
    Iterable<T> m_142273_();
}
