/*
 * Holds vehicle records in memory by vehicle id, with secondary maps from normalized plate, owner
 * account, character UUID and lowercased character uid back to ids. It also keeps a two-way
 * vehicle/entity link and a table of valid keys. put and remove keep the secondary maps in step
 * with byId, while entity links and keys change only through their own methods. Reads return
 * copies, except getLive.
 */
package com.zalnetec.genesisvehicles.data;

import com.zalnetec.genesisvehicles.api.VehicleRecord;
import com.zalnetec.genesisvehicles.keys.KeyRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class VehicleRegistry {

    private final ConcurrentMap<UUID, VehicleRecord> byId = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, UUID> byPlate = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, UUID> byEntityUuid = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, UUID> entityByVehicleId = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, Set<UUID>> byOwner = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, Set<UUID>> byCharacterUuid = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Set<UUID>> byCharacterUid = new ConcurrentHashMap<>();
    /**
     * Holds only keys that were valid when last passed to putKey.
     */
    private final ConcurrentMap<UUID, KeyRecord> validKeys = new ConcurrentHashMap<>();

    public void put(VehicleRecord record) {
        // normalize runs first so the stored copy and addIndexes both see normalized fields.
        record.normalize();
        VehicleRecord previous = byId.put(record.vehicleId, record.copy());
        // Old indexes go before new ones. With an unchanged plate, adding first would let the
        // conditional remove in removeIndexes drop the fresh entry, and the same holds for the
        // owner and character sets.
        if (previous != null) {
            removeIndexes(previous);
        }
        addIndexes(record);
    }

    public Optional<VehicleRecord> get(UUID vehicleId) {
        VehicleRecord record = byId.get(vehicleId);
        return record == null ? Optional.empty() : Optional.of(record.copy());
    }

    /**
     * Returns the stored instance. Changing its plate or owner fields leaves index entries
     * unchanged, since only put and remove touch them.
     */
    public Optional<VehicleRecord> getLive(UUID vehicleId) {
        return Optional.ofNullable(byId.get(vehicleId));
    }

    public Optional<VehicleRecord> getByPlate(String plate) {
        // Spaces and case are ignored, so "ab 12 c" finds a vehicle stored as "AB12C". A null or
        // spaces-only plate becomes "", which is never indexed.
        UUID vehicleId = byPlate.get(normalizePlate(plate));
        return vehicleId == null ? Optional.empty() : get(vehicleId);
    }

    /**
     * True when no vehicle holds the plate or vehicleId itself does: with AB12C on vehicle A,
     * asking for A gives true and asking for B gives false.
     */
    public boolean isPlateAvailable(String plate, UUID vehicleId) {
        UUID existing = byPlate.get(normalizePlate(plate));
        return existing == null || existing.equals(vehicleId);
    }

    public Optional<VehicleRecord> getByEntityUuid(UUID entityUuid) {
        UUID vehicleId = byEntityUuid.get(entityUuid);
        return vehicleId == null ? Optional.empty() : get(vehicleId);
    }

    public void bindEntity(UUID vehicleId, UUID entityUuid) {
        if (vehicleId == null || entityUuid == null) {
            return;
        }
        byEntityUuid.put(entityUuid, vehicleId);
        entityByVehicleId.put(vehicleId, entityUuid);
    }

    public void unbindEntity(UUID entityUuid) {
        if (entityUuid == null) {
            return;
        }
        UUID vehicleId = byEntityUuid.remove(entityUuid);
        if (vehicleId != null) {
            // The conditional remove keeps a newer entity bound to the same vehicle after this
            // one.
            entityByVehicleId.remove(vehicleId, entityUuid);
        }
    }

    public Optional<UUID> getEntityUuid(UUID vehicleId) {
        return Optional.ofNullable(entityByVehicleId.get(vehicleId));
    }

    public List<VehicleRecord> getByOwner(UUID ownerAccountUuid) {
        return recordsFromIds(byOwner.get(ownerAccountUuid));
    }

    public List<VehicleRecord> getByCharacter(UUID characterUuid) {
        return recordsFromIds(byCharacterUuid.get(characterUuid));
    }

    /**
     * Uids match ignoring case because the index and the lookup both lowercase them.
     */
    public List<VehicleRecord> getByCharacterUid(String characterUid) {
        return recordsFromIds(byCharacterUid.get(normalizeCharacterUid(characterUid)));
    }

    public List<VehicleRecord> all() {
        List<VehicleRecord> result = new ArrayList<>();
        byId.values().forEach(record -> result.add(record.copy()));
        return result;
    }

    /**
     * Unknown ids do nothing; entity links and keys stay until unbindEntity or invalidateKeys is
     * called.
     */
    public void remove(UUID vehicleId) {
        VehicleRecord removed = byId.remove(vehicleId);
        if (removed != null) {
            removeIndexes(removed);
        }
    }

    public void putKey(KeyRecord keyRecord) {
        // An invalid key removes any entry under its key UUID instead of being stored.
        if (keyRecord.valid()) {
            validKeys.put(keyRecord.keyUuid(), keyRecord);
        } else {
            validKeys.remove(keyRecord.keyUuid());
        }
    }

    public boolean isKeyValid(UUID keyUuid, UUID vehicleId) {
        KeyRecord record = validKeys.get(keyUuid);
        // valid() is checked again here, and the key must belong to vehicleId; an unknown key
        // gives false.
        return record != null && record.valid() && record.vehicleId().equals(vehicleId);
    }

    public void invalidateKeys(UUID vehicleId) {
        validKeys.entrySet().removeIf(entry -> entry.getValue().vehicleId().equals(vehicleId));
    }

    public void clear() {
        byId.clear();
        byPlate.clear();
        byEntityUuid.clear();
        entityByVehicleId.clear();
        byOwner.clear();
        byCharacterUuid.clear();
        byCharacterUid.clear();
        validKeys.clear();
    }

    private List<VehicleRecord> recordsFromIds(Set<UUID> ids) {
        // An unknown owner or character yields an empty list, and ids whose record has left byId
        // are skipped.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<VehicleRecord> result = new ArrayList<>();
        for (UUID id : ids) {
            get(id).ifPresent(result::add);
        }
        return result;
    }

    private void addIndexes(VehicleRecord record) {
        if (!record.plate.isBlank()) {
            byPlate.put(normalizePlate(record.plate), record.vehicleId);
        }
        if (record.ownerAccountUuid != null) {
            byOwner.computeIfAbsent(record.ownerAccountUuid, ignored -> ConcurrentHashMap.newKeySet()).add(record.vehicleId);
        }
        if (record.ownerCharacterUuid != null) {
            byCharacterUuid.computeIfAbsent(record.ownerCharacterUuid, ignored -> ConcurrentHashMap.newKeySet()).add(record.vehicleId);
        }
        if (record.characterUid != null && !record.characterUid.isBlank()) {
            byCharacterUid.computeIfAbsent(normalizeCharacterUid(record.characterUid), ignored -> ConcurrentHashMap.newKeySet()).add(record.vehicleId);
        }
    }

    private void removeIndexes(VehicleRecord record) {
        if (!record.plate.isBlank()) {
            // The two-argument remove drops the plate only while it still maps to this vehicle, so
            // a plate another vehicle has since taken keeps its entry.
            byPlate.remove(normalizePlate(record.plate), record.vehicleId);
        }
        removeFromSet(byOwner, record.ownerAccountUuid, record.vehicleId);
        removeFromSet(byCharacterUuid, record.ownerCharacterUuid, record.vehicleId);
        removeFromSet(byCharacterUid, normalizeCharacterUid(record.characterUid), record.vehicleId);
    }

    private static <K> void removeFromSet(ConcurrentMap<K, Set<UUID>> map, K key, UUID vehicleId) {
        if (key == null) {
            return;
        }
        Set<UUID> set = map.get(key);
        if (set != null) {
            set.remove(vehicleId);
            if (set.isEmpty()) {
                // remove(key, set) leaves alone a different set already put under the key.
                map.remove(key, set);
            }
        }
    }

    private static String normalizePlate(String plate) {
        // Only the space character is stripped; tabs stay part of the plate.
        return plate == null ? "" : plate.replace(" ", "").toUpperCase(Locale.ROOT);
    }

    private static String normalizeCharacterUid(String characterUid) {
        return characterUid == null ? "" : characterUid.toLowerCase(Locale.ROOT);
    }
}
