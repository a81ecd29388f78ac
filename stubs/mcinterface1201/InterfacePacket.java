// Stand-in for MTS's 1.20.1 packet interface: WrapperPacket carries an MTS packet over Forge's network.
package mcinterface1201;

import minecrafttransportsimulator.packets.components.APacketBase;

public class InterfacePacket {
    public static class WrapperPacket {
        private final APacketBase packet;

        public WrapperPacket(APacketBase packet) {
            this.packet = packet;
        }
    }
}
