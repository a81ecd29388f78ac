/*
 * Bridges stored vehicle records and live MTS vehicles. It resolves a vehicle from a vehicle, a
 * mounted part or a builder entity, reads its identity and runtime state, spawns vehicles from
 * records, and stores vehicles back into records before removing them. Full vehicle state
 * round-trips as an NBT compound in text form through WrapperNBT. That class's constructors and
 * tag field are reached by reflection and cached on first use.
 */
package com.zalnetec.genesisvehicles.mts;

import com.zalnetec.genesisvehicles.api.SpawnLocation;
import com.zalnetec.genesisvehicles.api.VehicleRecord;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import mcinterface1201.WrapperWorld;

import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.instances.APart;
import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.items.instances.ItemVehicle;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;
import minecrafttransportsimulator.mcinterface.IWrapperNBT;
import minecrafttransportsimulator.packloading.PackParser;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

public final class ImmersiveVehiclesAdapter {
    /**
     * Binary class names that are compared and loaded by reflection, so they must match the
     * runtime classes exactly.
     */
    private static final String BUILDER_ENTITY_CLASS = "mcinterface1201.BuilderEntityExisting";
    private static final String WRAPPER_NBT_CLASS = "mcinterface1201.WrapperNBT";
    private final Logger logger;
    /**
     * Reflection handles are cached lazily, and volatile so other threads see a handle once it is
     * stored. Two threads doing the first lookup at once just repeat the same work.
     */
    private volatile Field builderEntityField;
    private volatile Constructor<?> emptyNbtConstructor;
    private volatile Constructor<?> compoundNbtConstructor;
    private volatile Field wrapperTagField;

    public ImmersiveVehiclesAdapter(Logger logger) {
        this.logger = logger;
    }

    public boolean isMtsVehicleEntity(Object candidate) {
        return unwrapVehicle(candidate).isPresent();
    }

    /**
     * Checked in order: the vehicle itself, then a part attached to a vehicle (a part with a null
     * vehicleOn falls through), then a builder entity that wraps a vehicle. Anything else is
     * empty.
     */
    public Optional<EntityVehicleF_Physics> unwrapVehicle(Object candidate) {
        if (candidate instanceof EntityVehicleF_Physics vehicle) {
            return Optional.of(vehicle);
        }
        if (candidate instanceof APart part && part.vehicleOn != null) {
            return Optional.of(part.vehicleOn);
        }
        Object internal = unwrapBuilderInternal(candidate);
        return internal instanceof EntityVehicleF_Physics vehicle ? Optional.of(vehicle) : Optional.empty();
    }

    public Optional<UUID> getEntityUuid(Object candidate) {
        return unwrapVehicle(candidate).map(vehicle -> vehicle.uniqueUUID);
    }

    public Optional<VehicleIdentity> readIdentity(Object candidate) {
        return unwrapVehicle(candidate).map(vehicle -> {
            String pack = vehicle.definition.packID;
            String system = vehicle.definition.systemName;
            // The sub name becomes empty both when there is no sub-definition and when its subName
            // is null.
            String sub = vehicle.subDefinition != null ? vehicle.subDefinition.subName : "";
            String type = inferType(vehicle);
            // Permission strings are built from the parts. For example, pack mypack, system sedan
            // and type civil give roleplayvehicles.model.mypack.sedan and
            // roleplayvehicles.type.civil.
            return new VehicleIdentity(pack, system, sub == null ? "" : sub, type,
                    "roleplayvehicles.model." + pack + "." + system,
                    "roleplayvehicles.type." + type);
        });
    }

    public Optional<VehicleRuntimeSnapshot> readRuntime(Object candidate) {
        return unwrapVehicle(candidate).map(vehicle -> {
            // In the angles point, x holds pitch and y holds yaw, matching how spawn builds the
            // orientation.
            Point3D angles = vehicle.orientation.convertToAngles();
            return new VehicleRuntimeSnapshot(vehicle.uniqueUUID, vehicle.world.getName(),
                    vehicle.position.x, vehicle.position.y, vehicle.position.z,
                    (float) angles.y, (float) angles.x,
                    vehicle.fuelTank.getFluidLevel(), vehicle.damageVar.currentValue, vehicle.lockedVar.isActive);
        });
    }
    /**
     * Builds a vehicle from its pack item and any saved NBT. It places the vehicle with previous
     * position, orientation and motion equal to the current ones and motion at zero, then adds it
     * to the world. Any exception is logged and yields empty, so the caller gets no UUID rather
     * than an exception.
     */
    public Optional<UUID> spawn(ServerLevel level, VehicleRecord record, SpawnLocation location) {
        try {
            ItemVehicle item = PackParser.getItem(record.packId, record.systemName, record.subName == null ? "" : record.subName);
            if (item == null) {
                logger.warn("MTS vehicle item not found for {}:{}{}", record.packId, record.systemName, record.subName);
                return Optional.empty();
            }
            AWrapperWorld wrapperWorld = WrapperWorld.getWrapperFor(level);
            // Blank or unreadable saved data becomes null, which builds a basic vehicle from the
            // item alone.
            IWrapperNBT savedData = nbtFromString(record.mtsData).orElse(null);
            EntityVehicleF_Physics vehicle = new EntityVehicleF_Physics(wrapperWorld, null, item, savedData);
            vehicle.position.set(location.x(), location.y(), location.z());
            vehicle.prevPosition.set(vehicle.position);
            vehicle.orientation.setToAngles(new Point3D(location.pitch(), location.yaw(), 0D));
            vehicle.prevOrientation.set(vehicle.orientation);
            vehicle.motion.set(0D, 0D, 0D);
            vehicle.prevMotion.set(vehicle.motion);
            vehicle.keyUUID = record.keyUuid;
            vehicle.world.spawnEntity(vehicle);
            // Parts are added after spawnEntity, from the same saved data. applyRecordState runs
            // last, so the record's key, damage, lock and fuel override what the NBT restored.
            vehicle.addPartsPostAddition(null, savedData);
            applyRecordState(vehicle, record);
            return Optional.of(vehicle.uniqueUUID);
        } catch (Exception ex) {
            logger.error("Failed to spawn MTS vehicle {}:{}{}", record.packId, record.systemName, record.subName, ex);
            return Optional.empty();
        }
    }

    /**
     * Copies live state into the target first, then disconnects and removes the entity. When the
     * object is not a vehicle, it returns false and leaves the record untouched.
     */
    public boolean store(Object candidate, VehicleRecord target) {
        Optional<EntityVehicleF_Physics> vehicleOptional = unwrapVehicle(candidate);
        if (vehicleOptional.isEmpty()) return false;
        EntityVehicleF_Physics vehicle = vehicleOptional.get();
        applyRuntimeToRecord(vehicle, target);
        vehicle.disconnectAllConnections();
        vehicle.remove();
        return true;
    }

    public boolean hasOccupants(Object candidate) {
        return unwrapVehicle(candidate).map(vehicle -> vehicle.allParts.stream().anyMatch(this::hasRider)).orElse(false);
    }

    /**
     * A null key keeps the vehicle's key, and negative damage becomes zero. Fuel of zero or less
     * empties the tank, and a recorded fluid refills with that fluid. With no recorded fluid, the
     * tank's current fluid is kept, and an empty tank stays as it is. Refills are capped at
     * capacity, e.g. 150 in a 100 tank sets 100.
     */
    public void applyRecordState(EntityVehicleF_Physics vehicle, VehicleRecord record) {
        if (record.keyUuid != null) vehicle.keyUUID = record.keyUuid;
        vehicle.damageVar.setTo(Math.max(0D, record.damage), true);
        setLocked(vehicle, record.locked);
        if (record.fuel <= 0D) {
            vehicle.fuelTank.clear();
        } else if (!record.fuelFluid.isBlank()) {
            vehicle.fuelTank.manuallySet(record.fuelFluid, record.fuelFluidMod, Math.min(record.fuel, vehicle.fuelTank.getMaxLevel()));
        } else if (!vehicle.fuelTank.getFluid().isBlank()) {
            vehicle.fuelTank.manuallySet(vehicle.fuelTank.getFluid(), vehicle.fuelTank.getFluidMod(), Math.min(record.fuel, vehicle.fuelTank.getMaxLevel()));
        }
    }

    /**
     * mtsData is only replaced when a snapshot is captured, so a failed capture keeps the earlier
     * snapshot. normalize runs after every field is set.
     */
    public void applyRuntimeToRecord(EntityVehicleF_Physics vehicle, VehicleRecord target) {
        VehicleIdentity identity = readIdentity(vehicle).orElse(new VehicleIdentity("", "", "", "civil", "", "roleplayvehicles.type.civil"));
        target.packId = identity.packId();
        target.systemName = identity.systemName();
        target.subName = identity.subName();
        target.vehicleType = identity.vehicleType();
        target.modelPermission = identity.modelPermission();
        target.typePermission = identity.typePermission();
        Point3D angles = vehicle.orientation.convertToAngles();
        target.world = vehicle.world.getName();
        target.x = vehicle.position.x;
        target.y = vehicle.position.y;
        target.z = vehicle.position.z;
        target.yaw = (float) angles.y;
        target.pitch = (float) angles.x;
        target.fuel = vehicle.fuelTank.getFluidLevel();
        target.fuelFluid = vehicle.fuelTank.getFluid();
        target.fuelFluidMod = vehicle.fuelTank.getFluidMod();
        target.damage = vehicle.damageVar.currentValue;
        target.locked = vehicle.lockedVar.isActive;
        target.keyUuid = vehicle.keyUUID;
        captureFullState(vehicle).ifPresent(snapshot -> target.mtsData = snapshot);
        target.updatedAt = System.currentTimeMillis();
        target.normalize();
    }

    public Optional<String> captureFullState(Object candidate) {
        // Saves into a fresh empty wrapper and uses that wrapper if save returns null. UUID tags
        // are deleted before the compound is turned into text. Failures log a warning and give
        // empty.
        return unwrapVehicle(candidate).flatMap(vehicle -> {
            try {
                IWrapperNBT nbt = newEmptyNbt();
                IWrapperNBT saved = vehicle.save(nbt);
                IWrapperNBT target = saved == null ? nbt : saved;
                target.deleteAllUUIDTags();
                return nbtToString(target);
            } catch (Exception exception) {
                logger.warn("Could not capture full MTS vehicle snapshot", exception);
                return Optional.empty();
            }
        });
    }

    public boolean setLocked(Object candidate, boolean locked) {
        // Returns whether the object resolved to a vehicle; the lock itself changes through the
        // toggle below.
        return unwrapVehicle(candidate).map(vehicle -> {
            setLocked(vehicle, locked);
            return true;
        }).orElse(false);
    }

    private void setLocked(EntityVehicleF_Physics vehicle, boolean locked) {
        // Toggles only when the state differs, so asking for the current state changes nothing.
        if (vehicle.lockedVar.isActive != locked) vehicle.toggleLock();
    }

    private boolean hasRider(APart part) {
        return part.rider != null;
    }

    private String inferType(EntityVehicleF_Physics vehicle) {
        // Pack, system and sub names are joined with spaces and lowercased. The words list splits
        // on runs of non-alphanumerics, so ems, tow and gov only match whole tokens, e.g.
        // sedan_ems yields ems.
        String text = (vehicle.definition.packID + " " + vehicle.definition.systemName + " " + (vehicle.subDefinition == null ? "" : vehicle.subDefinition.subName)).toLowerCase(Locale.ROOT);
        List<String> words = Arrays.asList(text.split("[^a-z0-9]+"));
        // The order settles overlaps. Aircraft wins over everything, then the first keyword that
        // matches, e.g. a police truck counts as police. The other keywords match as substrings,
        // so bike also matches inside a longer word.
        if (vehicle.definition.motorized != null && vehicle.definition.motorized.isAircraft) return "aircraft";
        if (text.contains("police") || text.contains("lspd") || text.contains("sheriff")) return "police";
        if (text.contains("ambulance") || words.contains("ems")) return "ambulance";
        if (text.contains("truck") || text.contains("semi")) return "truck";
        if (text.contains("moto") || text.contains("bike")) return "motorcycle";
        if (text.contains("mechanic") || words.contains("tow")) return "mechanic";
        if (text.contains("government") || words.contains("gov")) return "government";
        return "civil";
    }

    private Object unwrapBuilderInternal(Object candidate) {
        if (candidate instanceof Entity entity) {
            // Only the exact builder class is unwrapped; any other entity class returns null.
            if (!BUILDER_ENTITY_CLASS.equals(entity.getClass().getName())) return null;
            try {
                Field field = builderEntityField;
                if (field == null) {
                    field = entity.getClass().getDeclaredField("entity");
                    field.setAccessible(true);
                    builderEntityField = field;
                }
                // Reads the builder's entity field. A reflection failure is logged and falls
                // through to null.
                return field.get(entity);
            } catch (ReflectiveOperationException ex) {
                logger.warn("Could not unwrap MTS builder entity via cached reflection", ex);
            }
        }
        return null;
    }

    private IWrapperNBT newEmptyNbt() throws ReflectiveOperationException {
        Constructor<?> constructor = emptyNbtConstructor;
        if (constructor == null) {
            Class<?> type = Class.forName(WRAPPER_NBT_CLASS);
            constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            emptyNbtConstructor = constructor;
        }
        return (IWrapperNBT) constructor.newInstance();
    }

    private Optional<IWrapperNBT> nbtFromString(String raw) {
        // Null or blank text is empty. Parse and reflection errors are logged and also give empty,
        // so spawn builds a basic vehicle.
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            CompoundTag tag = TagParser.m_129359_(raw);
            Constructor<?> constructor = compoundNbtConstructor;
            if (constructor == null) {
                Class<?> type = Class.forName(WRAPPER_NBT_CLASS);
                constructor = type.getDeclaredConstructor(CompoundTag.class);
                constructor.setAccessible(true);
                compoundNbtConstructor = constructor;
            }
            return Optional.of((IWrapperNBT) constructor.newInstance(tag));
        } catch (Exception exception) {
            logger.warn("Could not read stored MTS vehicle snapshot. Spawning basic vehicle instead.", exception);
            return Optional.empty();
        }
    }

    private Optional<String> nbtToString(IWrapperNBT nbt) throws ReflectiveOperationException {
        Field field = wrapperTagField;
        if (field == null) {
            // Reads the wrapper's private tag field. A value that is not a compound gives empty,
            // and otherwise the compound's text is what nbtFromString parses back.
            field = Class.forName(WRAPPER_NBT_CLASS).getDeclaredField("tag");
            field.setAccessible(true);
            wrapperTagField = field;
        }
        Object tag = field.get(nbt);
        return tag instanceof CompoundTag compoundTag ? Optional.of(compoundTag.toString()) : Optional.empty();
    }
}
