/*
 * Issues key item stacks for vehicles and checks stacks against the registry. createKey makes sure
 * the record has a keyUuid, sweeps old keys for ORIGINAL, then records a KeyRecord before tagging
 * the stack. A stack passes validation only if its vehicle id matches, its native tag equals the
 * record's current keyUuid, and the registry still accepts its Genesis key UUID.
 * regenerateOriginalKey rotates keyUuid, so every earlier stack fails the native comparison. Each
 * write path updates the registry before the repository.
 */
package com.zalnetec.genesisvehicles.keys;

import com.zalnetec.genesisvehicles.api.KeyType;
import com.zalnetec.genesisvehicles.api.VehicleRecord;
import com.zalnetec.genesisvehicles.data.VehicleRegistry;
import com.zalnetec.genesisvehicles.storage.VehicleRepository;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Creates MTS keys carrying Genesis NBT and validates them against the Genesis key registry.
 */
public final class VehicleKeyService {
    /**
     * These are the tag names written into every created key. isValidKey reads back only
     * GENESIS_VEHICLE_ID, GENESIS_KEY_UUID and MTS_KEY_UUID_TAG, and this class never reads the
     * others.
     */
    public static final String MTS_KEY_UUID_TAG = "keyUUID";
    public static final String GENESIS_VEHICLE_ID = "genesis_vehicle_id";
    public static final String GENESIS_PLATE = "genesis_plate";
    public static final String GENESIS_KEY_UUID = "genesis_key_uuid";
    public static final String GENESIS_CHARACTER_UID = "genesis_character_uid";
    public static final String GENESIS_KEY_TYPE = "genesis_key_type";
    public static final String GENESIS_CREATED_AT = "genesis_created_at";

    /**
     * The item is looked up on each createKey call. If nothing is registered under this id, a
     * fallback stack is built instead.
     */
    private static final ResourceLocation MTS_KEY_ID = ResourceLocation.fromNamespaceAndPath("mts", "mts.key");

    private final VehicleRegistry registry;
    private final VehicleRepository repository;
    private final Logger logger;

    public VehicleKeyService(VehicleRegistry registry, VehicleRepository repository, Logger logger) {
        this.registry = registry;
        this.repository = repository;
        this.logger = logger;
    }

    /**
     * This method mutates record: it calls normalize() and generates and persists a missing
     * keyUuid first, because the native tag written below needs it.
     */
    public ItemStack createKey(VehicleRecord record, KeyType type) {
        record.normalize();
        if (record.keyUuid == null) {
            record.keyUuid = UUID.randomUUID();
            record.updatedAt = System.currentTimeMillis();
            registry.put(record);
            repository.saveVehicle(record);
        }
        // For an ORIGINAL key, all earlier keys of the vehicle, copies included, are swept before
        // the new KeyRecord is stored. Sweeping afterwards would also invalidate the new key.
        if (type == KeyType.ORIGINAL) {
            registry.invalidateKeys(record.vehicleId);
            repository.invalidateKeys(record.vehicleId);
        }
        // An ORIGINAL key reuses record.keyUuid as its registry id. Any other type gets a random
        // id, so each such key is tracked separately while still sharing the native keyUuid.
        UUID genesisKeyUuid = type == KeyType.ORIGINAL ? record.keyUuid : UUID.randomUUID();
        long now = System.currentTimeMillis();
        KeyRecord keyRecord = new KeyRecord(genesisKeyUuid, record.vehicleId, type, true, now);
        registry.putKey(keyRecord);
        repository.saveKey(keyRecord);

        Item item = ForgeRegistries.ITEMS.getValue(MTS_KEY_ID);
        // The fallback stack still receives the full tag set. Because isValidKey checks tags and
        // not the item, such a stack validates like a native key.
        ItemStack stack = item == null ? new ItemStack(Items.f_42109_) : new ItemStack(item);
        // A null or blank plate, for example "  ", becomes the fixed placeholder, which is used in
        // the display text and in GENESIS_PLATE.
        String plate = record.plate != null && !record.plate.isBlank() ? record.plate : "SIN-PLACA";
        stack.m_41714_(Component.m_237113_("Llave " + plate));
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(MTS_KEY_UUID_TAG, record.keyUuid.toString());
        tag.m_128359_(GENESIS_VEHICLE_ID, record.vehicleId.toString());
        tag.m_128359_(GENESIS_PLATE, plate);
        tag.m_128359_(GENESIS_KEY_UUID, genesisKeyUuid.toString());
        // A null characterUid is stored as an empty string rather than left out.
        tag.m_128359_(GENESIS_CHARACTER_UID, record.characterUid == null ? "" : record.characterUid);
        tag.m_128359_(GENESIS_KEY_TYPE, type.name());
        tag.m_128356_(GENESIS_CREATED_AT, now);

        // The warning is logged after the stack is fully built, so callers still receive a usable
        // key.
        if (item == null) {
            logger.warn("MTS native key item {} was not found. Returned a fallback item with Genesis NBT only.", MTS_KEY_ID);
        }
        return stack;
    }

    /**
     * Returns false when registry.get has no record for the id. Otherwise it delegates to the
     * record overload.
     */
    public boolean hasValidKey(ServerPlayer player, UUID vehicleId) {
        Optional<VehicleRecord> record = registry.get(vehicleId);
        return record.filter(vehicle -> hasValidKey(player, vehicle)).isPresent();
    }

    /**
     * Checks the f_35974_ list, then the f_35976_ list, then both hand slots, and returns at the
     * first match.
     */
    public boolean hasValidKey(ServerPlayer player, VehicleRecord vehicle) {
        for (ItemStack stack : player.m_150109_().f_35974_) if (isValidKey(stack, vehicle)) return true;
        for (ItemStack stack : player.m_150109_().f_35976_) if (isValidKey(stack, vehicle)) return true;
        return isValidKey(player.m_21205_(), vehicle) || isValidKey(player.m_21206_(), vehicle);
    }

    public boolean isValidKey(ItemStack stack, VehicleRecord vehicle) {
        // Null stacks, stacks failing the m_41619_ or m_41782_ checks, and vehicles without a
        // keyUuid are rejected before any parsing.
        if (stack == null || stack.m_41619_() || !stack.m_41782_() || vehicle.keyUuid == null) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(GENESIS_VEHICLE_ID) || !tag.m_128441_(GENESIS_KEY_UUID) || !tag.m_128441_(MTS_KEY_UUID_TAG)) return false;
        // All three UUIDs must parse. A malformed value throws IllegalArgumentException, which is
        // turned into false.
        try {
            UUID vehicleId = UUID.fromString(tag.m_128461_(GENESIS_VEHICLE_ID));
            UUID genesisKeyUuid = UUID.fromString(tag.m_128461_(GENESIS_KEY_UUID));
            UUID nativeKeyUuid = UUID.fromString(tag.m_128461_(MTS_KEY_UUID_TAG));
            // A stack made before regenerateOriginalKey still carries the old native keyUuid, so
            // it fails the second comparison whatever the registry says.
            return vehicle.vehicleId.equals(vehicleId) && vehicle.keyUuid.equals(nativeKeyUuid) && registry.isKeyValid(genesisKeyUuid, vehicle.vehicleId);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * The result is always true and tells the caller nothing about success. Exceptions from either
     * store propagate.
     */
    public boolean invalidateKeys(UUID vehicleId) {
        registry.invalidateKeys(vehicleId);
        repository.invalidateKeys(vehicleId);
        return true;
    }

    /**
     * Throws IllegalArgumentException for an id that getLive does not find. Since keyUuid is
     * non-null afterwards, createKey skips its generation step but sweeps keys again before
     * registering the new ORIGINAL key.
     */
    public ItemStack regenerateOriginalKey(UUID vehicleId) {
        VehicleRecord record = registry.getLive(vehicleId).orElseThrow(() -> new IllegalArgumentException("Unknown vehicle: " + vehicleId));
        invalidateKeys(vehicleId);
        record.keyUuid = UUID.randomUUID();
        record.updatedAt = System.currentTimeMillis();
        registry.put(record);
        repository.saveVehicle(record);
        return createKey(record, KeyType.ORIGINAL);
    }
}
