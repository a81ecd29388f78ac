// Stand-in for MTS's RotationMatrix: an orientation, kept here as its pitch (x), yaw (y) and roll (z) angles.
package minecrafttransportsimulator.baseclasses;

public class RotationMatrix {
    private final Point3D angles = new Point3D();

    public RotationMatrix setToAngles(Point3D newAngles) {
        angles.set(newAngles);
        return this;
    }

    public Point3D convertToAngles() {
        return new Point3D().set(angles);
    }

    public RotationMatrix set(RotationMatrix other) {
        return setToAngles(other.angles);
    }
}
