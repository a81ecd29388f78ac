/*
 * Static entry point that other code calls. Each vehicle query or action first checks that a
 * service is active, then forwards to it unchanged; each bridge registration forwards to the
 * shared bridge registry. The mod sets the registry during construction and switches the service
 * in and out through activateService and deactivateService. A call made while no service is active
 * throws IllegalStateException. Both references are volatile and written under the class lock,
 * while reads take one unlocked snapshot into a local.
 */
package com.zalnetec.genesisvehicles.api;

import com.zalnetec.genesisvehicles.bridge.BridgeRegistry;
import com.zalnetec.genesisvehicles.bridge.VehicleCharacterBridge;
import com.zalnetec.genesisvehicles.bridge.VehicleEconomyBridge;
import com.zalnetec.genesisvehicles.bridge.VehicleInspectionBridge;
import com.zalnetec.genesisvehicles.bridge.VehiclePermissionBridge;
import com.zalnetec.genesisvehicles.service.VehicleService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class GenesisVehiclesAPI {

    /**
     * The value getApiVersion hands back to callers.
     */
    public static final String API_VERSION = "1.5";

    /**
     * Null whenever no server service is active.
     */
    private static volatile VehicleService service;
    private static volatile BridgeRegistry bridges;

    private GenesisVehiclesAPI() {
    }

    /**
     * Runs initializeBridges and then activateService as two separate locked steps, so a reader on
     * another thread can briefly see the new bridges together with the old service.
     */
    public static void initialize(VehicleService service, BridgeRegistry bridges) {
        initializeBridges(bridges);
        activateService(service);
    }

    public static synchronized void initializeBridges(BridgeRegistry bridges) {
        GenesisVehiclesAPI.bridges = bridges;
    }

    public static synchronized void activateService(VehicleService service) {
        GenesisVehiclesAPI.service = service;
    }

    /**
     * Identity check: only the currently active instance is cleared, so deactivating a service
     * that was already replaced leaves the newer one in place.
     */
    public static synchronized void deactivateService(VehicleService expectedService) {
        if (service == expectedService) {
            service = null;
        }
    }

    public static String getApiVersion() {
        return API_VERSION;
    }

    /**
     * Constant flags that do not read config or service state, so this works even when no service
     * is active; Map.ofEntries builds a new unmodifiable map on each call.
     */
    public static Map<String, Boolean> getCapabilities() {
        return Map.ofEntries(
                Map.entry("versioned_network_protocol", true),
                Map.entry("single_active_key_per_vehicle", false),
                Map.entry("single_active_original_key", true),
                Map.entry("multiple_active_copy_keys", true),
                Map.entry("plate_bound_keys", true),
                Map.entry("lock_on_spawn", true),
                Map.entry("return_to_garage_on_kill", true),
                Map.entry("ghost_spawn_recovery", true),
                Map.entry("destroyed_vehicle_recovery", true),
                Map.entry("fine_grained_mts_mixins", true),
                Map.entry("visual_plate_renderer", true),
                Map.entry("atomic_json_storage", true),
                Map.entry("write_ahead_journal", true),
                Map.entry("transient_vehicle_states", true),
                Map.entry("runtime_diagnostics", true)
        );
    }

    /**
     * The lookups below return exactly what the service returns; none of them copies records or
     * catches exceptions.
     */
    public static Optional<VehicleRecord> getVehicleById(UUID vehicleId) {
        return service().getVehicleById(vehicleId);
    }

    public static Optional<VehicleRecord> getVehicleByPlate(String plate) {
        return service().getVehicleByPlate(plate);
    }

    /**
     * One overload takes a character UUID, the other a String character uid; which records match
     * is up to the service.
     */
    public static List<VehicleRecord> getVehiclesByCharacter(UUID characterUuid) {
        return service().getVehiclesByCharacter(characterUuid);
    }

    public static List<VehicleRecord> getVehiclesByCharacter(String characterUid) {
        return service().getVehiclesByCharacter(characterUid);
    }

    public static List<VehicleRecord> getVehiclesByOwner(UUID accountUuid) {
        return service().getVehiclesByOwner(accountUuid);
    }

    public static List<VehicleRecord> getAllVehicles() {
        return service().getAllVehicles();
    }

    public static GenesisDiagnosticsSnapshot getDiagnostics() {
        return service().diagnostics();
    }

    /**
     * Builds a full diagnostics snapshot and keeps only its metric list.
     */
    public static List<GenesisMetricSnapshot> getPerformanceMetrics() {
        return service().diagnostics().metrics();
    }

    /**
     * The parameter is a plain Object; how it is matched to a vehicle is left to the service.
     */
    public static Optional<VehicleRecord> getVehicleByMtsEntity(Object mtsEntity) {
        return service().getVehicleByMtsEntity(mtsEntity);
    }

    public static boolean hasValidKey(ServerPlayer player, UUID vehicleId) {
        return service().hasValidKey(player, vehicleId);
    }

    public static boolean hasOccupants(UUID vehicleId) {
        return service().hasOccupants(vehicleId);
    }

    /**
     * KeyType chooses whether the service builds an original or a copy key.
     */
    public static ItemStack createKey(UUID vehicleId, KeyType type) {
        return service().createKey(vehicleId, type);
    }

    public static ItemStack createKeyByPlate(String plate, KeyType type) {
        return service().createKeyByPlate(plate, type);
    }

    public static boolean invalidateKeys(UUID vehicleId) {
        return service().invalidateKeys(vehicleId);
    }

    public static boolean canPerform(ServerPlayer player, UUID vehicleId, VehicleAction action) {
        return service().canPerform(player, vehicleId, action);
    }

    /**
     * The returned future is the service's own; when no service is active, the call throws at once
     * instead of returning a failed future.
     */
    public static CompletableFuture<SpawnResult> spawnVehicle(UUID vehicleId, SpawnLocation location) {
        return service().spawnVehicle(vehicleId, location);
    }

    public static CompletableFuture<StoreResult> storeVehicle(UUID vehicleId) {
        return service().storeVehicle(vehicleId);
    }

    /**
     * Arguments are forwarded in this exact order: vehicle, account, character UUID, DNI id, slot.
     */
    public static CompletableFuture<TransferResult> transferVehicle(
            UUID vehicleId,
            UUID newOwnerAccountUuid,
            UUID newOwnerCharacterUuid,
            String newOwnerCharacterDniId,
            int newCharacterSlot
    ) {
        return service().transferVehicle(
                vehicleId,
                newOwnerAccountUuid,
                newOwnerCharacterUuid,
                newOwnerCharacterDniId,
                newCharacterSlot
        );
    }

    public static CompletableFuture<PlateChangeResult> changePlate(UUID vehicleId, String newPlate) {
        return service().changePlate(vehicleId, newPlate);
    }

    public static CompletableFuture<VehicleStateChangeResult> impoundVehicle(UUID vehicleId, String reason) {
        return service().impoundVehicle(vehicleId, reason);
    }

    public static CompletableFuture<VehicleStateChangeResult> releaseVehicle(UUID vehicleId, String reason) {
        return service().releaseVehicle(vehicleId, reason);
    }

    public static CompletableFuture<VehicleStateChangeResult> markVehicleDestroyed(UUID vehicleId, String reason) {
        return service().markVehicleDestroyed(vehicleId, reason);
    }

    public static CompletableFuture<VehicleStateChangeResult> recoverDestroyedVehicle(UUID vehicleId, String reason) {
        return service().recoverDestroyedVehicle(vehicleId, reason);
    }

    /**
     * removeLiveEntity and actor are passed through untouched.
     */
    public static CompletableFuture<VehicleDeletionResult> deleteVehicle(UUID vehicleId, boolean removeLiveEntity, String actor) {
        return service().deleteVehicle(vehicleId, removeLiveEntity, actor);
    }

    /**
     * Returns whatever count the service reports.
     */
    public static int repairSpawnedGhostVehicles() {
        return service().repairSpawnedGhostVehicles();
    }

    /**
     * The radius is passed on as given; its limits are checked only by the service, if at all.
     */
    public static VehicleInspectionResult inspectNearestVehicle(ServerPlayer player, double radius) {
        return service().inspectNearestVehicle(player, radius);
    }

    public static List<VehicleInspectionResult> inspectNearbyVehicles(ServerPlayer player, double radius) {
        return service().inspectNearbyVehicles(player, radius);
    }

    public static VehicleInspectionResult inspectVehicleByPlate(String plate) {
        return service().inspectVehicleByPlate(plate);
    }

    public static VehicleRecord registerVehicle(VehicleRecord record) {
        return service().registerVehicle(record);
    }

    public static VehicleRegistrationResult registerLookedVehicle(
            ServerPlayer player,
            double radius,
            VehicleRecord baseRecord,
            boolean storeInGarage
    ) {
        return service().registerLookedVehicle(player, radius, baseRecord, storeInGarage);
    }

    public static VehicleRegistrationResult registerVehicleFromTemplate(UUID templateVehicleId, VehicleRecord ownerRecord) {
        return service().registerVehicleFromTemplate(templateVehicleId, ownerRecord);
    }

    public static boolean grantVehicleAccess(UUID vehicleId, UUID accountUuid, UUID characterUuid, String characterUid, String dniId) {
        return service().grantVehicleAccess(vehicleId, accountUuid, characterUuid, characterUid, dniId);
    }

    public static boolean revokeVehicleAccess(UUID vehicleId, UUID accountUuid, UUID characterUuid, String characterUid, String dniId) {
        return service().revokeVehicleAccess(vehicleId, accountUuid, characterUuid, characterUid, dniId);
    }

    public static boolean setVehicleLocked(UUID vehicleId, boolean locked) {
        return service().setVehicleLocked(vehicleId, locked);
    }

    /**
     * Bridge registration needs only the registry, which the mod constructor sets, so it works
     * before any server service is active.
     */
    public static void registerPermissionBridge(VehiclePermissionBridge bridge) {
        bridges().registerPermissionBridge(bridge);
    }

    public static void registerCharacterBridge(VehicleCharacterBridge bridge) {
        bridges().registerCharacterBridge(bridge);
    }

    public static void registerEconomyBridge(VehicleEconomyBridge bridge) {
        bridges().registerEconomyBridge(bridge);
    }

    public static void registerInspectionBridge(VehicleInspectionBridge bridge) {
        bridges().registerInspectionBridge(bridge);
    }

    /**
     * The volatile field is read once into a local so the null check and the return see the same
     * value, even if another thread deactivates the service in between.
     */
    private static VehicleService service() {
        VehicleService current = service;
        if (current == null) {
            throw new IllegalStateException("Genesis Vehicles API is not initialized yet.");
        }
        return current;
    }

    /**
     * The same single read as service(), applied to the bridge registry.
     */
    private static BridgeRegistry bridges() {
        BridgeRegistry current = bridges;
        if (current == null) {
            throw new IllegalStateException("Genesis Vehicles bridges are not initialized yet.");
        }
        return current;
    }
}
