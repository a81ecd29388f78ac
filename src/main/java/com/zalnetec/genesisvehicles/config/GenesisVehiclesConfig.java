/*
 * Holds the mod's settings as ten nested groups of public fields, whose initializers are the
 * defaults, and fills them from a YAML file through SnakeYAML. load builds a SnakeYAML constructor
 * rooted at this class and sends every property lookup through camelCase, so snake_case keys reach
 * the Java field names in the root and in each group. A missing file or an empty document gives a
 * fresh instance with all defaults, while malformed YAML is rethrown as an IOException that names
 * the file. Each call returns a new object and nothing is cached.
 */
package com.zalnetec.genesisvehicles.config;

import com.zalnetec.genesisvehicles.network.GenesisNetworkProtocol;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.introspector.PropertyUtils;

/**
 * Genesis Vehicles settings, read from genesisvehicles.yaml. Keys are the field names in snake_case;
 * a missing key keeps its default and an unknown key is ignored.
 */
public final class GenesisVehiclesConfig {
    /**
     * Every group starts as its own default instance, so a file that leaves out a whole section
     * still gives a non-null group holding its defaults.
     */
    public Network network = new Network();
    public Storage storage = new Storage();
    public Plates plates = new Plates();
    public Mixins mixins = new Mixins();
    public Mechanic mechanic = new Mechanic();
    public Keys keys = new Keys();
    public Permissions permissions = new Permissions();
    public Lifecycle lifecycle = new Lifecycle();
    public Queue queue = new Queue();
    public Diagnostics diagnostics = new Diagnostics();

    public static GenesisVehiclesConfig load(Path path) throws IOException {
        // A missing file is not an error: the defaults are returned and no file is written.
        if (Files.notExists(path)) {
            return new GenesisVehiclesConfig();
        }
        // SnakeYAML asks this for every key it sets, on the root and on each nested group, so
        // converting the name here is what lets require_client_mod reach requireClientMod.
        PropertyUtils properties = new PropertyUtils() {
            @Override
            public Property getProperty(Class<?> type, String name) {
                return super.getProperty(type, camelCase(name));
            }
        };
        // Without this flag SnakeYAML throws on a key that matches no field.
        properties.setSkipMissingProperties(true);
        Constructor constructor = new Constructor(GenesisVehiclesConfig.class, new LoaderOptions());
        constructor.setPropertyUtils(properties);
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            GenesisVehiclesConfig loaded = new Yaml(constructor).load(reader);
            // Loading an empty document gives null, so that case also falls back to the defaults.
            return loaded == null ? new GenesisVehiclesConfig() : loaded;
        } catch (YAMLException | ClassCastException exception) {
            // Both kinds of failure become one IOException that carries the path and keeps the
            // original exception as its cause.
            throw new IOException("Invalid Genesis Vehicles config " + path + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * Lower-cases the key, then drops each underscore and upper-cases the character after it, so
     * MAX_PENDING_ACTIONS gives maxPendingActions. Doubled or trailing underscores add nothing
     * (a__b gives aB). A key already written in camelCase is flattened (maxLength gives
     * maxlength), so it matches no field and is skipped.
     */
    private static String camelCase(String key) {
        StringBuilder result = new StringBuilder();
        boolean upper = false;
        for (char character : key.toLowerCase(Locale.ROOT).toCharArray()) {
            if (character == '_') {
                upper = true;
            } else {
                result.append(upper ? Character.toUpperCase(character) : character);
                upper = false;
            }
        }
        return result.toString();
    }

    public static final class Network {
        public boolean requireClientMod = true;
        public int requiredProtocolVersion = GenesisNetworkProtocol.CURRENT_VERSION;
    }

    public static final class Storage {
        public String dataFile = "genesisvehicles-data.json";
        public int backupCount = 3;
    }

    public static final class Plates {
        public boolean visualEnabled = true;
        public boolean nameTagRenderer = true;
        public double renderDistance = 24.0D;
        public int maxLength = 8;
        public String pattern = "[A-Z0-9-]+";
    }

    public static final class Mixins {
        public boolean engineGuard = true;
        public boolean controlGuard = true;
        public boolean inventoryGuard = true;
        public boolean seatGuard = true;
    }

    public static final class Mechanic {
        public boolean wrenchEnabled = true;
        public boolean requireMechanicForWrench = true;
        public boolean requireMechanicForScrewdriver = true;
        public boolean requireMechanicForRefuel = false;
        public boolean requireMechanicForRepair = true;
        public boolean requireMechanicForParts = true;
        public boolean requireMechanicForAccessories = true;
        public boolean requireMechanicForPaint = true;
        public boolean blockUnregisteredVehicleModification = true;
        public boolean denyIfVehicleHasOccupants = true;
        /**
         * 500 ms is half a second.
         */
        public long cooldownMs = 500L;
        public int staffAlertThreshold = 5;
        /**
         * 60_000 ms is a one-minute window.
         */
        public long staffAlertWindowMs = 60_000L;
        public boolean logDeniedAttempts = true;
    }

    public static final class Keys {
        public boolean requireKeyToEnter = false;
        public boolean requireKeyToDrive = true;
        public boolean requireKeyToStartEngine = true;
        public boolean requireKeyToStopEngine = false;
        public boolean requireKeyToLock = true;
        public boolean allowStolenDrivingWithKey = true;
        public boolean lockOnSpawn = true;
    }

    public static final class Permissions {
        public boolean strictActionPermissions = false;
        public boolean allowOwnerWithoutActionPermission = true;
        public boolean allowKeyWithoutActionPermission = true;
        public boolean denyUnregisteredMtsInteractions = false;
        public boolean allowOpBypass = true;
    }

    public static final class Lifecycle {
        public boolean returnToGarageOnKill = true;
        public boolean resetDamageOnKill = false;
        public boolean lockOnReturn = true;
    }

    public static final class Queue {
        public int maxPendingActions = 500;
        public int maxActionsPerTick = 10;
        /**
         * 2000 microseconds is 2 ms.
         */
        public long processingBudgetMicros = 2000L;
        public int maxDbWritesPerSecond = 20;
    }

    public static final class Diagnostics {
        public boolean enabled = true;
        /**
         * 5000 microseconds is 5 ms.
         */
        public long slowOperationMicros = 5000L;
    }
}
