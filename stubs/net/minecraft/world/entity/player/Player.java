// Stand-in for Minecraft 1.20.1's Player: a profile, an inventory and two hands.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();

    public Player(Level level, GameProfile profile) {
        super(level, profile.getId(), 0.6F, 1.8F);
        this.profile = profile;
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }

    /**
     * Reads the selected slot with no hotbar check, where Minecraft returns an empty stack unless
     * that slot is 0 to 8.
     */
    public ItemStack m_21205_() {
        return inventory.f_35974_.get(inventory.f_35977_);
    }

    public ItemStack m_21206_() {
        return inventory.f_35976_.get(0);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.f_35974_.set(inventory.f_35977_, stack);
        } else {
            inventory.f_35976_.set(0, stack);
        }
    }
}
