// Stand-in for MTS's wrapper of a Minecraft entity.
package minecrafttransportsimulator.mcinterface;

public interface IWrapperEntity {
}
