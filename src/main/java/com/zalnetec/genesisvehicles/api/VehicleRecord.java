/*
 * Mutable record with public fields for one registered vehicle: owner identity, plate and key,
 * model ids, permission nodes, garage or world position, fuel, damage, lock flag, an opaque data
 * string, timestamps and access lists. The constructor gives every reference field a non-null
 * default except ownerAccountUuid, ownerCharacterUuid and keyUuid. normalize repairs records whose
 * fields have become null and derives missing permission nodes. copy produces a detached duplicate
 * to hand out.
 */
package com.zalnetec.genesisvehicles.api;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VehicleRecord {
    public UUID vehicleId;
    public UUID ownerAccountUuid;
    public UUID ownerCharacterUuid;
    public String ownerCharacterDniId;
    public int ownerCharacterSlot;
    public String ownerName;
    public String ownerCharacterDisplayName;
    public String plate;
    public UUID keyUuid;
    public String packId;
    public String systemName;
    public String subName;
    public String vehicleType;
    public String modelPermission;
    public String typePermission;
    public VehicleState state;
    public String garageId;
    public String world;
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;
    public double fuel;
    public String fuelFluid;
    public String fuelFluidMod;
    public double damage;
    public boolean locked;
    public String mtsData;
    public long createdAt;
    public long updatedAt;
    public long lastSpawnedAt;
    public long lastStoredAt;
    public String characterUid;

    /**
     * Concurrent key sets, so entries can be added and removed from several threads; normalize
     * recreates them when they are null.
     */
    public Set<String> accessCharacterUids;
    public Set<UUID> accessAccountUuids;

    /**
     * Each new record gets a random vehicleId; createdAt and updatedAt share one clock reading,
     * and lastSpawnedAt and lastStoredAt stay at 0. modelPermission starts empty, so normalize
     * derives it later from pack and system names.
     */
    public VehicleRecord() {
        long now = System.currentTimeMillis();
        this.vehicleId = UUID.randomUUID();
        this.ownerCharacterDniId = "";
        this.ownerName = "";
        this.ownerCharacterDisplayName = "";
        this.plate = "";
        this.packId = "";
        this.systemName = "";
        this.subName = "";
        this.vehicleType = "civil";
        this.modelPermission = "";
        this.typePermission = "roleplayvehicles.type.civil";
        this.state = VehicleState.GARAGE;
        this.garageId = "";
        this.world = "";
        this.fuelFluid = "";
        this.fuelFluidMod = "";
        this.mtsData = "";
        this.createdAt = now;
        this.updatedAt = now;
        this.characterUid = "";
        this.accessCharacterUids = ConcurrentHashMap.newKeySet();
        this.accessAccountUuids = ConcurrentHashMap.newKeySet();
    }

    public void normalize() {
        // vehicleId is the one field normalize cannot default, so a null id throws
        // NullPointerException before anything changes.
        Objects.requireNonNull(vehicleId, "vehicleId");

        // A present character UUID always overwrites characterUid with its string form; without
        // one, an existing characterUid is kept and only a null one becomes empty.
        if (ownerCharacterUuid != null) {
            this.characterUid = ownerCharacterUuid.toString();
        } else if (characterUid == null) {
            characterUid = "";
        }

        if (ownerCharacterDniId == null) ownerCharacterDniId = "";
        if (ownerName == null) ownerName = "";
        if (ownerCharacterDisplayName == null) ownerCharacterDisplayName = "";
        if (plate == null) plate = "";
        if (packId == null) packId = "";
        if (systemName == null) systemName = "";
        if (subName == null) subName = "";
        // Here blank counts as missing, whereas the plain string fields above are replaced only
        // when null.
        if (vehicleType == null || vehicleType.isBlank()) vehicleType = "civil";
        // Built after packId and systemName were defaulted, so pack mypack and system car give
        // roleplayvehicles.model.mypack.car, and two empty names give roleplayvehicles.model..
        // with an empty tail.
        if (modelPermission == null || modelPermission.isBlank()) {
            modelPermission = "roleplayvehicles.model." + packId + "." + systemName;
        }
        // Uses vehicleType after it was defaulted, so a blank type and blank permission yield
        // roleplayvehicles.type.civil.
        if (typePermission == null || typePermission.isBlank()) {
            typePermission = "roleplayvehicles.type." + vehicleType;
        }
        if (state == null) state = VehicleState.GARAGE;
        if (garageId == null) garageId = "";
        if (world == null) world = "";
        if (fuelFluid == null) fuelFluid = "";
        if (fuelFluidMod == null) fuelFluidMod = "";
        if (mtsData == null) mtsData = "";

        if (accessCharacterUids == null) accessCharacterUids = ConcurrentHashMap.newKeySet();
        if (accessAccountUuids == null) accessAccountUuids = ConcurrentHashMap.newKeySet();
    }

    /**
     * Starts from a new record, then overwrites every field, including the random id and
     * timestamps the constructor set. The access sets are new concurrent sets holding the same
     * entries, so editing the copy's access leaves the original unchanged, while strings and UUIDs
     * are shared since they are immutable. addAll on a null source set throws
     * NullPointerException, so call normalize first if the sets may be null.
     */
    public VehicleRecord copy() {
        VehicleRecord copy = new VehicleRecord();
        copy.vehicleId = vehicleId;
        copy.ownerAccountUuid = ownerAccountUuid;
        copy.ownerCharacterUuid = ownerCharacterUuid;
        copy.ownerCharacterDniId = ownerCharacterDniId;
        copy.ownerCharacterSlot = ownerCharacterSlot;
        copy.ownerName = ownerName;
        copy.ownerCharacterDisplayName = ownerCharacterDisplayName;
        copy.plate = plate;
        copy.keyUuid = keyUuid;
        copy.packId = packId;
        copy.systemName = systemName;
        copy.subName = subName;
        copy.vehicleType = vehicleType;
        copy.modelPermission = modelPermission;
        copy.typePermission = typePermission;
        copy.state = state;
        copy.garageId = garageId;
        copy.world = world;
        copy.x = x;
        copy.y = y;
        copy.z = z;
        copy.yaw = yaw;
        copy.pitch = pitch;
        copy.fuel = fuel;
        copy.fuelFluid = fuelFluid;
        copy.fuelFluidMod = fuelFluidMod;
        copy.damage = damage;
        copy.locked = locked;
        copy.mtsData = mtsData;
        copy.createdAt = createdAt;
        copy.updatedAt = updatedAt;
        copy.lastSpawnedAt = lastSpawnedAt;
        copy.lastStoredAt = lastStoredAt;
        copy.characterUid = characterUid;
        copy.accessCharacterUids.addAll(accessCharacterUids);
        copy.accessAccountUuids.addAll(accessAccountUuids);
        return copy;
    }
}
