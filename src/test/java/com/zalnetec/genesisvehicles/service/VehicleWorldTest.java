/*
 * Drives the full vehicle lifecycle on a running dedicated server: registering, spawning, storing,
 * killing, repairing, locking, plate changes, state changes, template clones and diagnostics.
 * Spawn, store and state calls return CompletableFutures that complete on the server tick, so
 * helpers tick once and then read the future with getNow. The live MTS vehicle is reached through
 * the BuilderEntityExisting entity that carries it. A Listener registered on the Forge bus records
 * every GenesisVehicleEvent, and it is reused when a test restarts the host. History is checked by
 * stopping the host and parsing the saved data file.
 */
package com.zalnetec.genesisvehicles.service;

import static com.zalnetec.genesisvehicles.api.GenesisVehiclesAPI.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.zalnetec.genesisvehicles.api.*;
import com.zalnetec.genesisvehicles.events.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mcinterface1201.BuilderEntityExisting;
import mcinterface1201.WrapperPlayer;

import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.entities.instances.PartSeat;
import minecrafttransportsimulator.items.instances.ItemVehicle;
import minecrafttransportsimulator.jsondefs.JSONPartDefinition;
import minecrafttransportsimulator.packloading.PackParser;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.host.HostLauncher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VehicleWorldTest {
    @TempDir
    Path gameDir;
    private HostLauncher host;
    /**
     * A single instance lives for the whole test, so events from both runs of a restarting test
     * land in the same list unless it is cleared.
     */
    private final Listener events = new Listener();

    public static final class Listener {
        /**
         * A copy-on-write list lets tests stream over it while the listener may still be adding.
         */
        final List<GenesisVehicleEvent> posted = new CopyOnWriteArrayList<>();
        /**
         * -1 means no entity has joined yet. Each join overwrites the value, so it holds the
         * transient count from the latest join only.
         */
        volatile int transientOnJoin = -1;

        @SubscribeEvent
        public void onVehicleEvent(GenesisVehicleEvent event) {
            posted.add(event);
        }

        @SubscribeEvent
        public void onJoin(EntityJoinLevelEvent event) {
            transientOnJoin = getDiagnostics().transientVehicles();
        }
    }

    @BeforeEach
    void startHost() throws Exception {
        start("");
    }

    @AfterEach
    void stopHost() {
        host.stop();
    }

    /** Starts the host with damage reset on kill, and waits until the store has loaded. */
    private void start(String lifecycle) throws Exception {
        Path config = Files.createDirectories(gameDir.resolve("config"));
        // Extra lifecycle settings are appended after reset_damage_on_kill, so they must be
        // indented two spaces to stay inside the lifecycle block.
        Files.writeString(config.resolve("genesisvehicles.yaml"), "lifecycle:\n  reset_damage_on_kill: true\n" + lifecycle);
        host = new HostLauncher(gameDir, Dist.DEDICATED_SERVER);
        host.loadMods();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // stderr is captured only while the server starts; the "vehicle records." log line is the
        // signal that the store has loaded.
        System.setErr(new PrintStream(log, true));
        try {
            host.startServer();
            await(() -> log.toString().contains("vehicle records."));
        } finally {
            // Restored in finally, so a failed await does not leave stderr redirected for later
            // tests.
            System.setErr(err);
        }
        MinecraftForge.EVENT_BUS.register(events);
        // Only gvtest/sedan exists, so a record with any other system name cannot be built by MTS.
        PackParser.addItem(new ItemVehicle("gvtest", "sedan", ""));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times at 10 ms, then asserts once more, so a timeout shows up as a
        // failed assertTrue.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10L);
        }
        assertTrue(condition.getAsBoolean());
    }

    private UUID register(String plate, String systemName) {
        VehicleRecord record = new VehicleRecord();
        // Every record gets a fresh random owner, so owner lookups never collide between
        // registrations.
        record.ownerAccountUuid = UUID.randomUUID();
        record.packId = "gvtest";
        record.systemName = systemName;
        record.plate = plate;
        return registerVehicle(record).vehicleId;
    }

    private UUID register(String plate) {
        return register(plate, "sedan");
    }

    private VehicleRecord record(UUID vehicleId) {
        return getVehicleById(vehicleId).orElseThrow();
    }

    private SpawnLocation at(double x, double z) {
        // yaw 90 and pitch 5 are fixed so that spawned records can be checked against these exact
        // values.
        return SpawnLocation.of(host.overworld(), x, 64.0D, z, 90.0F, 5.0F);
    }

    private SpawnResult spawn(UUID vehicleId, SpawnLocation location) {
        var result = spawnVehicle(vehicleId, location);
        host.tick(1);
        // getNow(null) gives null if the single tick did not finish the spawn; live() then fails
        // on it.
        return result.getNow(null);
    }

    private StoreResult store(UUID vehicleId) {
        var result = storeVehicle(vehicleId);
        host.tick(1);
        return result.getNow(null);
    }

    /** The entity in the level that carries the spawned MTS vehicle. */
    private Entity live(SpawnResult result) throws Exception {
        // Checking success first makes a failed spawn report its message instead of failing later
        // on a null entity.
        assertTrue(result.success(), result.message());
        for (Entity entity : host.overworld().m_142646_().m_142273_()) {
            // Matches on the MTS vehicle's uniqueUUID, which the spawn result returns as
            // entityUuid.
            if (entity instanceof BuilderEntityExisting && vehicle(entity).uniqueUUID.equals(result.entityUuid().orElseThrow())) return entity;
        }
        // Returns null when no carrier entity has that UUID.
        return null;
    }

    private static EntityVehicleF_Physics vehicle(Entity entity) throws Exception {
        // Reads the private "entity" field of the builder to reach the wrapped MTS vehicle.
        Field field = BuilderEntityExisting.class.getDeclaredField("entity");
        field.setAccessible(true);
        return (EntityVehicleF_Physics) field.get(entity);
    }

    private int posted(Class<?> type) {
        return (int) events.posted.stream().filter(type::isInstance).count();
    }

    private JsonObject stopAndReadData() throws Exception {
        host.stop();
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/genesisvehicles-data.json"))).getAsJsonObject();
    }

    private static List<String> history(JsonObject data, UUID vehicleId) {
        // Keeps only this vehicle's entries, formatted as "action:message", in the order the file
        // lists them.
        return data.getAsJsonArray("history").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(entry -> entry.get("vehicle_id").getAsString().equals(vehicleId.toString()))
                .map(entry -> entry.get("action").getAsString() + ":" + entry.get("message").getAsString()).toList();
    }

    @Test
    void spawnPutsTheVehicleAtItsPlaceBoundAndLocked() throws Exception {
        UUID id = register("SPW-1");
        CompletableFuture<SpawnResult> queued = spawnVehicle(id, at(10.5D, -20.5D));
        // Not done before the tick: spawning runs on the server tick, not in the calling thread.
        assertFalse(queued.isDone());
        host.tick(1);
        Entity entity = live(queued.getNow(null));
        VehicleRecord record = record(id);
        assertEquals(VehicleState.SPAWNED, record.state);
        assertEquals("minecraft:overworld", record.world);
        assertEquals(List.of(10.5D, 64.0D, -20.5D, 90.0D, 5.0D), List.of(record.x, record.y, record.z, (double) record.yaw, (double) record.pitch));
        // Spawned vehicles start locked, and the live entity shares the record's key UUID.
        assertTrue(record.locked);
        EntityVehicleF_Physics vehicle = vehicle(entity);
        assertTrue(vehicle.lockedVar.isActive);
        assertEquals(record.keyUuid, vehicle.keyUUID);
        assertEquals(id, getVehicleByMtsEntity(entity).orElseThrow().vehicleId);
        // The spawned event is expected to be the last event posted.
        GenesisVehicleSpawnedEvent event = (GenesisVehicleSpawnedEvent) events.posted.get(events.posted.size() - 1);
        assertEquals(List.of(id, vehicle.uniqueUUID), List.of(event.getVehicle().vehicleId, event.getEntityUuid()));
        assertEquals("SPW-1", String.valueOf(entity.getCustomName()));

        // A second vehicle 2 blocks away checks that storing removes only the matching entity.
        Entity nextToIt = live(spawn(register("SPW-5"), at(12.5D, -20.5D)));
        assertTrue(store(id).success());
        assertTrue(entity.isRemoved());
        assertFalse(nextToIt.isRemoved());
    }

    @Test
    void spawnFailuresAnswerTheirMessage() throws Exception {
        UUID id = register("SPW-2");
        assertEquals("unknown_vehicle", spawn(UUID.randomUUID(), at(0.0D, 0.0D)).message());
        // The Nether level is not loaded in this test host, so the dimension cannot be resolved.
        assertEquals("world_not_loaded", spawn(id, new SpawnLocation(Level.NETHER, 0.0D, 64.0D, 0.0D, 0.0F, 0.0F)).message());
        // x 200 is in chunk 12, which is not loaded, so the spawn is refused.
        assertEquals("chunk_not_loaded", spawn(id, at(200.0D, 0.0D)).message());
        UUID unknownModel = register("SPW-3", "hovercraft");
        // "hovercraft" has no item registered, so MTS cannot build it and the record stays in
        // GARAGE.
        assertEquals("mts_spawn_failed", spawn(unknownModel, at(0.0D, 0.0D)).message());
        assertEquals(VehicleState.GARAGE, record(unknownModel).state);

        live(spawn(id, at(0.0D, 0.0D)));
        assertEquals("already_spawned", spawn(id, at(5.0D, 5.0D)).message());

        UUID queuedTwice = register("SPW-4");
        CompletableFuture<SpawnResult> first = spawnVehicle(queuedTwice, at(20.0D, 20.0D));
        // The second request is answered at once with a completed future, and it does not disturb
        // the first one.
        assertEquals("spawn_already_queued", spawnVehicle(queuedTwice, at(20.0D, 20.0D)).getNow(null).message());
        host.tick(1);
        assertTrue(first.getNow(null).success());
    }

    @Test
    void storeSavesTheLiveStateAndTakesTheVehicleOutOfTheWorld() throws Exception {
        UUID id = register("STO-1");
        Entity entity = live(spawn(id, at(4.0D, 4.0D)));
        EntityVehicleF_Physics vehicle = vehicle(entity);
        // Live changes before storing: new position, fuel 500 and damage 12.5. toggleLock unlocks
        // the vehicle, which was locked at spawn.
        vehicle.position.set(30.0D, 65.0D, 40.0D);
        vehicle.fuelTank.manuallySet("diesel", "mts", 500.0D);
        vehicle.damageVar.setTo(12.5D, true);
        vehicle.toggleLock();

        assertTrue(store(id).success());
        assertEquals(Entity.RemovalReason.DISCARDED, entity.m_146911_());
        VehicleRecord record = record(id);
        assertEquals(VehicleState.GARAGE, record.state);
        assertEquals(List.of(30.0D, 65.0D, 40.0D, 500.0D, 12.5D), List.of(record.x, record.y, record.z, record.fuel, record.damage));
        assertEquals("diesel", record.fuelFluid);
        assertFalse(record.locked);
        // mtsData is the serialized live snapshot, showing the fuel level and the unlocked flag.
        assertTrue(record.mtsData.contains("fluidLevel:500.0d") && record.mtsData.contains("locked:0b"), record.mtsData);
        // The snapshot leaves out both the entity UUID and the key UUID.
        assertFalse(record.mtsData.contains(vehicle.uniqueUUID.toString()) || record.mtsData.contains(record.keyUuid.toString()));
        assertEquals(List.of(1, 0), List.of(posted(GenesisVehicleStoredEvent.class), posted(GenesisVehicleDestroyedEvent.class)));
    }

    @Test
    void storeIsRefusedWithoutALiveEntityOrWithARider() throws Exception {
        UUID id = register("STO-2");
        // A registered vehicle that was never spawned has no entity to store.
        assertEquals("entity_not_loaded", store(id).message());
        PartSeat seat = new PartSeat(vehicle(live(spawn(id, at(6.0D, 6.0D)))), new JSONPartDefinition());
        // A seat without a rider does not count as an occupant.
        assertFalse(hasOccupants(id));
        seat.rider = new WrapperPlayer(new ServerPlayer(host.server(), host.overworld(), new GameProfile(UUID.randomUUID(), "rider")));
        assertTrue(hasOccupants(id));
        assertEquals("vehicle_has_occupants", store(id).message());
        // A refused store leaves the vehicle SPAWNED.
        assertEquals(VehicleState.SPAWNED, record(id).state);
    }

    @Test
    void killedVehicleReturnsToGarageUnlessTheSettingIsOff() throws Exception {
        UUID id = register("KIL-1");
        Entity entity = live(spawn(id, at(8.0D, 8.0D)));
        EntityVehicleF_Physics vehicle = vehicle(entity);
        vehicle.position.set(9.0D, 64.0D, 9.0D);
        // Damage is set to 40, and toggleLock unlocks the vehicle, so the checks below show what
        // the kill resets.
        vehicle.damageVar.setTo(40.0D, true);
        vehicle.toggleLock();
        entity.kill();
        VehicleRecord record = record(id);
        assertEquals(VehicleState.GARAGE, record.state);
        // x keeps the last live position (9), and damage drops to 0 because reset_damage_on_kill
        // is true in the YAML start() writes.
        assertEquals(List.of(9.0D, 0.0D), List.of(record.x, record.damage));
        // The record is locked again even though the live vehicle was unlocked before it died.
        assertTrue(record.locked);
        assertTrue(getVehicleByMtsEntity(entity).isEmpty());
        assertEquals(List.of(1, 1), List.of(posted(GenesisVehicleDestroyedEvent.class), posted(GenesisVehicleStoredEvent.class)));

        host.stop();
        events.posted.clear();
        // This restart keeps reset_damage_on_kill and adds return_to_garage_on_kill false.
        start("  return_to_garage_on_kill: false\n");
        UUID kept = register("KIL-2");
        live(spawn(kept, at(8.0D, 8.0D))).kill();
        // With the setting off, a killed vehicle stays SPAWNED and no events are posted.
        assertEquals(VehicleState.SPAWNED, record(kept).state);
        assertEquals(List.of(0, 0), List.of(posted(GenesisVehicleDestroyedEvent.class), posted(GenesisVehicleStoredEvent.class)));
    }

    @Test
    void spawnedRecordsWithoutALiveEntityAreRepairedToGarage() throws Exception {
        UUID ghost = register("GHO-1");
        UUID kept = register("GHO-2");
        // The ghost is removed at (-40,-40), in chunk (-3,-3), which stays loaded.
        live(spawn(ghost, at(-40.0D, -40.0D))).remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        live(spawn(kept, at(40.0D, 40.0D)));
        UUID unloaded = register("GHO-3");
        live(spawn(unloaded, at(-40.0D, 40.0D))).remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        // (-40,40) lies in chunk (-3,2): -40/16 = -2.5 floors to -3, and 40/16 = 2.5 floors to 2.
        // Marking that chunk unloaded hides the missing entity from the repair.
        host.overworld().setChunkLoaded(-3, 2, false);
        assertEquals(VehicleState.SPAWNED, record(ghost).state);
        // Only the ghost in a loaded chunk is repaired. The vehicle in the unloaded chunk keeps
        // SPAWNED, and kept still has its entity.
        assertEquals(1, repairSpawnedGhostVehicles());
        assertEquals(List.of(VehicleState.GARAGE, VehicleState.SPAWNED), List.of(record(ghost).state, record(kept).state));
        assertEquals("already_spawned", spawn(unloaded, at(0.0D, 0.0D)).message());
        assertEquals("entity_not_loaded", store(unloaded).message());
        assertEquals(VehicleState.SPAWNED, record(unloaded).state);
        // A second run finds nothing left to repair.
        assertEquals(0, repairSpawnedGhostVehicles());
        assertEquals(List.of("GHOST_REPAIR:missing_live_entity=true"), history(stopAndReadData(), ghost));
    }

    @Test
    void lockingASpawnedVehicleLocksItsLiveEntity() throws Exception {
        UUID id = register("LCK-1");
        EntityVehicleF_Physics vehicle = vehicle(live(spawn(id, at(12.0D, 12.0D))));
        assertTrue(setVehicleLocked(id, false));
        // Unlocking updates both the live vehicle and the record.
        assertFalse(vehicle.lockedVar.isActive || record(id).locked);
        assertTrue(setVehicleLocked(id, true));
        assertTrue(vehicle.lockedVar.isActive);
        // An unknown vehicle id returns false.
        assertFalse(setVehicleLocked(UUID.randomUUID(), true));
    }

    @Test
    void plateChangeIsCheckedFreesTheOldPlateAndShowsOnTheLiveVehicle() throws Exception {
        UUID id = register("OLD-1");
        UUID other = register("TAKEN");
        Entity entity = live(spawn(id, at(14.0D, 14.0D)));
        // " new 7 " is trimmed, its inner space removed and the result upper-cased to "NEW7", and
        // the live name follows.
        assertEquals("NEW7", changePlate(id, " new 7 ").getNow(null).plate());
        assertEquals("NEW7", String.valueOf(entity.getCustomName()));
        assertEquals("genesisvehicles_plate", entity.getCustomName().m_7383_().m_131189_());
        assertEquals(id, getVehicleByPlate("new7").orElseThrow().vehicleId);
        assertEquals(1, posted(GenesisVehiclePlateChangedEvent.class));
        // The old plate is freed, so another vehicle can take "old-1" straight away.
        assertTrue(changePlate(other, "old-1").getNow(null).success());

        assertEquals("invalid_plate", changePlate(id, "NO_GOOD").getNow(null).message());
        // A nine-character plate is refused as invalid.
        assertEquals("invalid_plate", changePlate(id, "ABCDEFGHI").getNow(null).message());
        // " old-1" now belongs to the other vehicle, so it is refused as already taken.
        assertEquals("plate_already_exists", changePlate(id, " old-1").getNow(null).message());
        // None of the refused changes touched the record.
        assertEquals("NEW7", record(id).plate);
    }

    @Test
    void stateChangesWriteTheirStatesEventsAndHistory() throws Exception {
        UUID id = register("STA-1");
        UUID previousOwner = record(id).ownerAccountUuid;
        UUID account = UUID.randomUUID();
        UUID character = UUID.randomUUID();
        assertTrue(transferVehicle(id, account, character, "DNI-9", 2).getNow(null).success());
        VehicleRecord owned = getVehiclesByOwner(account).get(0);
        assertEquals(List.of(id, character, "DNI-9", 2), List.of(owned.vehicleId, owned.ownerCharacterUuid, owned.ownerCharacterDniId, owned.ownerCharacterSlot));
        assertTrue(getVehiclesByOwner(previousOwner).isEmpty());

        Entity impounded = live(spawn(id, at(16.0D, 16.0D)));
        assertTrue(impoundVehicle(id, "parking").getNow(null).success());
        assertTrue(impounded.isRemoved());
        assertEquals(VehicleState.IMPOUNDED, record(id).state);
        // Recovery is refused unless the vehicle is DESTROYED.
        assertEquals("vehicle_not_destroyed", recoverDestroyedVehicle(id, "x").getNow(null).message());
        assertTrue(releaseVehicle(id, "paid").getNow(null).success());
        assertEquals(VehicleState.GARAGE, record(id).state);

        Entity destroyed = live(spawn(id, at(16.0D, 16.0D)));
        assertTrue(markVehicleDestroyed(id, "crash").getNow(null).success());
        assertTrue(destroyed.isRemoved());
        assertEquals(VehicleState.DESTROYED, record(id).state);
        // Recovering a destroyed vehicle puts it back in GARAGE.
        assertTrue(recoverDestroyedVehicle(id, "insurance").getNow(null).success());
        assertEquals(VehicleState.GARAGE, record(id).state);

        createKey(id, KeyType.ORIGINAL);
        assertTrue(deleteVehicle(id, true, "admin").getNow(null).success());
        assertTrue(getVehicleById(id).isEmpty());
        // Released counts 2 because both the release and the destroyed-recovery post it. Destroyed
        // counts 1, from markVehicleDestroyed.
        assertEquals(List.of(1, 1, 2, 1, 0), List.of(posted(GenesisVehicleTransferredEvent.class), posted(GenesisVehicleImpoundedEvent.class),
                posted(GenesisVehicleReleasedEvent.class), posted(GenesisVehicleDestroyedEvent.class), posted(GenesisVehicleStoredEvent.class)));

        UUID unknown = UUID.randomUUID();
        for (CompletableFuture<?> future : List.of(transferVehicle(unknown, account, character, "", 0),
                impoundVehicle(unknown, ""), releaseVehicle(unknown, ""), markVehicleDestroyed(unknown, ""),
                recoverDestroyedVehicle(unknown, ""), deleteVehicle(unknown, true, ""))) {
            // The results are compared through their string form, so each of the six operations
            // only needs to include unknown_vehicle somewhere in its answer.
            assertTrue(String.valueOf(future.getNow(null)).contains("unknown_vehicle"), String.valueOf(future.getNow(null)));
        }

        JsonObject data = stopAndReadData();
        // The transfer adds no history entry of its own; the list starts with the impound.
        assertEquals(List.of("STATE:impounded", "STATE:released", "STATE:destroyed", "RECOVER_DESTROYED:insurance",
                "DELETE:removeLiveEntity=true"), history(data, id));
        assertFalse(data.getAsJsonObject("vehicles").has(id.toString()));
        String keys = data.get("keys").toString();
        // The deleted vehicle's key stays in the keys section, and no key there has a true value.
        assertTrue(keys.contains(id.toString()) && !keys.contains("true"), keys);
    }

    @Test
    void templateClonesNeedAStoredSnapshotAndSpawnWithIt() throws Exception {
        VehicleRecord owner = new VehicleRecord();
        owner.ownerAccountUuid = UUID.randomUUID();
        owner.plate = "cln-1";
        // An unknown template id is refused.
        assertEquals("template_not_found", registerVehicleFromTemplate(UUID.randomUUID(), owner).message());
        UUID template = register("TPL-1");
        EntityVehicleF_Physics original = vehicle(live(spawn(template, at(18.0D, 18.0D))));
        // A spawned template that has never been stored has no full snapshot yet.
        assertEquals("template_without_full_snapshot", registerVehicleFromTemplate(template, owner).message());
        original.fuelTank.manuallySet("diesel", "mts", 321.0D);
        original.damageVar.setTo(7.0D, true);
        assertTrue(store(template).success());

        // The clone takes the template's stored snapshot but the owner's account and plate;
        // "cln-1" becomes "CLN-1".
        VehicleRegistrationResult result = registerVehicleFromTemplate(template, owner);
        assertTrue(result.success(), result.message());
        VehicleRecord clone = record(result.vehicleId());
        assertEquals(List.of(VehicleState.GARAGE, owner.ownerAccountUuid, "CLN-1"), List.of(clone.state, clone.ownerAccountUuid, clone.plate));
        assertEquals(record(template).mtsData, clone.mtsData);
        // The clone gets its own key instead of sharing the template's key.
        assertNotEquals(record(template).keyUuid, clone.keyUuid);

        EntityVehicleF_Physics copy = vehicle(live(spawn(clone.vehicleId, at(20.0D, 20.0D))));
        // Spawning the clone restores the fuel 321 and damage 7 that were stored with the
        // template.
        assertEquals(List.of("diesel", 321.0D, 7.0D), List.of(copy.fuelTank.getFluid(), copy.fuelTank.getFluidLevel(), copy.damageVar.currentValue));
    }

    private static List<Integer> counts(GenesisDiagnosticsSnapshot diagnostics) {
        // The order is: vehicle count, spawned count, pending actions, busy vehicles, transient
        // vehicles.
        return List.of(diagnostics.vehicleCount(), diagnostics.spawnedVehicleCount(), diagnostics.pendingActions(),
                diagnostics.busyVehicles(), diagnostics.transientVehicles());
    }

    @Test
    void diagnosticsCountVehiclesQueueStoreAndActions() throws Exception {
        UUID id = register("DIA-1");
        register("DIA-2");
        CompletableFuture<SpawnResult> queued = spawnVehicle(id, at(22.0D, 22.0D));
        GenesisDiagnosticsSnapshot waiting = getDiagnostics();
        // With the spawn only queued: 2 vehicles, 0 spawned, 1 pending action and 1 busy vehicle.
        assertEquals(List.of(2, 0, 1, 1, 0), counts(waiting));
        host.tick(1);
        live(queued.getNow(null));
        // While the entity joins the level the vehicle counts as transient.
        assertEquals(1, events.transientOnJoin);
        // After the tick the spawn is complete, so the pending, busy and transient counts are all
        // back to 0.
        assertEquals(List.of(2, 1, 0, 0, 0), counts(getDiagnostics()));
        assertTrue(store(id).success());
        assertEquals(0, getDiagnostics().spawnedVehicleCount());

        // The write counter is compared with the snapshot taken before the spawn, so this waits
        // until the store has saved at least once since then.
        await(() -> getDiagnostics().storage().writes() > waiting.storage().writes());
        assertTrue(getDiagnostics().storage().healthy());
        // One spawn and one store were queued, each with count 1 and no failures, and the metrics
        // list them in that order.
        assertEquals(List.of("queue_spawn 1/0", "queue_store 1/0"), getPerformanceMetrics().stream()
                .map(metric -> metric.operation() + " " + metric.count() + "/" + metric.failures()).toList());
    }
}
