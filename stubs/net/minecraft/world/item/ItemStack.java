// Stand-in for Minecraft 1.20.1's ItemStack: an item, a count and a tag (the hover name lives in the tag's display entry).
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private final int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean m_41619_() {
        return item == null || count <= 0;
    }

    public Item m_41720_() {
        return item;
    }

    public boolean m_41782_() {
        return tag != null;
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41784_().getCompound("display");
        display.m_128359_("Name", name.getString());
        tag.put("display", display);
        return this;
    }

    public Component getHoverName() {
        // With no display name this gives empty text, where Minecraft falls back to the item's own
        // name.
        String name = tag == null ? "" : tag.getCompound("display").m_128461_("Name");
        return Component.m_237113_(name);
    }
}
