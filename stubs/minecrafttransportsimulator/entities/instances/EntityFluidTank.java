// Stand-in for MTS's EntityFluidTank: one fluid (name and mod) up to a maximum level.
package minecrafttransportsimulator.entities.instances;

public class EntityFluidTank {
    private final double maxLevel;
    private String fluid = "";
    private String fluidMod = "";
    private double fluidLevel;

    public EntityFluidTank(double maxLevel) {
        this.maxLevel = maxLevel;
    }

    public double getFluidLevel() {
        return fluidLevel;
    }

    public double getMaxLevel() {
        return maxLevel;
    }

    public String getFluid() {
        return fluid;
    }

    public String getFluidMod() {
        return fluidMod;
    }

    public void clear() {
        fluid = "";
        fluidMod = "";
        fluidLevel = 0.0D;
    }

    public void manuallySet(String fluid, String fluidMod, double level) {
        this.fluid = fluid;
        this.fluidMod = fluidMod;
        this.fluidLevel = Math.min(level, maxLevel);
    }
}
