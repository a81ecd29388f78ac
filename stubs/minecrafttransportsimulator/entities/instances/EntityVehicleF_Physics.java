// Stand-in for MTS's vehicle entity: identity, position, orientation, fuel, damage, lock, key and parts, saved to and loaded from NBT.
package minecrafttransportsimulator.entities.instances;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import minecrafttransportsimulator.baseclasses.ComputedVariable;
import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.baseclasses.RotationMatrix;
import minecrafttransportsimulator.items.instances.ItemVehicle;
import minecrafttransportsimulator.jsondefs.JSONSubDefinition;
import minecrafttransportsimulator.jsondefs.JSONVehicle;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;
import minecrafttransportsimulator.mcinterface.IWrapperNBT;
import minecrafttransportsimulator.mcinterface.IWrapperPlayer;

public class EntityVehicleF_Physics {
    public final AWrapperWorld world;
    public final UUID uniqueUUID;
    public final JSONVehicle definition;
    public final JSONSubDefinition subDefinition;
    public final Point3D position = new Point3D();
    public final Point3D prevPosition = new Point3D();
    public final Point3D motion = new Point3D();
    public final Point3D prevMotion = new Point3D();
    public final RotationMatrix orientation = new RotationMatrix();
    public final RotationMatrix prevOrientation = new RotationMatrix();
    public final EntityFluidTank fuelTank;
    public final ComputedVariable damageVar = new ComputedVariable();
    public final ComputedVariable lockedVar = new ComputedVariable();
    public final Set<APart> allParts = new CopyOnWriteArraySet<>();
    public UUID keyUUID;
    public boolean isValid = true;

    public EntityVehicleF_Physics(AWrapperWorld world, IWrapperPlayer placingPlayer, ItemVehicle item, IWrapperNBT data) {
        this.world = world;
        this.definition = item.definition;
        this.subDefinition = item.subDefinition;
        this.fuelTank = new EntityFluidTank(definition.motorized.fuelCapacity);
        this.uniqueUUID = data != null && data.hasKey("uniqueUUID") ? data.getUUID("uniqueUUID") : UUID.randomUUID();
        if (data != null) {
            keyUUID = data.getUUID("keyUUID");
            position.set(data.getDouble("positionX"), data.getDouble("positionY"), data.getDouble("positionZ"));
            orientation.setToAngles(new Point3D(data.getDouble("pitch"), data.getDouble("yaw"), data.getDouble("roll")));
            fuelTank.manuallySet(data.getString("fluidName"), data.getString("fluidMod"), data.getDouble("fluidLevel"));
            damageVar.setTo(data.getDouble("damage"), false);
            lockedVar.setTo(data.getBoolean("locked") ? 1.0D : 0.0D, false);
        }
    }

    /** Adds the parts saved in the data; the stand-in's vehicles save no parts. */
    public void addPartsPostAddition(IWrapperPlayer placingPlayer, IWrapperNBT data) {
    }

    /**
     * This stub saves only identity, key, position, orientation, fuel, damage and lock, and never
     * any parts, unlike MTS, whose vehicles also save their parts.
     */
    public IWrapperNBT save(IWrapperNBT data) {
        data.setUUID("uniqueUUID", uniqueUUID);
        if (keyUUID != null) data.setUUID("keyUUID", keyUUID);
        data.setDouble("positionX", position.x);
        data.setDouble("positionY", position.y);
        data.setDouble("positionZ", position.z);
        Point3D angles = orientation.convertToAngles();
        data.setDouble("pitch", angles.x);
        data.setDouble("yaw", angles.y);
        data.setDouble("roll", angles.z);
        data.setString("fluidName", fuelTank.getFluid());
        data.setString("fluidMod", fuelTank.getFluidMod());
        data.setDouble("fluidLevel", fuelTank.getFluidLevel());
        data.setDouble("damage", damageVar.currentValue);
        data.setBoolean("locked", lockedVar.isActive);
        return data;
    }

    /** Lets go of towed or towing vehicles; the stand-in tows nothing. */
    public void disconnectAllConnections() {
    }

    public void remove() {
        if (isValid) {
            isValid = false;
            world.removeEntity(this);
        }
    }

    public void toggleLock() {
        lockedVar.toggle(true);
    }
}
