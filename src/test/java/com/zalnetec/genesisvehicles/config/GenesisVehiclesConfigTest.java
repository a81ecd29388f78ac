/*
 * Loads the mod on a dedicated-server host with a given YAML config, or none, and reads the parsed
 * settings from GenesisVehiclesMod.config(). loadMod returns the log captured during loading, so
 * tests can check failure messages. Each failure case expects the whole file to be discarded in
 * favour of the in-memory defaults.
 */
package com.zalnetec.genesisvehicles.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnetec.genesisvehicles.GenesisVehiclesMod;
import com.zalnetec.genesisvehicles.LogCapture;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.host.HostLauncher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenesisVehiclesConfigTest {
    @TempDir
    Path gameDir;
    private HostLauncher host;

    @AfterEach
    void stopHost() {
        host.stop();
    }

    private String loadMod(String yaml) throws Throwable {
        Path configDir = Files.createDirectories(gameDir.resolve("config"));
        // A null yaml leaves the config directory empty, which exercises the missing-file path.
        if (yaml != null) {
            Files.writeString(configDir.resolve("genesisvehicles.yaml"), yaml);
        }
        host = new HostLauncher(gameDir, Dist.DEDICATED_SERVER);
        return LogCapture.capture(host::loadMods);
    }

    @Test
    void fileSetsItsKeysAndLeavesTheDefaultsElsewhere() throws Throwable {
        // Sets a few keys in several sections and adds an unknown section, which is ignored rather
        // than failing the load. The assertions after the set keys confirm that untouched keys
        // keep their defaults.
        loadMod("""
                plates:
                  max_length: 6
                  render_distance: 40
                keys:
                  lock_on_spawn: false
                queue:
                  max_actions_per_tick: 3
                network:
                  require_client_mod: false
                unknown_section:
                  anything: 1
                """);
        GenesisVehiclesConfig config = GenesisVehiclesMod.config();
        assertEquals(6, config.plates.maxLength);
        // The integer 40 from YAML lands in a double field.
        assertEquals(40.0D, config.plates.renderDistance);
        assertFalse(config.keys.lockOnSpawn);
        assertEquals(3, config.queue.maxActionsPerTick);
        assertFalse(config.network.requireClientMod);
        // The following assertions cover keys the file leaves unset.
        assertEquals("[A-Z0-9-]+", config.plates.pattern);
        assertTrue(config.keys.requireKeyToDrive);
        assertEquals("genesisvehicles-data.json", config.storage.dataFile);
        assertEquals(500L, config.mechanic.cooldownMs);
        assertEquals(2, config.network.requiredProtocolVersion);
    }

    @Test
    void missingFileGivesTheDefaults() throws Throwable {
        loadMod(null);
        GenesisVehiclesConfig config = GenesisVehiclesMod.config();
        assertEquals(8, config.plates.maxLength);
        assertTrue(config.keys.lockOnSpawn);
        assertEquals(10, config.queue.maxActionsPerTick);
    }

    @Test
    void malformedFileIsLoggedAndGivesTheDefaults() throws Throwable {
        // The unclosed flow sequence makes the YAML unparseable, so every setting falls back to
        // its default.
        String log = loadMod("plates:\n  max_length: [8\n");
        assertTrue(log.contains("Failed to load Genesis Vehicles config. Using in-memory defaults."), log);
        assertEquals(8, GenesisVehiclesMod.config().plates.maxLength);
    }

    @Test
    void valueOfTheWrongTypeIsLoggedAndGivesTheDefaults() throws Throwable {
        // A word where a number is expected fails the whole load, not just that key, so
        // max_pending_actions stays at its default of 500.
        String log = loadMod("queue:\n  max_pending_actions: many\n");
        assertTrue(log.contains("Failed to load Genesis Vehicles config."), log);
        assertEquals(500, GenesisVehiclesMod.config().queue.maxPendingActions);
    }
}
