// Stand-in for MTS's ComputedVariable: a named vehicle value; it is active while not zero.
package minecrafttransportsimulator.baseclasses;

public class ComputedVariable {
    public double currentValue;
    public boolean isActive;

    /**
     * sendPacket is ignored here; MTS's ComputedVariable uses it to send the new value over the
     * network.
     */
    public void setTo(double value, boolean sendPacket) {
        currentValue = value;
        isActive = value != 0.0D;
    }

    public void toggle(boolean sendPacket) {
        setTo(isActive ? 0.0D : 1.0D, sendPacket);
    }
}
