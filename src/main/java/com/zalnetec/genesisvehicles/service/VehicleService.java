/*
 * Manages the lifecycle of registered vehicles. It loads records at startup, spawns and stores
 * live entities through a per-vehicle action queue, changes ownership, plates, state, locks and
 * access, and registers new vehicles from a looked-at entity or a template. Each change updates
 * the in-memory registry first, then saves through the repository, and where it applies also
 * writes an audit log entry and posts a Forge event carrying a copy of the record. World-facing
 * work runs either as a queued task or through server.execute, and most of it first checks that
 * start has stored a server. Two concurrent maps are shared across methods: a cache from vehicle
 * id to live entity object, refilled by world scans when an entry is missing, and short-lived
 * markers that let handleEntityRemoval ignore removals this service caused itself.
 */
package com.zalnetec.genesisvehicles.service;

import com.zalnetec.genesisvehicles.api.GenesisDiagnosticsSnapshot;
import com.zalnetec.genesisvehicles.api.KeyType;
import com.zalnetec.genesisvehicles.api.PlateChangeResult;
import com.zalnetec.genesisvehicles.api.SpawnLocation;
import com.zalnetec.genesisvehicles.api.SpawnResult;
import com.zalnetec.genesisvehicles.api.StoreResult;
import com.zalnetec.genesisvehicles.api.TransferResult;
import com.zalnetec.genesisvehicles.api.VehicleAction;
import com.zalnetec.genesisvehicles.api.VehicleDeletionResult;
import com.zalnetec.genesisvehicles.api.VehicleInspectionResult;
import com.zalnetec.genesisvehicles.api.VehicleRecord;
import com.zalnetec.genesisvehicles.api.VehicleRegistrationResult;
import com.zalnetec.genesisvehicles.api.VehicleState;
import com.zalnetec.genesisvehicles.api.VehicleStateChangeResult;
import com.zalnetec.genesisvehicles.bridge.BridgeRegistry;
import com.zalnetec.genesisvehicles.config.GenesisVehiclesConfig;
import com.zalnetec.genesisvehicles.data.VehicleRegistry;
import com.zalnetec.genesisvehicles.events.GenesisVehicleActionAllowedEvent;
import com.zalnetec.genesisvehicles.events.GenesisVehicleActionDeniedEvent;
import com.zalnetec.genesisvehicles.events.GenesisVehicleDestroyedEvent;
import com.zalnetec.genesisvehicles.events.GenesisVehicleImpoundedEvent;
import com.zalnetec.genesisvehicles.events.GenesisVehicleKeyCreatedEvent;
import com.zalnetec.genesisvehicles.events.GenesisVehicleKeyInvalidatedEvent;
import com.zalnetec.genesisvehicles.events.GenesisVehiclePlateChangedEvent;
import com.zalnetec.genesisvehicles.events.GenesisVehicleRegisteredEvent;
import com.zalnetec.genesisvehicles.events.GenesisVehicleReleasedEvent;
import com.zalnetec.genesisvehicles.events.GenesisVehicleSpawnedEvent;
import com.zalnetec.genesisvehicles.events.GenesisVehicleStoredEvent;
import com.zalnetec.genesisvehicles.events.GenesisVehicleTransferredEvent;
import com.zalnetec.genesisvehicles.keys.VehicleKeyService;
import com.zalnetec.genesisvehicles.metrics.GenesisMetricsService;
import com.zalnetec.genesisvehicles.mts.ImmersiveVehiclesAdapter;
import com.zalnetec.genesisvehicles.mts.VehicleIdentity;
import com.zalnetec.genesisvehicles.mts.VehicleRuntimeSnapshot;
import com.zalnetec.genesisvehicles.permissions.VehiclePermissionService;
import com.zalnetec.genesisvehicles.queue.VehicleActionQueue;
import com.zalnetec.genesisvehicles.storage.VehicleRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.slf4j.Logger;

public final class VehicleService {
    private final VehicleRegistry registry;
    private final VehicleRepository repository;
    private final ImmersiveVehiclesAdapter mtsAdapter;
    private final VehicleKeyService keyService;
    private final VehiclePermissionService permissionService;
    private final VehicleActionQueue queue;
    private final BridgeRegistry bridges;
    private final GenesisVehiclesConfig config;
    private final GenesisMetricsService metrics;
    private final PlateService plateService;
    private final Logger logger;
    /**
     * Cache of the live entity object per vehicle id. It is filled by rememberEntity,
     * registerLookedVehicle and the world scans, and entries are dropped on store, ghost repair
     * and kill handling, so later lookups fall back to scanning.
     */
    private final ConcurrentMap<UUID, Object> liveEntitiesByVehicleId = new ConcurrentHashMap<>();
    /**
     * Maps an entity UUID to an expiry time in epoch millis, set to now plus 10 seconds just
     * before this service stores that entity itself; handleEntityRemoval consumes an unexpired
     * entry and skips its return-to-garage path for that removal.
     */
    private final ConcurrentMap<UUID, Long> intentionalEntityRemovals = new ConcurrentHashMap<>();
    /**
     * Null until start runs; volatile so other threads see the value. While null, the world-facing
     * methods answer server_not_ready or return empty results.
     */
    private volatile MinecraftServer server;

    public VehicleService(
            VehicleRegistry registry,
            VehicleRepository repository,
            ImmersiveVehiclesAdapter mtsAdapter,
            VehicleKeyService keyService,
            VehiclePermissionService permissionService,
            VehicleActionQueue queue,
            BridgeRegistry bridges,
            GenesisVehiclesConfig config,
            GenesisMetricsService metrics,
            Logger logger
    ) {
        this.registry = registry;
        this.repository = repository;
        this.mtsAdapter = mtsAdapter;
        this.keyService = keyService;
        this.permissionService = permissionService;
        this.queue = queue;
        this.bridges = bridges;
        this.config = config;
        this.metrics = metrics;
        // The plate service is created here from config rather than passed in, so every plate
        // normalize, validate, invalidate and apply call in this class goes through this one
        // instance.
        this.plateService = new PlateService(config);
        this.logger = logger;
    }

    /**
     * Stores the server, then chains the repository steps in order: initialize, load vehicles,
     * load valid keys. Each step starts only after the previous one completes, so every record is
     * in the registry before any key is added. A failure anywhere is logged once in whenComplete
     * and still reaches the caller through the returned future, which completes exceptionally.
     */
    public CompletableFuture<Void> start(MinecraftServer server) {
        this.server = server;
        return repository.initialize()
                .thenCompose(ignored -> repository.loadVehicles())
                .thenAccept(records -> records.forEach(record -> {
                    // A record still in SPAWNING or STORING had its transition interrupted. It is
                    // reset to GARAGE, saved and logged as TRANSIENT_RECOVERY before it enters the
                    // registry, so only stable states are loaded.
                    if (record.state == VehicleState.SPAWNING || record.state == VehicleState.STORING) {
                        record.state = VehicleState.GARAGE;
                        record.updatedAt = System.currentTimeMillis();
                        repository.saveVehicle(record);
                        repository.log(record.vehicleId, "TRANSIENT_RECOVERY", "startup", "returned_to_garage");
                    }
                    // Every loaded record is registered, whether it was recovered or not.
                    registry.put(record);
                }))
                .thenCompose(ignored -> repository.loadValidKeys())
                .thenAccept(keys -> keys.forEach(registry::putKey))
                .whenComplete((ignored, ex) -> {
                    if (ex != null) {
                        logger.error("Genesis Vehicles storage startup failed", ex);
                    } else {
                        logger.info("Genesis Vehicles loaded {} vehicle records.", registry.all().size());
                    }
                });
    }

    /**
     * Clears both caches and the registry before closing the repository; the registry is empty
     * afterwards until start loads it again.
     */
    public void stop() {
        liveEntitiesByVehicleId.clear();
        intentionalEntityRemovals.clear();
        registry.clear();
        repository.close();
    }

    public VehicleRegistry registry() {
        return registry;
    }

    public VehicleKeyService keyService() {
        return keyService;
    }

    public VehiclePermissionService permissionService() {
        return permissionService;
    }

    public VehicleActionQueue queue() {
        return queue;
    }

    public GenesisVehiclesConfig config() {
        return config;
    }

    /**
     * Both counts come from one registry.all() list, so they describe the same set of records.
     * Transient here means SPAWNING or STORING.
     */
    public GenesisDiagnosticsSnapshot diagnostics() {
        List<VehicleRecord> vehicles = registry.all();
        int spawned = (int) vehicles.stream().filter(vehicle -> vehicle.state == VehicleState.SPAWNED).count();
        int transientVehicles = (int) vehicles.stream()
                .filter(vehicle -> vehicle.state == VehicleState.SPAWNING || vehicle.state == VehicleState.STORING)
                .count();
        return new GenesisDiagnosticsSnapshot(
                vehicles.size(),
                spawned,
                queue.pendingCount(),
                queue.busyVehicleCount(),
                transientVehicles,
                repository.diagnostics(),
                metrics.snapshots()
        );
    }

    public boolean denyUnregisteredMtsInteractions() {
        return config.permissions.denyUnregisteredMtsInteractions;
    }

    public boolean isMtsVehicleEntity(Object candidate) {
        return mtsAdapter.isMtsVehicleEntity(candidate);
    }

    public Optional<VehicleRecord> getVehicleById(UUID vehicleId) {
        return registry.get(vehicleId);
    }

    public Optional<VehicleRecord> getVehicleByPlate(String plate) {
        return registry.getByPlate(plate);
    }

    public List<VehicleRecord> getVehiclesByCharacter(UUID characterUuid) {
        return registry.getByCharacter(characterUuid);
    }

    public List<VehicleRecord> getVehiclesByCharacter(String characterUid) {
        return registry.getByCharacterUid(characterUid);
    }

    public List<VehicleRecord> getVehiclesByOwner(UUID accountUuid) {
        return registry.getByOwner(accountUuid);
    }

    public List<VehicleRecord> getAllVehicles() {
        return registry.all();
    }

    /**
     * Resolves through the entity UUID the adapter reads; an entity with no readable UUID, or one
     * not bound to any record, gives empty.
     */
    public Optional<VehicleRecord> getVehicleByMtsEntity(Object mtsEntity) {
        return mtsAdapter.getEntityUuid(mtsEntity)
                .flatMap(registry::getByEntityUuid);
    }

    public boolean hasValidKey(ServerPlayer player, UUID vehicleId) {
        return keyService.hasValidKey(player, vehicleId);
    }

    /**
     * Checks the cached entity first and falls back to a world scan, which may also refill the
     * cache. A vehicle with no live entity counts as having no occupants.
     */
    public boolean hasOccupants(UUID vehicleId) {
        Object entity = liveEntitiesByVehicleId.get(vehicleId);
        if (entity == null) entity = findLiveEntityByVehicleId(vehicleId).orElse(null);
        return entity != null && mtsAdapter.hasOccupants(entity);
    }

    public boolean hasOccupants(Object mtsEntity) {
        return mtsEntity != null && mtsAdapter.hasOccupants(mtsEntity);
    }

    /**
     * Uses getLive, and an unknown id throws IllegalArgumentException instead of returning a
     * result. The key is created before the event is posted, and the event gets a copy of the
     * record.
     */
    public ItemStack createKey(UUID vehicleId, KeyType type) {
        VehicleRecord record = registry.getLive(vehicleId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown vehicle: " + vehicleId));
        ItemStack stack = keyService.createKey(record, type);
        MinecraftForge.EVENT_BUS.post(new GenesisVehicleKeyCreatedEvent(record.copy(), type));
        return stack;
    }

    /**
     * Resolves the plate to an id and delegates, so an unknown plate throws before any key is
     * made.
     */
    public ItemStack createKeyByPlate(String plate, KeyType type) {
        VehicleRecord record = registry.getByPlate(plate)
                .orElseThrow(() -> new IllegalArgumentException("Unknown plate: " + plate));
        return createKey(record.vehicleId, type);
    }

    /**
     * Keys are invalidated even when no record exists for the id; the event is posted only when a
     * record exists. The return value is the key service's own result.
     */
    public boolean invalidateKeys(UUID vehicleId) {
        Optional<VehicleRecord> record = registry.get(vehicleId);
        boolean invalidated = keyService.invalidateKeys(vehicleId);
        record.ifPresent(vehicle -> MinecraftForge.EVENT_BUS.post(new GenesisVehicleKeyInvalidatedEvent(vehicle)));
        return invalidated;
    }

    /**
     * An unknown vehicle id is treated as not permitted.
     */
    public boolean canPerform(ServerPlayer player, UUID vehicleId, VehicleAction action) {
        return registry.get(vehicleId)
                .map(vehicle -> permissionService.canPerform(player, vehicle, action))
                .orElse(false);
    }

    /**
     * The audit entry depends on config.mechanic.logDeniedAttempts, but the denied event is posted
     * regardless of that setting whenever record, player and action are all non-null. A null
     * player is logged as unknown, and a null record is logged with a null vehicle id.
     */
    public void recordMechanicToolDenied(ServerPlayer player, VehicleRecord record, VehicleAction action, String reason) {
        String actor = player == null ? "unknown" : player.m_36316_().getName();
        UUID vehicleId = record == null ? null : record.vehicleId;
        if (config.mechanic.logDeniedAttempts) {
            repository.log(vehicleId, "MECHANIC_TOOL_DENIED",
                    actor,
                    "action=" + action + ", reason=" + reason);
        }
        if (record != null && player != null && action != null) {
            MinecraftForge.EVENT_BUS.post(new GenesisVehicleActionDeniedEvent(record.copy(), player, action, reason));
        }
    }

    /**
     * Unlike recordMechanicToolDenied, always writes the ACTION_DENIED audit entry; the event
     * still needs record, player and action to be non-null.
     */
    public void recordActionDenied(ServerPlayer player, VehicleRecord record, VehicleAction action, String reason) {
        String actor = player == null ? "unknown" : player.m_36316_().getName();
        repository.log(record == null ? null : record.vehicleId, "ACTION_DENIED",
                actor,
                "action=" + action + ", reason=" + reason);
        if (record != null && player != null && action != null) {
            MinecraftForge.EVENT_BUS.post(new GenesisVehicleActionDeniedEvent(record.copy(), player, action, reason));
        }
    }

    /**
     * Only posts an event; nothing is logged or saved.
     */
    public void recordActionAllowed(ServerPlayer player, VehicleRecord record, VehicleAction action) {
        if (record != null && player != null && action != null) {
            MinecraftForge.EVENT_BUS.post(new GenesisVehicleActionAllowedEvent(record.copy(), player, action));
        }
    }

    /**
     * Returns at once; the work runs when the queue executes the task for this vehicle. If enqueue
     * refuses, the reason is queue_full when the queue reports it is at capacity, otherwise
     * spawn_already_queued. A RuntimeException thrown by doSpawn becomes a failed result carrying
     * the innermost cause's message, so it does not complete the future exceptionally.
     */
    public CompletableFuture<SpawnResult> spawnVehicle(UUID vehicleId, SpawnLocation location) {
        CompletableFuture<SpawnResult> future = new CompletableFuture<>();
        if (!queue.enqueue(vehicleId, VehicleAction.SPAWN, () -> {
            try {
                doSpawn(vehicleId, location, future);
            } catch (RuntimeException exception) {
                future.complete(SpawnResult.fail(vehicleId, rootMessage(exception)));
            }
        })) {
            future.complete(SpawnResult.fail(vehicleId, queue.isAtCapacity() ? "queue_full" : "spawn_already_queued"));
        }
        return future;
    }

    /**
     * Same queue pattern as spawnVehicle; a refused enqueue is reported as queue_full at capacity,
     * otherwise as store_already_queued.
     */
    public CompletableFuture<StoreResult> storeVehicle(UUID vehicleId) {
        CompletableFuture<StoreResult> future = new CompletableFuture<>();
        if (!queue.enqueue(vehicleId, VehicleAction.STORE, () -> {
            try {
                doStore(vehicleId, future);
            } catch (RuntimeException exception) {
                future.complete(StoreResult.fail(vehicleId, rootMessage(exception)));
            }
        })) {
            future.complete(StoreResult.fail(vehicleId, queue.isAtCapacity() ? "queue_full" : "store_already_queued"));
        }
        return future;
    }

    /**
     * Ownership fields are replaced on the server thread, not through the action queue, so a
     * transfer does not wait for queued spawn or store tasks. A null character id string is stored
     * as empty, and normalize runs before the record is put and saved.
     */
    public CompletableFuture<TransferResult> transferVehicle(
            UUID vehicleId,
            UUID newOwnerAccountUuid,
            UUID newOwnerCharacterUuid,
            String newOwnerCharacterDniId,
            int newCharacterSlot
    ) {
        CompletableFuture<TransferResult> future = new CompletableFuture<>();
        MinecraftServer currentServer = server;
        if (currentServer == null) {
            future.complete(TransferResult.fail(vehicleId, "server_not_ready"));
            return future;
        }
        currentServer.execute(() -> {
            VehicleRecord record = registry.get(vehicleId).orElse(null);
            if (record == null) {
                future.complete(TransferResult.fail(vehicleId, "unknown_vehicle"));
                return;
            }
            record.ownerAccountUuid = newOwnerAccountUuid;
            record.ownerCharacterUuid = newOwnerCharacterUuid;
            record.ownerCharacterDniId = newOwnerCharacterDniId == null ? "" : newOwnerCharacterDniId;
            record.ownerCharacterSlot = newCharacterSlot;
            record.updatedAt = System.currentTimeMillis();
            record.normalize();
            registry.put(record);
            repository.saveVehicle(record);
            MinecraftForge.EVENT_BUS.post(new GenesisVehicleTransferredEvent(record.copy()));
            future.complete(TransferResult.ok(vehicleId));
        });
        return future;
    }

    /**
     * Validation and the write both run on the server thread. The input is normalized first, and
     * that normalized form is what gets validated, checked for availability with the vehicle's id
     * passed along, stored and reported.
     */
    public CompletableFuture<PlateChangeResult> changePlate(UUID vehicleId, String newPlate) {
        CompletableFuture<PlateChangeResult> future = new CompletableFuture<>();
        MinecraftServer currentServer = server;
        if (currentServer == null) {
            future.complete(PlateChangeResult.fail(vehicleId, newPlate, "server_not_ready"));
            return future;
        }
        currentServer.execute(() -> {
            String normalizedPlate = plateService.normalize(newPlate);
            if (!plateService.isValid(normalizedPlate)) {
                future.complete(PlateChangeResult.fail(vehicleId, normalizedPlate, "invalid_plate"));
                return;
            }
            if (!registry.isPlateAvailable(normalizedPlate, vehicleId)) {
                future.complete(PlateChangeResult.fail(vehicleId, normalizedPlate, "plate_already_exists"));
                return;
            }
            VehicleRecord record = registry.get(vehicleId).orElse(null);
            if (record == null) {
                // The unknown-vehicle failure reports the raw input plate, while the two earlier
                // failures report the normalized one.
                future.complete(PlateChangeResult.fail(vehicleId, newPlate, "unknown_vehicle"));
                return;
            }
            String previousPlate = record.plate;
            record.plate = normalizedPlate;
            record.updatedAt = System.currentTimeMillis();
            registry.put(record);
            repository.saveVehicle(record);
            // The old plate is handed to invalidate only after the new one is saved. The new plate
            // is then applied to a live entity when one is cached or found by a scan.
            plateService.invalidate(previousPlate);
            Object liveEntity = liveEntitiesByVehicleId.get(vehicleId);
            if (liveEntity == null) liveEntity = findLiveEntityByVehicleId(vehicleId).orElse(null);
            if (liveEntity != null) {
                plateService.apply(liveEntity, record);
            }
            MinecraftForge.EVENT_BUS.post(new GenesisVehiclePlateChangedEvent(record.copy()));
            future.complete(PlateChangeResult.ok(vehicleId, record.plate));
        });
        return future;
    }

    /**
     * Impound and destroy pass true, so the live entity is stored away first; release passes false
     * and leaves any live entity in place.
     */
    public CompletableFuture<VehicleStateChangeResult> impoundVehicle(UUID vehicleId, String reason) {
        return changeState(vehicleId, VehicleState.IMPOUNDED, "impounded", true);
    }

    public CompletableFuture<VehicleStateChangeResult> releaseVehicle(UUID vehicleId, String reason) {
        return changeState(vehicleId, VehicleState.GARAGE, "released", false);
    }

    public CompletableFuture<VehicleStateChangeResult> markVehicleDestroyed(UUID vehicleId, String reason) {
        return changeState(vehicleId, VehicleState.DESTROYED, "destroyed", true);
    }

    /**
     * Only a DESTROYED record can be recovered. It moves to GARAGE with lastStoredAt stamped and
     * posts the same released event that releaseVehicle uses. Every failure reports GARAGE as the
     * intended state.
     */
    public CompletableFuture<VehicleStateChangeResult> recoverDestroyedVehicle(UUID vehicleId, String reason) {
        CompletableFuture<VehicleStateChangeResult> future = new CompletableFuture<>();
        MinecraftServer currentServer = server;
        if (currentServer == null) {
            future.complete(VehicleStateChangeResult.fail(vehicleId, VehicleState.GARAGE, "server_not_ready"));
            return future;
        }
        currentServer.execute(() -> {
            VehicleRecord record = registry.getLive(vehicleId).orElse(null);
            if (record == null) {
                future.complete(VehicleStateChangeResult.fail(vehicleId, VehicleState.GARAGE, "unknown_vehicle"));
                return;
            }
            if (record.state != VehicleState.DESTROYED) {
                future.complete(VehicleStateChangeResult.fail(vehicleId, VehicleState.GARAGE, "vehicle_not_destroyed"));
                return;
            }
            record.state = VehicleState.GARAGE;
            record.lastStoredAt = System.currentTimeMillis();
            record.updatedAt = record.lastStoredAt;
            registry.put(record);
            repository.saveVehicle(record);
            MinecraftForge.EVENT_BUS.post(new GenesisVehicleReleasedEvent(record.copy()));
            repository.log(vehicleId, "RECOVER_DESTROYED", "system", reason == null ? "" : reason);
            future.complete(VehicleStateChangeResult.ok(vehicleId, VehicleState.GARAGE));
        });
        return future;
    }

    /**
     * With removeLiveEntity true, the live entity must first be stored through the adapter, and a
     * failed store aborts before anything is deleted. Otherwise the registry entry and keys are
     * dropped before the repository deletes the vehicle and its keys, and the actor defaults to
     * system in the DELETE log.
     */
    public CompletableFuture<VehicleDeletionResult> deleteVehicle(UUID vehicleId, boolean removeLiveEntity, String actor) {
        CompletableFuture<VehicleDeletionResult> future = new CompletableFuture<>();
        MinecraftServer currentServer = server;
        if (currentServer == null) {
            future.complete(VehicleDeletionResult.fail(vehicleId, "server_not_ready"));
            return future;
        }
        currentServer.execute(() -> {
            VehicleRecord record = registry.getLive(vehicleId).orElse(null);
            if (record == null) {
                future.complete(VehicleDeletionResult.fail(vehicleId, "unknown_vehicle"));
                return;
            }
            if (removeLiveEntity && !removeLiveEntity(vehicleId, record)) {
                future.complete(VehicleDeletionResult.fail(vehicleId, "mts_store_failed"));
                return;
            }
            registry.remove(vehicleId);
            registry.invalidateKeys(vehicleId);
            repository.deleteVehicle(vehicleId);
            repository.invalidateKeys(vehicleId);
            repository.log(vehicleId, "DELETE", actor == null ? "system" : actor, "removeLiveEntity=" + removeLiveEntity);
            future.complete(VehicleDeletionResult.ok(vehicleId));
        });
        return future;
    }

    /**
     * Iterates over a copy because markSpawnedGhostAsGarage puts records back into the registry
     * during the loop. A SPAWNED record is reset only when no live entity is found and its chunk
     * is not reported unloaded; an unloaded chunk may still hold the entity, so that record is
     * left alone. Returns how many records were reset.
     */
    public int repairSpawnedGhostVehicles() {
        if (server == null) return 0;
        int repaired = 0;
        for (VehicleRecord record : new ArrayList<>(registry.all())) {
            if (record.state != VehicleState.SPAWNED) continue;
            if (findLiveEntityByVehicleId(record.vehicleId).isPresent() || isChunkUnloaded(record)) continue;
            markSpawnedGhostAsGarage(record, "manual_repair");
            repaired++;
        }
        return repaired;
    }

    /**
     * Called when an entity leaves the world. For reasons other than KILLED or DISCARDED it drops
     * the entity from the live cache and returns false. For those two reasons, an unexpired marker
     * from suppressIntentionalRemoval means this service removed the entity, so nothing more
     * happens. Otherwise a SPAWNED vehicle bound to the entity takes the entity's runtime data and
     * goes back to GARAGE. Returns true only in that last case.
     */
    public boolean handleEntityRemoval(Object entity, Entity.RemovalReason reason) {
        if (reason != Entity.RemovalReason.KILLED && reason != Entity.RemovalReason.DISCARDED) liveEntitiesByVehicleId.values().remove(entity);
        if (!config.lifecycle.returnToGarageOnKill || entity == null || reason == null) return false;
        Optional<UUID> entityUuid = mtsAdapter.getEntityUuid(entity);
        if (entityUuid.isEmpty()) return false;

        long now = System.currentTimeMillis();
        // The marker is removed whatever happens next, so each marker suppresses at most one
        // removal; an expired marker is simply discarded and the removal is handled normally.
        Long suppressedUntil = intentionalEntityRemovals.remove(entityUuid.get());
        if (suppressedUntil != null && suppressedUntil >= now) return false;
        if (reason != Entity.RemovalReason.KILLED && reason != Entity.RemovalReason.DISCARDED) return false;

        VehicleRecord record = registry.getByEntityUuid(entityUuid.get()).orElse(null);
        if (record == null || record.state != VehicleState.SPAWNED) return false;

        // Copies the entity's runtime data into the record when the adapter can unwrap it; if not,
        // the record keeps its stored values.
        mtsAdapter.unwrapVehicle(entity).ifPresent(vehicle -> mtsAdapter.applyRuntimeToRecord(vehicle, record));
        record.state = VehicleState.GARAGE;
        record.lastStoredAt = now;
        record.updatedAt = now;
        // The damage reset and forced lock follow config.lifecycle and apply only on this kill
        // path.
        if (config.lifecycle.resetDamageOnKill) {
            record.damage = 0.0D;
        }
        if (config.lifecycle.lockOnReturn) {
            record.locked = true;
        }

        // Unbinding and dropping the cache entry stop later lookups from resolving to the removed
        // entity.
        registry.unbindEntity(entityUuid.get());
        liveEntitiesByVehicleId.remove(record.vehicleId);
        registry.put(record);
        repository.saveVehicle(record);
        repository.log(record.vehicleId, "KILLED_TO_GARAGE", "system", "removalReason=" + reason.name());
        // Both a destroyed event and a stored event are posted, each with its own copy.
        MinecraftForge.EVENT_BUS.post(new GenesisVehicleDestroyedEvent(record.copy()));
        MinecraftForge.EVENT_BUS.post(new GenesisVehicleStoredEvent(record.copy()));
        logger.info("Vehicle {} ({}) returned to garage after entity removal reason {}.",
                record.vehicleId, record.plate, reason);
        return true;
    }

    /**
     * Picks the candidate with the smallest distance. The INSPECT audit entry is written for the
     * found record even when an inspection bridge then replaces the result.
     */
    public VehicleInspectionResult inspectNearestVehicle(ServerPlayer player, double radius) {
        long now = System.currentTimeMillis();
        Optional<VehicleRecord> nearest = nearbyCandidates(player, radius).stream()
                .min(Comparator.comparingDouble(InspectionCandidate::distance))
                .map(InspectionCandidate::record);

        if (nearest.isEmpty()) {
            return VehicleInspectionResult.notFound("no_vehicle_nearby");
        }

        VehicleInspectionResult result = VehicleInspectionResult.found(nearest.get());
        repository.log(nearest.get().vehicleId, "INSPECT", player.m_36316_().getName(), "radius=" + radius + ", at=" + now);
        return bridges.inspectionBridge()
                .map(bridge -> bridge.inspect(player, nearest.get()))
                .orElse(result);
    }

    /**
     * Returns every matched vehicle, nearest first, and writes no audit entries, unlike
     * inspectNearestVehicle. Each record goes through the inspection bridge when one is present.
     */
    public List<VehicleInspectionResult> inspectNearbyVehicles(ServerPlayer player, double radius) {
        return nearbyCandidates(player, radius).stream()
                .sorted(Comparator.comparingDouble(InspectionCandidate::distance))
                .map(InspectionCandidate::record)
                .map(record -> bridges.inspectionBridge()
                        .map(bridge -> bridge.inspect(player, record))
                        .orElseGet(() -> VehicleInspectionResult.found(record)))
                .toList();
    }

    /**
     * A registry lookup only: no world access and no log entry.
     */
    public VehicleInspectionResult inspectVehicleByPlate(String plate) {
        return registry.getByPlate(plate)
                .map(VehicleInspectionResult::found)
                .orElseGet(() -> VehicleInspectionResult.notFound("plate_not_found"));
    }

    /**
     * Normalizes, then validates the plate, throwing
     * IllegalArgumentException("invalid_or_duplicate_plate") before anything is stored. An
     * existing non-zero createdAt is kept. The caller receives a copy of the record.
     */
    public VehicleRecord registerVehicle(VehicleRecord record) {
        record.normalize();
        validateRegistrationPlate(record);
        long now = System.currentTimeMillis();
        if (record.createdAt == 0L) record.createdAt = now;
        record.updatedAt = now;
        registry.put(record);
        repository.saveVehicle(record);
        MinecraftForge.EVENT_BUS.post(new GenesisVehicleRegisteredEvent(record.copy()));
        return record.copy();
    }

    /**
     * Registers the MTS vehicle the player is looking at within the radius. With storeInGarage,
     * the entity is stored through the adapter and the record starts in GARAGE. Otherwise the
     * entity stays in the world, gets the record's state and plate applied, and is bound and
     * cached as SPAWNED. Checks run in order: player, target, existing binding, occupants (only
     * when storing), unwrap, then plate.
     */
    public VehicleRegistrationResult registerLookedVehicle(
            ServerPlayer player,
            double radius,
            VehicleRecord baseRecord,
            boolean storeInGarage
    ) {
        if (player == null) return VehicleRegistrationResult.fail("player_required");

        Entity entity = findLookedAtMtsVehicle(player, radius).orElse(null);
        if (entity == null) return VehicleRegistrationResult.fail("no_mts_vehicle_in_sight");

        Optional<UUID> entityUuid = mtsAdapter.getEntityUuid(entity);
        if (entityUuid.isPresent() && registry.getByEntityUuid(entityUuid.get()).isPresent()) {
            return VehicleRegistrationResult.fail("vehicle_already_registered");
        }
        if (storeInGarage && mtsAdapter.hasOccupants(entity)) {
            return VehicleRegistrationResult.fail("vehicle_has_occupants");
        }

        EntityVehicleF_Physics mtsVehicle = mtsAdapter.unwrapVehicle(entity).orElse(null);
        if (mtsVehicle == null) return VehicleRegistrationResult.fail("not_mts_vehicle");

        // The base record is copied, so the caller's instance is never changed. The entity's
        // runtime data is applied next, and then fresh ids and timestamps overwrite those fields.
        VehicleRecord record = baseRecord == null ? new VehicleRecord() : baseRecord.copy();
        mtsAdapter.applyRuntimeToRecord(mtsVehicle, record);
        long now = System.currentTimeMillis();
        record.vehicleId = UUID.randomUUID();
        record.keyUuid = UUID.randomUUID();
        record.createdAt = now;
        record.updatedAt = now;
        record.lastSpawnedAt = storeInGarage ? 0L : now;
        record.lastStoredAt = storeInGarage ? now : 0L;
        record.state = storeInGarage ? VehicleState.GARAGE : VehicleState.SPAWNED;
        record.normalize();
        if (!isRegistrationPlateValid(record)) {
            return VehicleRegistrationResult.fail("invalid_or_duplicate_plate");
        }
        // After a successful store, the key UUID is replaced once more and the entity's UUID is
        // unbound from the registry.
        if (storeInGarage) {
            if (!mtsAdapter.store(entity, record)) {
                return VehicleRegistrationResult.fail("not_mts_vehicle");
            }
            record.keyUuid = UUID.randomUUID();
            record.state = VehicleState.GARAGE;
            record.lastStoredAt = System.currentTimeMillis();
            mtsAdapter.getEntityUuid(entity).ifPresent(registry::unbindEntity);
        } else {
            mtsAdapter.applyRecordState(mtsVehicle, record);
            entityUuid.ifPresent(uuid -> registry.bindEntity(record.vehicleId, uuid));
            liveEntitiesByVehicleId.put(record.vehicleId, entity);
        }
        record.updatedAt = System.currentTimeMillis();
        registry.put(record);
        // The plate is applied only to an entity left in the world, after the record is already in
        // the registry.
        if (!storeInGarage) plateService.apply(entity, record);
        repository.saveVehicle(record);
        repository.log(record.vehicleId, "REGISTER_LOOKED", player.m_36316_().getName(), "storeInGarage=" + storeInGarage);
        MinecraftForge.EVENT_BUS.post(new GenesisVehicleRegisteredEvent(record.copy()));
        return VehicleRegistrationResult.ok(record);
    }

    /**
     * Clones a template record that holds an mtsData snapshot into a new GARAGE vehicle; nothing
     * is spawned. When ownerRecord is non-null it supplies the owner, plate, garage, and any
     * non-blank type and permission fields. Both access sets are replaced with new empty
     * concurrent sets, so the clone inherits no access grants.
     */
    public VehicleRegistrationResult registerVehicleFromTemplate(UUID templateVehicleId, VehicleRecord ownerRecord) {
        VehicleRecord template = registry.getLive(templateVehicleId).orElse(null);
        if (template == null) return VehicleRegistrationResult.fail("template_not_found");
        // A null or blank mtsData is treated as having no full snapshot.
        if (template.mtsData == null || template.mtsData.isBlank()) {
            return VehicleRegistrationResult.fail("template_without_full_snapshot");
        }

        VehicleRecord record = template.copy();
        copyOwnership(ownerRecord, record);
        long now = System.currentTimeMillis();
        record.vehicleId = UUID.randomUUID();
        record.keyUuid = UUID.randomUUID();
        record.state = VehicleState.GARAGE;
        record.createdAt = now;
        record.updatedAt = now;
        record.lastSpawnedAt = 0L;
        record.lastStoredAt = now;
        record.accessCharacterUids = ConcurrentHashMap.newKeySet();
        record.accessAccountUuids = ConcurrentHashMap.newKeySet();
        record.normalize();
        // The plate checked here is the owner record's when one was given, otherwise the
        // template's.
        if (!isRegistrationPlateValid(record)) {
            return VehicleRegistrationResult.fail("invalid_or_duplicate_plate");
        }

        registry.put(record);
        repository.saveVehicle(record);
        repository.log(record.vehicleId, "CLONE_TEMPLATE", "system", "template=" + templateVehicleId);
        MinecraftForge.EVENT_BUS.post(new GenesisVehicleRegisteredEvent(record.copy()));
        return VehicleRegistrationResult.ok(record);
    }

    /**
     * Throwing form used by registerVehicle; the looked-at and template paths use the boolean form
     * and return a failure result instead.
     */
    private void validateRegistrationPlate(VehicleRecord record) {
        if (!isRegistrationPlateValid(record)) {
            throw new IllegalArgumentException("invalid_or_duplicate_plate");
        }
    }

    /**
     * A blank plate is accepted and stored as empty without the format or availability checks, so
     * any number of vehicles can have no plate. A non-blank plate must pass both checks; on
     * success the record keeps the normalized form, and on failure its plate is left as it was.
     */
    private boolean isRegistrationPlateValid(VehicleRecord record) {
        String normalized = plateService.normalize(record.plate);
        if (normalized.isBlank()) {
            record.plate = "";
            return true;
        }
        if (!plateService.isValid(normalized)) return false;
        if (!registry.isPlateAvailable(normalized, record.vehicleId)) return false;
        record.plate = normalized;
        return true;
    }

    /**
     * Adds each identifier that is non-null and non-blank. The character UUID, character uid and
     * DNI id all go into the same accessCharacterUids set as strings, so granting the same value
     * twice adds nothing. Returns false only for an unknown vehicle.
     */
    public boolean grantVehicleAccess(UUID vehicleId, UUID accountUuid, UUID characterUuid, String characterUid, String dniId) {
        VehicleRecord record = registry.getLive(vehicleId).orElse(null);
        if (record == null) return false;
        record.normalize();
        if (accountUuid != null) record.accessAccountUuids.add(accountUuid);
        if (characterUuid != null) record.accessCharacterUids.add(characterUuid.toString());
        if (characterUid != null && !characterUid.isBlank()) record.accessCharacterUids.add(characterUid);
        if (dniId != null && !dniId.isBlank()) record.accessCharacterUids.add(dniId);
        record.updatedAt = System.currentTimeMillis();
        registry.put(record);
        repository.saveVehicle(record);
        repository.log(vehicleId, "ACCESS_GRANT", "system",
                "account=" + accountUuid + ", character=" + characterUuid + ", dni=" + dniId);
        return true;
    }

    /**
     * Removes from the same two sets that grantVehicleAccess fills; removing an absent entry does
     * nothing. The record is still saved and logged even when nothing changed.
     */
    public boolean revokeVehicleAccess(UUID vehicleId, UUID accountUuid, UUID characterUuid, String characterUid, String dniId) {
        VehicleRecord record = registry.getLive(vehicleId).orElse(null);
        if (record == null) return false;
        record.normalize();
        if (accountUuid != null) record.accessAccountUuids.remove(accountUuid);
        if (characterUuid != null) record.accessCharacterUids.remove(characterUuid.toString());
        if (characterUid != null && !characterUid.isBlank()) record.accessCharacterUids.remove(characterUid);
        if (dniId != null && !dniId.isBlank()) record.accessCharacterUids.remove(dniId);
        record.updatedAt = System.currentTimeMillis();
        registry.put(record);
        repository.saveVehicle(record);
        repository.log(vehicleId, "ACCESS_REVOKE", "system",
                "account=" + accountUuid + ", character=" + characterUuid + ", dni=" + dniId);
        return true;
    }

    /**
     * The live entity, when cached or found by a scan, is locked or unlocked before the record is
     * saved; with no live entity only the record changes. Returns false only for an unknown
     * vehicle.
     */
    public boolean setVehicleLocked(UUID vehicleId, boolean locked) {
        VehicleRecord record = registry.getLive(vehicleId).orElse(null);
        if (record == null) return false;
        record.locked = locked;
        record.updatedAt = System.currentTimeMillis();
        Object entity = liveEntitiesByVehicleId.get(vehicleId);
        if (entity == null) entity = findLiveEntityByVehicleId(vehicleId).orElse(null);
        if (entity != null) mtsAdapter.setLocked(entity, locked);
        registry.put(record);
        repository.saveVehicle(record);
        repository.log(vehicleId, locked ? "LOCK" : "UNLOCK", "system", "locked=" + locked);
        return true;
    }

    /**
     * Binds the entity's UUID to the vehicle, caches the entity and applies the plate when the
     * record exists. An entity without a readable UUID is ignored entirely.
     */
    public void rememberEntity(UUID vehicleId, Object entity) {
        mtsAdapter.getEntityUuid(entity).ifPresent(entityUuid -> {
            registry.bindEntity(vehicleId, entityUuid);
            liveEntitiesByVehicleId.put(vehicleId, entity);
            registry.get(vehicleId).ifPresent(record -> plateService.apply(entity, record));
        });
    }

    /**
     * Links a joining MTS entity to a record. A direct binding by entity UUID wins. Otherwise the
     * pack, system and sub names must match a SPAWNED or SPAWNING record in the same world, with
     * the m_20275_ value to the record position at most 256.0; the record with the smallest such
     * value is chosen.
     */
    public void handleEntityJoin(Object entity) {
        if (!(entity instanceof Entity forgeEntity) || !mtsAdapter.isMtsVehicleEntity(entity)) return;
        Optional<VehicleRecord> direct = getVehicleByMtsEntity(entity);
        if (direct.isPresent()) {
            rememberEntity(direct.get().vehicleId, entity);
            return;
        }

        Optional<VehicleIdentity> identity = mtsAdapter.readIdentity(entity);
        if (identity.isEmpty()) return;
        registry.all().stream()
                .filter(record -> record.state == VehicleState.SPAWNED || record.state == VehicleState.SPAWNING)
                .filter(record -> sameIdentity(record, identity.get()))
                .filter(record -> isInRecordWorld(record, forgeEntity.m_9236_()))
                .filter(record -> forgeEntity.m_20275_(record.x, record.y, record.z) <= 256.0D)
                .min(Comparator.comparingDouble(record -> forgeEntity.m_20275_(record.x, record.y, record.z)))
                .ifPresent(record -> rememberEntity(record.vehicleId, entity));
    }

    /**
     * Runs as the queued SPAWN task. A SPAWNED record is refused only if its entity is found or
     * its chunk is unloaded; otherwise it is a ghost and is reset to GARAGE so the spawn can go
     * ahead. The record is marked SPAWNING and saved before the adapter call, so start can recover
     * it if the spawn never finishes.
     */
    private void doSpawn(UUID vehicleId, SpawnLocation location, CompletableFuture<SpawnResult> future) {
        VehicleRecord record = registry.getLive(vehicleId).orElse(null);
        if (record == null) {
            future.complete(SpawnResult.fail(vehicleId, "unknown_vehicle"));
            return;
        }
        if (record.state == VehicleState.SPAWNED) {
            if (findLiveEntityByVehicleId(vehicleId).isPresent() || isChunkUnloaded(record)) {
                future.complete(SpawnResult.fail(vehicleId, "already_spawned"));
                return;
            }
            markSpawnedGhostAsGarage(record, "spawn_repair");
        }

        MinecraftServer currentServer = server;
        if (currentServer == null) {
            future.complete(SpawnResult.fail(vehicleId, "server_not_ready"));
            return;
        }
        ServerLevel level = currentServer.m_129880_(location.dimension());
        if (level == null) {
            future.complete(SpawnResult.fail(vehicleId, "world_not_loaded"));
            return;
        }
        // Each coordinate is floored before the int cast, so x = -0.5 gives block -1 rather than
        // the 0 a plain cast would give.
        if (!level.m_46749_(new BlockPos((int) Math.floor(location.x()), (int) Math.floor(location.y()), (int) Math.floor(location.z())))) {
            future.complete(SpawnResult.fail(vehicleId, "chunk_not_loaded"));
            return;
        }

        // A missing key UUID is generated here. With lockOnSpawn the record is locked both before
        // and after the adapter spawn.
        if (record.keyUuid == null) record.keyUuid = UUID.randomUUID();
        if (config.keys.lockOnSpawn) record.locked = true;
        record.state = VehicleState.SPAWNING;
        record.world = location.dimension().m_135782_().toString();
        record.x = location.x();
        record.y = location.y();
        record.z = location.z();
        record.yaw = location.yaw();
        record.pitch = location.pitch();
        record.updatedAt = System.currentTimeMillis();
        registry.put(record);
        repository.saveVehicle(record);

        Optional<UUID> entityUuid;
        // On an exception the record is rolled back to GARAGE and the exception is rethrown;
        // spawnVehicle's task then turns it into a failed result.
        try {
            entityUuid = mtsAdapter.spawn(level, record, location);
        } catch (RuntimeException exception) {
            restoreStableState(record, VehicleState.GARAGE, "spawn_exception");
            throw exception;
        }
        if (entityUuid.isEmpty()) {
            restoreStableState(record, VehicleState.GARAGE, "mts_spawn_failed");
            future.complete(SpawnResult.fail(vehicleId, "mts_spawn_failed"));
            return;
        }

        // The entity is bound only after a successful spawn, so a failed spawn leaves no binding.
        record.state = VehicleState.SPAWNED;
        record.lastSpawnedAt = System.currentTimeMillis();
        record.updatedAt = record.lastSpawnedAt;
        if (config.keys.lockOnSpawn) record.locked = true;
        registry.put(record);
        registry.bindEntity(vehicleId, entityUuid.get());
        repository.saveVehicle(record);
        MinecraftForge.EVENT_BUS.post(new GenesisVehicleSpawnedEvent(record.copy(), entityUuid.get()));
        future.complete(SpawnResult.ok(vehicleId, entityUuid.get()));
    }

    /**
     * Returns false when there is no server or no level matches record.world, so an unknown world
     * counts as loaded. The first matching level decides the result.
     */
    private boolean isChunkUnloaded(VehicleRecord record) {
        MinecraftServer currentServer = server;
        if (currentServer == null) return false;
        for (ServerLevel level : currentServer.m_129785_()) {
            if (!level.m_46472_().m_135782_().toString().equals(record.world)) continue;
            return !level.m_46749_(new BlockPos((int) Math.floor(record.x), (int) Math.floor(record.y), (int) Math.floor(record.z)));
        }
        return false;
    }

    /**
     * Clears the binding and the cache entry, then resets the record to GARAGE and logs
     * GHOST_REPAIR with the given actor.
     */
    private void markSpawnedGhostAsGarage(VehicleRecord record, String actor) {
        registry.getEntityUuid(record.vehicleId).ifPresent(registry::unbindEntity);
        liveEntitiesByVehicleId.remove(record.vehicleId);
        record.state = VehicleState.GARAGE;
        record.lastStoredAt = System.currentTimeMillis();
        record.updatedAt = record.lastStoredAt;
        record.normalize();
        registry.put(record);
        repository.saveVehicle(record);
        repository.log(record.vehicleId, "GHOST_REPAIR", actor, "missing_live_entity=true");
    }

    /**
     * Runs as the queued STORE task. The entity must be cached or found, and must have no
     * occupants. The state is set to STORING and saved, and a removal marker is set before the
     * adapter call, so the entity's removal does not trigger the kill path. A store that fails or
     * throws clears the marker and restores SPAWNED.
     */
    private void doStore(UUID vehicleId, CompletableFuture<StoreResult> future) {
        VehicleRecord record = registry.getLive(vehicleId).orElse(null);
        if (record == null) {
            future.complete(StoreResult.fail(vehicleId, "unknown_vehicle"));
            return;
        }

        Object entity = liveEntitiesByVehicleId.get(vehicleId);
        if (entity == null) entity = findLiveEntityByVehicleId(vehicleId).orElse(null);
        if (entity == null) {
            future.complete(StoreResult.fail(vehicleId, "entity_not_loaded"));
            return;
        }
        if (mtsAdapter.hasOccupants(entity)) {
            future.complete(StoreResult.fail(vehicleId, "vehicle_has_occupants"));
            return;
        }

        record.state = VehicleState.STORING;
        record.updatedAt = System.currentTimeMillis();
        registry.put(record);
        repository.saveVehicle(record);

        suppressIntentionalRemoval(entity);
        boolean stored;
        try {
            stored = mtsAdapter.store(entity, record);
        } catch (RuntimeException exception) {
            clearIntentionalRemoval(entity);
            restoreStableState(record, VehicleState.SPAWNED, "store_exception");
            throw exception;
        }
        if (!stored) {
            clearIntentionalRemoval(entity);
            restoreStableState(record, VehicleState.SPAWNED, "mts_store_failed");
            future.complete(StoreResult.fail(vehicleId, "not_mts_vehicle"));
            return;
        }

        record.state = VehicleState.GARAGE;
        record.lastStoredAt = System.currentTimeMillis();
        record.updatedAt = record.lastStoredAt;
        // Unbinding by the entity's own UUID and then dropping the cache entry leave no link from
        // the vehicle to the stored entity.
        mtsAdapter.getEntityUuid(entity).ifPresent(registry::unbindEntity);
        liveEntitiesByVehicleId.remove(vehicleId);
        registry.put(record);
        repository.saveVehicle(record);
        MinecraftForge.EVENT_BUS.post(new GenesisVehicleStoredEvent(record.copy()));
        future.complete(StoreResult.ok(vehicleId));
    }

    /**
     * Writes the fallback state and logs the reason with the state appended, for example
     * "mts_spawn_failed -> GARAGE".
     */
    private void restoreStableState(VehicleRecord record, VehicleState state, String reason) {
        record.state = state;
        record.updatedAt = System.currentTimeMillis();
        registry.put(record);
        repository.saveVehicle(record);
        repository.log(record.vehicleId, "TRANSITION_ROLLBACK", "system", reason + " -> " + state);
    }

    /**
     * Shared by impound, release and destroy. On the server thread it can store the live entity
     * first, failing with mts_store_failed if that store does not succeed. It then sets the state,
     * stamps lastStoredAt only for GARAGE, saves, and posts the event that matches the new state.
     * The future completes before the STATE audit entry is written.
     */
    private CompletableFuture<VehicleStateChangeResult> changeState(
            UUID vehicleId,
            VehicleState state,
            String message,
            boolean removeLiveEntity
    ) {
        CompletableFuture<VehicleStateChangeResult> future = new CompletableFuture<>();
        MinecraftServer currentServer = server;
        if (currentServer == null) {
            future.complete(VehicleStateChangeResult.fail(vehicleId, state, "server_not_ready"));
            return future;
        }
        currentServer.execute(() -> {
            VehicleRecord record = registry.getLive(vehicleId).orElse(null);
            if (record == null) {
                future.complete(VehicleStateChangeResult.fail(vehicleId, state, "unknown_vehicle"));
                return;
            }

            if (removeLiveEntity && !removeLiveEntity(vehicleId, record)) {
                future.complete(VehicleStateChangeResult.fail(vehicleId, state, "mts_store_failed"));
                return;
            }

            record.state = state;
            record.updatedAt = System.currentTimeMillis();
            if (state == VehicleState.GARAGE) record.lastStoredAt = record.updatedAt;
            registry.put(record);
            repository.saveVehicle(record);
            VehicleRecord snapshot = record.copy();
            if (state == VehicleState.IMPOUNDED) {
                MinecraftForge.EVENT_BUS.post(new GenesisVehicleImpoundedEvent(snapshot));
            } else if (state == VehicleState.GARAGE) {
                MinecraftForge.EVENT_BUS.post(new GenesisVehicleReleasedEvent(snapshot));
            } else if (state == VehicleState.DESTROYED) {
                MinecraftForge.EVENT_BUS.post(new GenesisVehicleDestroyedEvent(snapshot));
            }
            future.complete(VehicleStateChangeResult.ok(vehicleId, state));
            repository.log(vehicleId, "STATE", "system", message);
        });
        return future;
    }

    /**
     * Returns true when no live entity is found, since there is nothing to remove. Otherwise it
     * uses the same mark, store, unbind sequence as doStore; a failed store clears the marker and
     * returns false with the binding kept.
     */
    private boolean removeLiveEntity(UUID vehicleId, VehicleRecord record) {
        Object entity = liveEntitiesByVehicleId.get(vehicleId);
        if (entity == null) entity = findLiveEntityByVehicleId(vehicleId).orElse(null);
        if (entity == null) return true;
        suppressIntentionalRemoval(entity);
        if (mtsAdapter.store(entity, record)) {
            mtsAdapter.getEntityUuid(entity).ifPresent(registry::unbindEntity);
            liveEntitiesByVehicleId.remove(vehicleId);
            return true;
        } else {
            clearIntentionalRemoval(entity);
            return false;
        }
    }

    /**
     * Prunes expired markers on each call so the map stays small, then marks the entity's UUID for
     * 10 000 ms. An entity without a readable UUID gets no marker.
     */
    private void suppressIntentionalRemoval(Object entity) {
        long now = System.currentTimeMillis();
        intentionalEntityRemovals.entrySet().removeIf(entry -> entry.getValue() < now);
        mtsAdapter.getEntityUuid(entity).ifPresent(uuid -> intentionalEntityRemovals.put(uuid, now + 10_000L));
    }

    private void clearIntentionalRemoval(Object entity) {
        mtsAdapter.getEntityUuid(entity).ifPresent(intentionalEntityRemovals::remove);
    }

    /**
     * First looks for the bound entity UUID across every entity of every level and caches a match.
     * If the vehicle is unbound or that UUID is not found, it falls back to matching by record
     * identity and position.
     */
    private Optional<Object> findLiveEntityByVehicleId(UUID vehicleId) {
        Optional<UUID> entityUuid = registry.getEntityUuid(vehicleId);
        if (server == null) return Optional.empty();
        if (entityUuid.isPresent()) {
            for (ServerLevel level : server.m_129785_()) {
                for (Entity entity : level.m_142646_().m_142273_()) {
                    Optional<UUID> mtsUuid = mtsAdapter.getEntityUuid(entity);
                    if (mtsUuid.isPresent() && mtsUuid.get().equals(entityUuid.get())) {
                        liveEntitiesByVehicleId.put(vehicleId, entity);
                        return Optional.of(entity);
                    }
                }
            }
        }

        VehicleRecord record = registry.getLive(vehicleId).orElse(null);
        return record == null ? Optional.empty() : findLiveEntityByRecord(record);
    }

    /**
     * Requires a non-null server; its only caller checks that first. It searches the levels of the
     * record's world for MTS entities with the same pack, system and sub names. Among those whose
     * m_20275_ value to the record position is at most 256.0, the smallest wins, and a tie keeps
     * the first one found because of the >= test. The winner is cached and bound, so later lookups
     * take the UUID path.
     */
    private Optional<Object> findLiveEntityByRecord(VehicleRecord record) {
        double maxDistanceSquared = 256.0D;
        Entity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (ServerLevel level : server.m_129785_()) {
            if (!isInRecordWorld(record, level)) continue;
            for (Entity entity : level.m_142646_().m_142273_()) {
                if (!mtsAdapter.isMtsVehicleEntity(entity)) continue;
                Optional<VehicleIdentity> identity = mtsAdapter.readIdentity(entity);
                if (identity.isEmpty() || !sameIdentity(record, identity.get())) continue;
                double distance = entity.m_20275_(record.x, record.y, record.z);
                if (distance > maxDistanceSquared || distance >= nearestDistance) continue;
                nearest = entity;
                nearestDistance = distance;
            }
        }
        if (nearest == null) return Optional.empty();

        liveEntitiesByVehicleId.put(record.vehicleId, nearest);
        mtsAdapter.getEntityUuid(nearest).ifPresent(uuid -> registry.bindEntity(record.vehicleId, uuid));
        return Optional.of(nearest);
    }

    /**
     * A blank record world matches every level, so a record without a world is searched for
     * everywhere.
     */
    private boolean isInRecordWorld(VehicleRecord record, Level level) {
        return record.world.isBlank() || record.world.equals(level.m_46472_().m_135782_().toString());
    }

    /**
     * All three names are compared ignoring case, and null is treated like an empty string, so a
     * null name on one side matches an empty one on the other.
     */
    private boolean sameIdentity(VehicleRecord record, VehicleIdentity identity) {
        return equalsIgnoreCase(record.packId, identity.packId())
                && equalsIgnoreCase(record.systemName, identity.systemName())
                && equalsIgnoreCase(record.subName, identity.subName());
    }

    private boolean equalsIgnoreCase(String first, String second) {
        return (first == null ? "" : first).equalsIgnoreCase(second == null ? "" : second);
    }

    /**
     * Collects MTS entities other than the player inside the player's box grown by the radius,
     * raised to at least 2.0. It returns the one with the lowest lookScore and drops entities
     * scored Double.MAX_VALUE.
     */
    private Optional<Entity> findLookedAtMtsVehicle(ServerPlayer player, double radius) {
        double checkedRadius = Math.max(2.0D, radius);
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_().m_82541_();
        AABB area = player.m_20191_().m_82400_(checkedRadius);

        return level.m_6443_(Entity.class, area, entity -> entity != player && mtsAdapter.isMtsVehicleEntity(entity))
                .stream()
                .map(entity -> new LookCandidate(entity, lookScore(eye, look, entity, checkedRadius)))
                .filter(candidate -> candidate.score() < Double.MAX_VALUE)
                .min(Comparator.comparingDouble(LookCandidate::score))
                .map(LookCandidate::entity);
    }

    /**
     * Rejects the entity when forward is negative or greater than the radius, or when
     * perpendicular exceeds max(2.5, m_20205_ + 1.5). Otherwise perpendicular counts far more than
     * forward: perpendicular 1.0 at forward 8.0 scores 10.4, while perpendicular 0.5 at forward
     * 20.0 scores 6.0 and wins.
     */
    private double lookScore(Vec3 eye, Vec3 look, Entity entity, double radius) {
        Vec3 center = entity.m_20191_().m_82399_();
        Vec3 delta = center.m_82546_(eye);
        double forward = delta.m_82526_(look);
        if (forward < 0.0D || forward > radius) return Double.MAX_VALUE;
        double perpendicular = delta.m_82546_(look.m_82490_(forward)).m_82553_();
        double allowedWidth = Math.max(2.5D, entity.m_20205_() + 1.5D);
        if (perpendicular > allowedWidth) return Double.MAX_VALUE;
        return perpendicular * 10.0D + forward * 0.05D;
    }

    /**
     * A null source leaves the target unchanged. Owner fields, plate and garageId are copied even
     * when null, while vehicleType, modelPermission and typePermission keep the target's value
     * when the source's is null or blank.
     */
    private void copyOwnership(VehicleRecord source, VehicleRecord target) {
        if (source == null) return;
        target.ownerAccountUuid = source.ownerAccountUuid;
        target.ownerCharacterUuid = source.ownerCharacterUuid;
        target.ownerCharacterDniId = source.ownerCharacterDniId;
        target.ownerCharacterSlot = source.ownerCharacterSlot;
        target.ownerName = source.ownerName;
        target.ownerCharacterDisplayName = source.ownerCharacterDisplayName;
        target.plate = source.plate;
        target.vehicleType = source.vehicleType == null || source.vehicleType.isBlank() ? target.vehicleType : source.vehicleType;
        target.modelPermission = source.modelPermission == null || source.modelPermission.isBlank()
                ? target.modelPermission : source.modelPermission;
        target.typePermission = source.typePermission == null || source.typePermission.isBlank()
                ? target.typePermission : source.typePermission;
        target.garageId = source.garageId;
    }

    /**
     * Maps each MTS entity in a box around the player's block position, grown by the radius, to
     * its record, and drops entities without one. The stored distance comes from m_20280_ to the
     * player and is used only for ordering.
     */
    private List<InspectionCandidate> nearbyCandidates(ServerPlayer player, double radius) {
        ServerLevel level = player.m_284548_();
        AABB area = new AABB(player.m_20183_()).m_82400_(radius);
        return level.m_6443_(Entity.class, area, entity -> mtsAdapter.isMtsVehicleEntity(entity)).stream()
                .map(entity -> getVehicleByMtsEntity(entity)
                        .or(() -> registerRuntimeOnlyIfKnown(entity))
                        .map(record -> new InspectionCandidate(record, entity.m_20280_(player))))
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Only looks up; nothing is added to the registry. It reads the entity UUID from the runtime
     * snapshot and resolves an existing binding, as a fallback after getVehicleByMtsEntity finds
     * nothing.
     */
    private Optional<VehicleRecord> registerRuntimeOnlyIfKnown(Entity entity) {
        Optional<VehicleRuntimeSnapshot> snapshot = mtsAdapter.readRuntime(entity);
        if (snapshot.isEmpty()) return Optional.empty();
        return registry.getByEntityUuid(snapshot.get().entityUuid());
    }

    /**
     * Walks to the innermost cause and uses its message, or its simple class name when the message
     * is null; a wrapped NullPointerException with no message yields "NullPointerException".
     */
    private String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) current = current.getCause();
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * Pairs a record with its distance from the player so nearby inspections can be ordered.
     */
    private record InspectionCandidate(VehicleRecord record, double distance) {}

    /**
     * Pairs an entity with its lookScore for picking the looked-at vehicle.
     */
    private record LookCandidate(Entity entity, double score) {}
}
