// Stand-in for MTS's wrapper of a Minecraft player.
package minecrafttransportsimulator.mcinterface;

public interface IWrapperPlayer extends IWrapperEntity {
}
