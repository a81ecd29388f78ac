// Stand-in for MTS's 1.20.1 wrapper of a player.
package mcinterface1201;

import minecrafttransportsimulator.mcinterface.IWrapperPlayer;

import net.minecraft.world.entity.player.Player;

public class WrapperPlayer implements IWrapperPlayer {
    private final Player player;

    public WrapperPlayer(Player player) {
        this.player = player;
    }
}
