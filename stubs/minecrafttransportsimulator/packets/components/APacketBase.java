// Stand-in for MTS's base of its network packets.
package minecrafttransportsimulator.packets.components;

public abstract class APacketBase {
}
