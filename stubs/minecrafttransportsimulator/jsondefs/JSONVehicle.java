// Stand-in for MTS's vehicle definition: the pack and system name, and whether it flies.
package minecrafttransportsimulator.jsondefs;

public class JSONVehicle {
    public String packID;
    public String systemName;
    public VehicleMotorized motorized = new VehicleMotorized();

    public static class VehicleMotorized {
        public boolean isAircraft;
        public int fuelCapacity = 10000;
    }
}
