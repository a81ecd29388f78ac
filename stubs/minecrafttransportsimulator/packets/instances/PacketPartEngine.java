// Stand-in for MTS's engine packet: a signal sent for an engine.
package minecrafttransportsimulator.packets.instances;

import minecrafttransportsimulator.packets.components.APacketBase;

public class PacketPartEngine extends APacketBase {
    private final Signal packetType;

    /**
     * Carries only the signal; MTS's packet also names the engine it is for.
     */
    public PacketPartEngine(Signal packetType) {
        this.packetType = packetType;
    }

    public enum Signal {
        HS_ON,
        AS_ON,
        START,
        INACTIVE,
        FUEL_OUT,
        TOO_SLOW,
        OUT_OF_HEALTH,
        INVALID_DIMENSION,
        DROWN
    }
}
