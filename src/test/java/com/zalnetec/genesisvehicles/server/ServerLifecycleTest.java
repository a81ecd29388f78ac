/*
 * Starts a dedicated server through HostLauncher in a per-test game directory and checks how the
 * vehicle store is loaded, recovered and saved. Each test seeds data, journal, backup or YAML
 * config files under config/ before start(), uses GenesisVehiclesAPI while the server runs, and
 * reads the files back after host.stop(). The tests expect stop to flush the store to disk.
 * start() returns only once the storage diagnostics report initialized, so the API can be used
 * straight away. The host field is shared between the helpers and the @AfterEach hook, and the
 * hook always stops it.
 */
package com.zalnetec.genesisvehicles.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.mojang.authlib.GameProfile;
import com.zalnetec.genesisvehicles.LogCapture;
import com.zalnetec.genesisvehicles.api.GenesisVehiclesAPI;
import com.zalnetec.genesisvehicles.api.VehicleRecord;
import com.zalnetec.genesisvehicles.api.VehicleState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.host.HostLauncher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerLifecycleTest {
    /**
     * JUnit creates a new empty directory for each test, so files from one test never reach the
     * next.
     */
    @TempDir
    Path gameDir;
    /**
     * Set by start(). It stays null when a test fails before starting, and stopHost checks for
     * that.
     */
    private HostLauncher host;

    @AfterEach
    void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    private Path configDir() throws Exception {
        // createDirectories does nothing when the directory already exists, so this can be called
        // repeatedly, including before the server creates the directory.
        return Files.createDirectories(gameDir.resolve("config"));
    }

    private Path dataFile() throws Exception {
        // This is the default store location; the data_file setting in genesisvehicles.yaml can
        // move it.
        return configDir().resolve("genesisvehicles-data.json");
    }

    private void start() throws Exception {
        host = new HostLauncher(gameDir, Dist.DEDICATED_SERVER);
        host.loadMods();
        host.startServer();
        // startServer can return before the store has loaded, so this polls the diagnostics until
        // storage reports initialized.
        await(() -> GenesisVehiclesAPI.getDiagnostics().storage().initialized());
    }

    /**
     * Uses the same gameDir, so anything stop() writes is loaded again by start().
     */
    private void restart() throws Exception {
        host.stop();
        start();
    }

    /**
     * Polls every 10 ms for up to 5 s. fail() throws, which ends the loop: a condition that is
     * still false after 5 s fails the test, and one that becomes true on the third poll returns
     * after about 20 ms.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not reached");
            }
            Thread.sleep(10L);
        }
    }

    /**
     * Builds one "id": {...} member of the vehicles object, and callers join several members with
     * commas. The plate is inserted without escaping, so it must not contain a quote or backslash.
     */
    private static String vehicleJson(UUID id, String plate, VehicleState state, UUID keyUuid) {
        return "\"" + id + "\": {\"vehicle_id\": \"" + id + "\", \"plate\": \"" + plate + "\", \"state\": \"" + state
                + "\", \"key_uuid\": \"" + keyUuid + "\"}";
    }

    private static String root(String vehicles, String keys) {
        // vehicles and keys are raw member lists, and an empty string gives an empty object.
        // history is always written as an empty array.
        return "{\"vehicles\": {" + vehicles + "}, \"keys\": {" + keys + "}, \"history\": []}";
    }

    /**
     * Only the plate is set. The lookup test reads vehicleId from the same object after
     * registering it, so it relies on registerVehicle filling in the id on the record it is given.
     */
    private static VehicleRecord record(String plate) {
        VehicleRecord record = new VehicleRecord();
        record.plate = plate;
        return record;
    }

    /**
     * The player is created but never added to the level. Its main-hand stack carries three string
     * tags: the Genesis vehicle id, the Genesis key UUID, and a separate keyUUID value. This lets
     * hasValidKey be checked against a chosen pair of keys.
     */
    private ServerPlayer playerHolding(UUID vehicleId, UUID nativeKey, UUID genesisKey) {
        ServerPlayer player = new ServerPlayer(host.server(), host.overworld(), new GameProfile(UUID.randomUUID(), "holder"));
        ItemStack key = new ItemStack(Items.f_42109_);
        key.m_41784_().m_128359_("genesis_vehicle_id", vehicleId.toString());
        key.m_41784_().m_128359_("genesis_key_uuid", genesisKey.toString());
        key.m_41784_().m_128359_("keyUUID", nativeKey.toString());
        player.setItemInHand(InteractionHand.MAIN_HAND, key);
        return player;
    }

    @Test
    void dataFileOutsideTheConfigDirectoryIsRejected() throws Throwable {
        Files.writeString(configDir().resolve("genesisvehicles.yaml"), "storage:\n  data_file: ../outside.json\n");
        String log = LogCapture.capture(this::start);
        assertTrue(log.contains("Rejected Genesis Vehicles data_file outside the config directory: ../outside.json"), log);
        // This is registered after the rejection, so it shows the store fell back to the default
        // data file instead of refusing to start.
        GenesisVehiclesAPI.registerVehicle(record("OUT1"));
        // Stopping flushes the store, so the data file can be read on the next line.
        host.stop();
        assertTrue(Files.readString(dataFile()).contains("OUT1"));
        assertFalse(Files.exists(gameDir.resolve("outside.json")));

        // A relative path inside config/ is accepted, even with a subdirectory that does not exist
        // yet.
        Files.writeString(configDir().resolve("genesisvehicles.yaml"), "storage:\n  data_file: garage/vehicles.json\n");
        start();
        GenesisVehiclesAPI.registerVehicle(record("IN1"));
        host.stop();
        assertTrue(Files.readString(configDir().resolve("garage/vehicles.json")).contains("IN1"));
    }

    @Test
    void startLoadsTheStoreAndStopFlushesItAndDeactivatesTheApi() throws Exception {
        UUID spawning = UUID.randomUUID();
        UUID storing = UUID.randomUUID();
        UUID nativeKey = UUID.randomUUID();
        UUID validKey = UUID.randomUUID();
        UUID invalidKey = UUID.randomUUID();
        // Seeds one vehicle in SPAWNING and one in STORING, plus two keys for the SPAWNING
        // vehicle: one with valid true and one with valid false.
        Files.writeString(dataFile(), root(
                vehicleJson(spawning, "SPN1", VehicleState.SPAWNING, nativeKey) + ","
                        + vehicleJson(storing, "STR1", VehicleState.STORING, UUID.randomUUID()),
                "\"" + validKey + "\": {\"vehicle_id\": \"" + spawning + "\", \"key_type\": \"COPY\", \"valid\": true},"
                        + "\"" + invalidKey + "\": {\"vehicle_id\": \"" + spawning + "\", \"valid\": false}"));
        start();
        // The store may still be filling after initialized is reported, so the vehicle count is
        // awaited.
        await(() -> GenesisVehiclesAPI.getAllVehicles().size() == 2);
        // Vehicles saved mid-transition come back in GARAGE after a restart.
        assertEquals(VehicleState.GARAGE, GenesisVehiclesAPI.getVehicleById(spawning).orElseThrow().state);
        assertEquals(VehicleState.GARAGE, GenesisVehiclesAPI.getVehicleById(storing).orElseThrow().state);
        // Awaited because the key lookup may not answer yet when the vehicle count first reaches
        // two.
        await(() -> GenesisVehiclesAPI.hasValidKey(playerHolding(spawning, nativeKey, validKey), spawning));
        // The same vehicle and native key fail when the Genesis key is stored with valid false.
        assertFalse(GenesisVehiclesAPI.hasValidKey(playerHolding(spawning, nativeKey, invalidKey), spawning));

        // Plates are normalized before they are stored: "new 1" loses its space and is upper-cased
        // to "NEW1".
        VehicleRecord registered = GenesisVehiclesAPI.registerVehicle(record("new 1"));
        assertEquals("NEW1", registered.plate);
        // "NEW 1" normalizes to the same "NEW1", so it counts as a duplicate and is not treated as
        // a new plate.
        IllegalArgumentException duplicate = assertThrows(IllegalArgumentException.class,
                () -> GenesisVehiclesAPI.registerVehicle(record("NEW 1")));
        assertEquals("invalid_or_duplicate_plate", duplicate.getMessage());
        // The underscore makes this plate invalid, and it throws the same exception type as a
        // duplicate.
        assertThrows(IllegalArgumentException.class, () -> GenesisVehiclesAPI.registerVehicle(record("BAD_PLATE")));

        host.stop();
        // After stop the API is deactivated, and every call throws until the next start.
        IllegalStateException stopped = assertThrows(IllegalStateException.class, GenesisVehiclesAPI::getAllVehicles);
        assertEquals("Genesis Vehicles API is not initialized yet.", stopped.getMessage());
        String saved = Files.readString(dataFile());
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the number of matches. For example, "aXbXc" gives 3 pieces, which is 2 matches. Here
        // that means one TRANSIENT_RECOVERY entry for each of the two recovered vehicles.
        assertEquals(2, saved.split("TRANSIENT_RECOVERY", -1).length - 1);

        start();
        // The vehicle registered in this session survives the save and reload, together with the
        // two seeded ones.
        await(() -> GenesisVehiclesAPI.getVehicleById(registered.vehicleId).isPresent());
        assertEquals(3, GenesisVehiclesAPI.getAllVehicles().size());
    }

    @Test
    void lookupsAnswerFromWhatWasRegistered() throws Exception {
        start();
        UUID owner = UUID.randomUUID();
        UUID character = UUID.randomUUID();
        VehicleRecord first = record("ABC12");
        // first and second share the owner account but carry character identity differently: first
        // has a UUID, and second has a characterUid string.
        first.ownerAccountUuid = owner;
        first.ownerCharacterUuid = character;
        VehicleRecord second = record("XYZ9");
        second.ownerAccountUuid = owner;
        second.characterUid = "Char-7";
        GenesisVehiclesAPI.registerVehicle(first);
        GenesisVehiclesAPI.registerVehicle(second);
        GenesisVehiclesAPI.registerVehicle(record("OTHER1"));

        assertEquals("ABC12", GenesisVehiclesAPI.getVehicleById(first.vehicleId).orElseThrow().plate);
        // Lookup by plate normalizes the query the same way registration does, so "ab c12" finds
        // ABC12.
        assertEquals(first.vehicleId, GenesisVehiclesAPI.getVehicleByPlate("ab c12").orElseThrow().vehicleId);
        assertTrue(GenesisVehiclesAPI.getVehicleByPlate("NONE").isEmpty());
        assertEquals(Set.of(first.vehicleId, second.vehicleId), ids(GenesisVehiclesAPI.getVehiclesByOwner(owner)));
        assertEquals(Set.of(first.vehicleId), ids(GenesisVehiclesAPI.getVehiclesByCharacter(character)));
        // The string form of the character UUID finds the same record as the UUID itself.
        assertEquals(Set.of(first.vehicleId), ids(GenesisVehiclesAPI.getVehiclesByCharacter(character.toString())));
        // characterUid matches ignoring case: "char-7" finds "Char-7".
        assertEquals(Set.of(second.vehicleId), ids(GenesisVehiclesAPI.getVehiclesByCharacter("char-7")));
        assertEquals(3, GenesisVehiclesAPI.getAllVehicles().size());
    }

    private static Set<UUID> ids(List<VehicleRecord> records) {
        // The results are collected into a Set, so these checks ignore result order.
        return records.stream().map(record -> record.vehicleId).collect(Collectors.toSet());
    }

    @Test
    void leftoverJournalIsReplayedAtStart() throws Exception {
        UUID inData = UUID.randomUUID();
        UUID inJournal = UUID.randomUUID();
        Files.writeString(dataFile(), root(vehicleJson(inData, "OLD1", VehicleState.GARAGE, UUID.randomUUID()), ""));
        // The journal sits next to the data file with a ".journal" suffix.
        Path journal = configDir().resolve("genesisvehicles-data.json.journal");
        Files.writeString(journal, root(vehicleJson(inJournal, "NEW1", VehicleState.GARAGE, UUID.randomUUID()), ""));
        start();
        await(() -> GenesisVehiclesAPI.getVehicleById(inJournal).isPresent());
        // The journal's contents replace the data file's contents instead of being merged with
        // them: the vehicle that was only in the data file is gone.
        assertTrue(GenesisVehiclesAPI.getVehicleById(inData).isEmpty());
        // The journal is deleted once it has been replayed, and the replay counts as one recovery.
        assertFalse(Files.exists(journal));
        assertEquals(1L, GenesisVehiclesAPI.getDiagnostics().storage().recoveryCount());
    }

    @Test
    void corruptDataFileIsRestoredFromItsNewestGoodBackupOrKeptAside() throws Exception {
        UUID newest = UUID.randomUUID();
        // The data file is cut off mid-object, bak.1 is not JSON, and bak.2 and bak.3 are both
        // valid.
        Files.writeString(dataFile(), "{\"vehicles\": {");
        Files.writeString(configDir().resolve("genesisvehicles-data.json.bak.1"), "not json");
        Files.writeString(configDir().resolve("genesisvehicles-data.json.bak.2"),
                root(vehicleJson(newest, "BAK2", VehicleState.GARAGE, UUID.randomUUID()), ""));
        Files.writeString(configDir().resolve("genesisvehicles-data.json.bak.3"),
                root(vehicleJson(UUID.randomUUID(), "BAK3", VehicleState.GARAGE, UUID.randomUUID()), ""));
        start();
        await(() -> GenesisVehiclesAPI.getAllVehicles().size() == 1);
        // bak.1 is skipped because it cannot be parsed, and bak.2 wins over bak.3. So a lower
        // backup index is treated as newer.
        assertEquals("BAK2", GenesisVehiclesAPI.getVehicleById(newest).orElseThrow().plate);

        host.stop();
        // This time there are no backups, so the broken file can only be moved aside.
        Files.writeString(dataFile(), "[broken");
        for (int index = 1; index <= 3; index++) {
            Files.deleteIfExists(configDir().resolve("genesisvehicles-data.json.bak." + index));
        }
        start();
        // start() already waited for initialized, so the empty store can be checked without
        // polling.
        assertTrue(GenesisVehiclesAPI.getAllVehicles().isEmpty());
        try (Stream<Path> files = Files.list(configDir())) {
            // The suffix after "corrupt-" is not known in advance, so the file is found by its
            // prefix.
            Path corrupt = files.filter(file -> file.getFileName().toString().startsWith("genesisvehicles-data.json.corrupt-"))
                    .findFirst().orElseThrow();
            assertEquals("[broken", Files.readString(corrupt));
        }
        // A fresh, well-formed store is written in place of the broken one.
        assertTrue(Files.readString(dataFile()).contains("\"vehicles\""));
    }
}
