/*
 * Bootstraps the mod when it loads. It reads the YAML config, applies its network settings,
 * registers networking and creates the bridge registry. It then resolves the data file path and
 * registers a server event handler on the Forge event bus with these values. The vehicle service
 * is not built here; it is switched on and off later through the static activate and deactivate
 * methods, which keep this class and the public API pointing at the same instance. Config and
 * service sit in volatile statics, so other threads see the latest published reference.
 */
package com.zalnetec.genesisvehicles;

import com.zalnetec.genesisvehicles.api.GenesisVehiclesAPI;
import com.zalnetec.genesisvehicles.bridge.BridgeRegistry;
import com.zalnetec.genesisvehicles.config.GenesisVehiclesConfig;
import com.zalnetec.genesisvehicles.network.GenesisNetworkProtocol;
import com.zalnetec.genesisvehicles.network.GenesisVehiclesNetwork;
import com.zalnetec.genesisvehicles.server.GenesisVehiclesServerEvents;
import com.zalnetec.genesisvehicles.service.VehicleService;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod(GenesisVehiclesMod.MOD_ID)
public final class GenesisVehiclesMod {
    public static final String MOD_ID = "genesisvehicles";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Starts with defaults so config() returns a usable object even before the constructor has
     * run.
     */
    private static volatile GenesisVehiclesConfig activeConfig = new GenesisVehiclesConfig();
    /**
     * Null until activateServerService is called, and null again after a matching
     * deactivateServerService.
     */
    private static volatile VehicleService activeVehicleService;

    public GenesisVehiclesMod() {
        GenesisVehiclesConfig config = loadConfig();
        activeConfig = config;
        // The client-mod requirement and protocol version from the config are handed over before
        // GenesisVehiclesNetwork.register() runs on the next line.
        GenesisNetworkProtocol.configure(
                config.network.requireClientMod,
                config.network.requiredProtocolVersion
        );
        GenesisVehiclesNetwork.register();
        BridgeRegistry bridges = new BridgeRegistry();
        Path dataPath = resolveDataPath(config);
        // The same registry object goes to the API and to the server event handler, so a bridge
        // registered through the API is seen by the handler too.
        GenesisVehiclesAPI.initializeBridges(bridges);

        MinecraftForge.EVENT_BUS.register(new GenesisVehiclesServerEvents(
                config,
                bridges,
                dataPath
        ));

        LOGGER.info("Genesis Vehicles common bootstrap initialized; authoritative state waits for a logical server.");
    }

    public static VehicleService activeVehicleService() {
        return activeVehicleService;
    }

    public static GenesisVehiclesConfig config() {
        return activeConfig;
    }

    /**
     * Synchronized together with deactivateServerService so this field and the API's service
     * change as a pair; a null service throws NullPointerException before either is touched.
     */
    public static synchronized void activateServerService(VehicleService service) {
        VehicleService activated = Objects.requireNonNull(service, "service");
        activeVehicleService = activated;
        GenesisVehiclesAPI.activateService(activated);
    }

    /**
     * Compares by identity and clears only when the given service is the active one, so a late
     * deactivation of an older service does not remove a newer one.
     */
    public static synchronized void deactivateServerService(VehicleService service) {
        if (activeVehicleService == service) {
            activeVehicleService = null;
            GenesisVehiclesAPI.deactivateService(service);
        }
    }

    /**
     * An IOException while loading is logged and replaced by fresh defaults so startup goes on;
     * any other exception propagates out of the constructor.
     */
    private static GenesisVehiclesConfig loadConfig() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("genesisvehicles.yaml");

        try {
            return GenesisVehiclesConfig.load(path);
        } catch (IOException ex) {
            LOGGER.error("Failed to load Genesis Vehicles config. Using in-memory defaults.", ex);
            return new GenesisVehiclesConfig();
        }
    }

    /**
     * Absolute values are only normalized. Relative values are resolved inside the config
     * directory, and if normalization takes them outside it, for example "../other/data.json", the
     * result is rejected and genesisvehicles-data.json in the config directory is used instead.
     */
    private static Path resolveDataPath(GenesisVehiclesConfig config) {
        Path configured = Path.of(config.storage.dataFile);
        if (configured.isAbsolute()) {
            return configured.normalize();
        }

        // Both sides are made absolute and normalized so startsWith compares whole path elements
        // of the same form.
        Path configDirectory = FMLPaths.CONFIGDIR.get().toAbsolutePath().normalize();
        Path resolved = configDirectory.resolve(configured).normalize();
        if (!resolved.startsWith(configDirectory)) {
            Path fallback = configDirectory.resolve("genesisvehicles-data.json");
            LOGGER.error(
                    "Rejected Genesis Vehicles data_file outside the config directory: {}. Using {}.",
                    configured,
                    fallback
            );
            return fallback;
        }

        return resolved;
    }
}
