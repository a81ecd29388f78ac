// Stand-in for MTS's packet that tells a vehicle a player took or left its controls.
package minecrafttransportsimulator.packets.instances;

import minecrafttransportsimulator.packets.components.APacketBase;

public class PacketVehicleControlNotification extends APacketBase {
}
