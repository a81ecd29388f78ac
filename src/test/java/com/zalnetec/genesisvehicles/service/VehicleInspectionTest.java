/*
 * Boots a dedicated server for each test and checks vehicle inspection and looked-at registration
 * against live MTS vehicles in the overworld. Vehicles appear in two ways: registered through
 * GenesisVehiclesAPI and spawned with one tick, or built directly as MTS entities that Genesis
 * does not know about. Players are placed at y 64 on the x/z plane, and distances and sight lines
 * are measured from them. Inspection results return either a vehicle record or a message code.
 * registerLookedVehicle copies the looked-at vehicle's live state into a new record and can store
 * it in the garage.
 */
package com.zalnetec.genesisvehicles.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.zalnetec.genesisvehicles.api.GenesisVehiclesAPI;
import com.zalnetec.genesisvehicles.api.SpawnLocation;
import com.zalnetec.genesisvehicles.api.VehicleInspectionResult;
import com.zalnetec.genesisvehicles.api.VehicleRecord;
import com.zalnetec.genesisvehicles.api.VehicleRegistrationResult;
import com.zalnetec.genesisvehicles.api.VehicleState;
import com.zalnetec.genesisvehicles.bridge.VehicleInspectionBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import mcinterface1201.WrapperPlayer;
import mcinterface1201.WrapperWorld;

import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.entities.instances.PartSeat;
import minecrafttransportsimulator.items.instances.ItemVehicle;
import minecrafttransportsimulator.jsondefs.JSONPartDefinition;
import minecrafttransportsimulator.packloading.PackParser;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.host.HostLauncher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VehicleInspectionTest {
    @TempDir
    Path gameDir;
    private HostLauncher host;

    @BeforeEach
    void startHost() throws Exception {
        host = new HostLauncher(gameDir, Dist.DEDICATED_SERVER);
        host.loadMods();
        host.startServer();
        // Waits up to 500 polls of 10 ms. Unlike the other tests' await, it does not fail when the
        // store never initializes; it simply continues after about 5 s.
        for (int attempt = 0; attempt < 500 && !GenesisVehiclesAPI.getDiagnostics().storage().initialized(); attempt++) {
            Thread.sleep(10);
        }
    }

    @AfterEach
    void stopHost() {
        host.stop();
    }

    private ServerPlayer player(double x, double z) {
        ServerPlayer player = new ServerPlayer(host.server(), host.overworld(), new GameProfile(UUID.randomUUID(), "inspector"));
        // The player joins the level at (x, 64, z), so radius and sight checks are measured from
        // there.
        player.setPos(x, 64, z);
        host.overworld().addFreshEntity(player);
        return player;
    }

    private ItemVehicle item(String sub) {
        // Each call adds a new item under testpack/sedan with the given sub name. spawnRegistered
        // uses the plate as the sub name, so each registered vehicle gets its own item.
        ItemVehicle item = new ItemVehicle("testpack", "sedan", sub);
        PackParser.addItem(item);
        return item;
    }

    private void spawnRegistered(String plate, double z) {
        VehicleRecord record = new VehicleRecord();
        record.plate = plate;
        record.packId = "testpack";
        record.systemName = "sedan";
        record.subName = item(plate).subDefinition.subName;
        UUID id = GenesisVehiclesAPI.registerVehicle(record).vehicleId;
        // spawnVehicle only queues the spawn; the single tick lets the server carry it out before
        // the test inspects.
        GenesisVehiclesAPI.spawnVehicle(id, SpawnLocation.of(host.overworld(), 0, 64, z, 0, 0));
        host.tick(1);
    }

    private EntityVehicleF_Physics place(double x, double z) {
        // This vehicle is created through the MTS world wrapper and never registered with Genesis,
        // so inspection ignores it until registerLookedVehicle claims it.
        EntityVehicleF_Physics vehicle = new EntityVehicleF_Physics(
                WrapperWorld.getWrapperFor(host.overworld()), null, item("_plain"), null);
        vehicle.position.set(x, 64, z);
        vehicle.world.spawnEntity(vehicle);
        return vehicle;
    }

    private Entity last() {
        Entity last = null;
        // Keeps whatever entity the level's entity collection yields last. Tests call this
        // straight after place() to get the entity that was just added.
        for (Entity entity : host.overworld().m_142646_().m_142273_()) {
            last = entity;
        }
        return last;
    }

    private static VehicleRegistrationResult look(ServerPlayer player, double radius, String plate, boolean store) {
        VehicleRecord base = new VehicleRecord();
        base.plate = plate;
        base.ownerName = "owner";
        // The base record supplies only the plate and owner name; the rest of the record comes
        // from the live vehicle. store=true puts the vehicle in the garage instead of leaving it
        // SPAWNED.
        return GenesisVehiclesAPI.registerLookedVehicle(player, radius, base, store);
    }

    private static String plate(VehicleInspectionResult result) {
        // orElseThrow fails the test when the inspection returned a message instead of a vehicle.
        return result.vehicle().orElseThrow().plate;
    }

    @Test
    void inspectionFindsRegisteredVehiclesWithinTheRadiusNearestFirst() throws Exception {
        // With the player at (0,0) and a radius of 10: NEAR1 is 3 away, FAR1 is 7 and OUT1 is 30.
        // Only the first two qualify, and they are sorted nearest first.
        spawnRegistered("FAR1", 7);
        spawnRegistered("NEAR1", 3);
        spawnRegistered("OUT1", 30);
        // This unregistered vehicle at about 1.4 blocks is closer than any registered one, but it
        // is never returned.
        place(1, 1);
        ServerPlayer player = player(0, 0);

        assertEquals("NEAR1", plate(GenesisVehiclesAPI.inspectNearestVehicle(player, 10)));
        assertEquals(List.of("NEAR1", "FAR1"), GenesisVehiclesAPI.inspectNearbyVehicles(player, 10).stream()
                .map(VehicleInspectionTest::plate).toList());
        // The plate query is normalized, so "far 1" finds FAR1.
        assertEquals("FAR1", plate(GenesisVehiclesAPI.inspectVehicleByPlate("far 1")));
        assertEquals("plate_not_found", GenesisVehiclesAPI.inspectVehicleByPlate("NONE9").message());

        Path data = gameDir.resolve("config/genesisvehicles-data.json");
        String entry = "\"action\":\"INSPECT\",\"actor\":\"inspector\"";
        // The INSPECT history entry reaches the data file after a delay, so the file is polled up
        // to 100 times at 20 ms. Whitespace is stripped so the JSON formatting does not matter.
        for (int attempt = 0; attempt < 100 && !Files.readString(data).replaceAll("\\s", "").contains(entry); attempt++) {
            Thread.sleep(20);
        }
        assertTrue(Files.readString(data).replaceAll("\\s", "").contains(entry));
    }

    @Test
    void noRegisteredVehicleNearbyAndTheInspectionBridgeAnswersInstead() {
        place(0, 2);
        ServerPlayer player = player(0, 0);
        // An unregistered vehicle 2 blocks away does not count, so the result is a message rather
        // than a vehicle.
        assertEquals("no_vehicle_nearby", GenesisVehiclesAPI.inspectNearestVehicle(player, 10).message());

        spawnRegistered("SEEN1", 4);
        // Once a bridge is registered, its answer replaces the normal result for both nearest and
        // nearby inspection.
        GenesisVehiclesAPI.registerInspectionBridge(new VehicleInspectionBridge() {
            @Override
            public VehicleInspectionResult inspect(ServerPlayer who, VehicleRecord record) {
                return VehicleInspectionResult.notFound("hidden_" + record.plate);
            }
        });
        assertEquals("hidden_SEEN1", GenesisVehiclesAPI.inspectNearestVehicle(player, 10).message());
        assertEquals("hidden_SEEN1", GenesisVehiclesAPI.inspectNearbyVehicles(player, 10).get(0).message());
    }

    @Test
    void lookedAtVehicleIsRegisteredFromItsLiveState() {
        EntityVehicleF_Physics vehicle = place(0, 5);
        Entity entity = last();
        // Live values set before the look: fuel 420, damage 12. toggleLock leaves the vehicle
        // locked, which the record then shows as locked true.
        vehicle.fuelTank.manuallySet("diesel", "mts", 420);
        vehicle.damageVar.setTo(12, false);
        vehicle.toggleLock();

        // store=false keeps the vehicle in the world, so the record is SPAWNED at the vehicle's
        // position (0, 64, 5), and the plate "gv 7" is normalized to "GV7".
        VehicleRecord record = GenesisVehiclesAPI.getVehicleById(look(player(0, 0), 8, "gv 7", false).vehicleId()).orElseThrow();
        assertEquals(List.of(VehicleState.SPAWNED, "testpack", "sedan", "_plain", "minecraft:overworld", "GV7", "owner", true),
                List.of(record.state, record.packId, record.systemName, record.subName, record.world, record.plate,
                        record.ownerName, record.locked));
        assertEquals(List.of(0.0, 64.0, 5.0, 420.0, 12.0), List.of(record.x, record.y, record.z, record.fuel, record.damage));
        assertEquals(record.vehicleId, GenesisVehiclesAPI.getVehicleByMtsEntity(entity).orElseThrow().vehicleId);
        // The live entity gets the plate as a visible custom name, and its style carries the
        // genesisvehicles_plate marker.
        assertEquals("GV7", entity.getCustomName().getString());
        assertEquals("genesisvehicles_plate", entity.getCustomName().m_7383_().m_131189_());
        assertTrue(entity.isCustomNameVisible());

        place(20, 5).fuelTank.manuallySet("diesel", "mts", 300);
        Entity stored = last();
        // The player at (20,0) with a radius of 8 sees only the vehicle at (20,5); the first
        // vehicle is more than 20 blocks away. store=true saves the vehicle's snapshot and
        // discards the entity.
        record = GenesisVehiclesAPI.getVehicleById(look(player(20, 0), 8, "GAR1", true).vehicleId()).orElseThrow();
        assertEquals(VehicleState.GARAGE, record.state);
        assertTrue(record.mtsData.contains("fluidLevel:300.0"));
        assertEquals(Entity.RemovalReason.DISCARDED, stored.m_146911_());
        // The discarded entity no longer maps to the stored record.
        assertTrue(GenesisVehiclesAPI.getVehicleByMtsEntity(stored).isEmpty());
    }

    @Test
    void registrationIsRefusedForARegisteredOrOccupiedVehicleOrABadPlate() {
        place(0, 5);
        ServerPlayer first = player(0, 0);
        assertTrue(look(first, 8, "TAKEN1", false).success());
        // Looking at the same vehicle again is refused even with an empty plate, because it is
        // already registered.
        assertEquals("vehicle_already_registered", look(first, 8, "", false).message());

        // The rider is the first player's wrapper, set on a seat of the second vehicle, which is
        // enough for the vehicle to count as occupied.
        new PartSeat(place(20, 5), new JSONPartDefinition()).rider = new WrapperPlayer(first);
        ServerPlayer second = player(20, 0);
        // Occupants block only storing; the same looks with store=false are judged on the plate
        // alone.
        assertEquals("vehicle_has_occupants", look(second, 8, "", true).message());
        // "taken 1" normalizes to TAKEN1, which is already in use.
        assertEquals("invalid_or_duplicate_plate", look(second, 8, "taken 1", false).message());
        assertEquals("invalid_or_duplicate_plate", look(second, 8, "BAD!", false).message());
        // An empty plate is accepted when the vehicle is not stored.
        assertTrue(look(second, 8, "", false).success());
    }

    @Test
    void sightNeedsAPlayerAndPicksTheVehicleNearestTheLineOfSightAhead() {
        // The null-player check comes before any world lookup.
        assertEquals("player_required", look(null, 8, "", false).message());
        place(-2, 3);
        place(0, 7);
        // The vehicle at (-2,3) is closer to the player (about 3.6 blocks), but the one at (0,7)
        // lies on the line the new player faces. So the sight check picks the vehicle nearest that
        // line, not the nearest vehicle.
        Entity ahead = last();
        UUID registered = look(player(0, 0), 8, "", false).vehicleId();
        assertEquals(registered, GenesisVehiclesAPI.getVehicleByMtsEntity(ahead).orElseThrow().vehicleId);

        place(40, -4);
        place(-40, 0);
        // The vehicle at (40,-4) is behind the player at (40,0), so it is not in sight.
        assertEquals("no_mts_vehicle_in_sight", look(player(40, 0), 8, "", false).message());
        // The vehicle at (-40,0) is 5 blocks to the side of the player at (-45,0), off the line of
        // sight.
        assertEquals("no_mts_vehicle_in_sight", look(player(-45, 0), 8, "", false).message());
        // The vehicle is straight ahead but 4 blocks away, which is beyond the radius of 3.
        assertEquals("no_mts_vehicle_in_sight", look(player(-40, -4), 3, "", false).message());
    }
}
