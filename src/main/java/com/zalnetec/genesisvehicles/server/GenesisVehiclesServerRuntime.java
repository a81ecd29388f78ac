/*
 * Builds and owns the vehicle system's object graph for one logical server. The constructor
 * creates one registry and one file repository and shares them between the key service and the
 * vehicle service. The permission service builds on the key service, and one metrics instance is
 * shared by the action queue and the vehicle service. start and stop only delegate to the vehicle
 * service, so the constructor touches no server state, and start must follow it with the running
 * server.
 */
package com.zalnetec.genesisvehicles.server;

import com.zalnetec.genesisvehicles.GenesisVehiclesMod;
import com.zalnetec.genesisvehicles.bridge.BridgeRegistry;
import com.zalnetec.genesisvehicles.config.GenesisVehiclesConfig;
import com.zalnetec.genesisvehicles.data.VehicleRegistry;
import com.zalnetec.genesisvehicles.keys.VehicleKeyService;
import com.zalnetec.genesisvehicles.metrics.GenesisMetricsService;
import com.zalnetec.genesisvehicles.mts.ImmersiveVehiclesAdapter;
import com.zalnetec.genesisvehicles.permissions.VehiclePermissionService;
import com.zalnetec.genesisvehicles.queue.VehicleActionQueue;
import com.zalnetec.genesisvehicles.service.VehicleService;
import com.zalnetec.genesisvehicles.storage.FileVehicleRepository;
import com.zalnetec.genesisvehicles.storage.VehicleRepository;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public final class GenesisVehiclesServerRuntime {
    private final VehicleService vehicleService;
    private final ImmersiveVehiclesAdapter mtsAdapter;

    public GenesisVehiclesServerRuntime(GenesisVehiclesConfig config, BridgeRegistry bridges, Path dataPath) {
        VehicleRegistry registry = new VehicleRegistry();
        // Reads and writes under dataPath; the same instance backs both the key service and the
        // vehicle service.
        VehicleRepository repository = new FileVehicleRepository(dataPath, GenesisVehiclesMod.LOGGER,
                config.storage.backupCount);
        // Kept as a field as well as passed to the service, so the event handlers can ask it
        // whether a target is an MTS vehicle entity.
        this.mtsAdapter = new ImmersiveVehiclesAdapter(GenesisVehiclesMod.LOGGER);
        VehicleKeyService keyService = new VehicleKeyService(registry, repository, GenesisVehiclesMod.LOGGER);
        VehiclePermissionService permissionService = new VehiclePermissionService(keyService, bridges, config);
        GenesisMetricsService metrics = new GenesisMetricsService();
        VehicleActionQueue queue = new VehicleActionQueue(config, GenesisVehiclesMod.LOGGER, metrics);
        this.vehicleService = new VehicleService(registry, repository, mtsAdapter, keyService, permissionService,
                queue, bridges, config, metrics, GenesisVehiclesMod.LOGGER);
    }

    public void start(MinecraftServer server) {
        vehicleService.start(server);
    }

    public void stop() {
        vehicleService.stop();
    }

    public VehicleService vehicleService() {
        return vehicleService;
    }

    public ImmersiveVehiclesAdapter mtsAdapter() {
        return mtsAdapter;
    }
}
