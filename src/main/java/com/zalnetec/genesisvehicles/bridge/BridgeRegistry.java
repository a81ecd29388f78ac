/*
 * Holds at most one implementation for each of four bridge kinds: permission, character, economy
 * and inspection. Each is kept in its own AtomicReference slot. Registering replaces whatever was
 * there before, and registering null empties that slot. Getters wrap the current value in
 * Optional, which is empty when nothing is registered.
 */
package com.zalnetec.genesisvehicles.bridge;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class BridgeRegistry {

    private final AtomicReference<VehiclePermissionBridge> permissionBridge = new AtomicReference<>();
    private final AtomicReference<VehicleCharacterBridge> characterBridge = new AtomicReference<>();
    private final AtomicReference<VehicleEconomyBridge> economyBridge = new AtomicReference<>();
    private final AtomicReference<VehicleInspectionBridge> inspectionBridge = new AtomicReference<>();

    public void registerPermissionBridge(VehiclePermissionBridge bridge) {
        this.permissionBridge.set(bridge);
    }

    public void registerCharacterBridge(VehicleCharacterBridge bridge) {
        this.characterBridge.set(bridge);
    }

    public void registerEconomyBridge(VehicleEconomyBridge bridge) {
        this.economyBridge.set(bridge);
    }

    public void registerInspectionBridge(VehicleInspectionBridge bridge) {
        this.inspectionBridge.set(bridge);
    }

    public Optional<VehiclePermissionBridge> permissionBridge() {
        return Optional.ofNullable(permissionBridge.get());
    }

    public Optional<VehicleCharacterBridge> characterBridge() {
        return Optional.ofNullable(characterBridge.get());
    }

    public Optional<VehicleEconomyBridge> economyBridge() {
        return Optional.ofNullable(economyBridge.get());
    }

    public Optional<VehicleInspectionBridge> inspectionBridge() {
        return Optional.ofNullable(inspectionBridge.get());
    }

    /**
     * Empties all four slots, and each getter then returns empty until a bridge is registered
     * again. The four sets are separate calls, so a concurrent reader can see some slots cleared
     * and others not yet.
     */
    public void clear() {
        permissionBridge.set(null);
        characterBridge.set(null);
        economyBridge.set(null);
        inspectionBridge.set(null);
    }
}
