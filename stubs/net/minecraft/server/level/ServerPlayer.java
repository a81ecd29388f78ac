// Stand-in for Minecraft 1.20.1's ServerPlayer: a player on a server, with an operator level and the messages shown to it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // The message is stored in a list and never sent to a client, and the actionBar flag is
        // ignored.
        messages.add(message);
    }

    public List<Component> messages() {
        return messages;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }
}
