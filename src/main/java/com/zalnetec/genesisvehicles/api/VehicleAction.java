/*
 * Actions a permission check can be asked about; each one maps to two permission node strings.
 */
package com.zalnetec.genesisvehicles.api;

import java.util.Locale;

public enum VehicleAction {
    ENTER,
    DRIVE,
    START_ENGINE,
    STOP_ENGINE,
    LOCK,
    UNLOCK,
    STORE,
    SPAWN,
    OPEN_INVENTORY,
    REFUEL,
    REPAIR,
    INSTALL_PART,
    REMOVE_PART,
    INSTALL_ACCESSORY,
    REMOVE_ACCESSORY,
    PAINT,
    CHANGE_PLATE,
    DUPLICATE_KEY,
    TRANSFER,
    ADMIN_BYPASS,
    IMPOUND;

    /**
     * Lower-cases the constant name under Locale.ROOT so the node is the same on every system
     * locale; START_ENGINE gives roleplayvehicles.action.start_engine.
     */
    public String logicalPermission() {
        return "roleplayvehicles.action." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * ENTER and OPEN_INVENTORY share genesisvehicles.use; every action not listed falls back to a
     * generated node, so IMPOUND gives genesisvehicles.action.impound.
     */
    public String genesisPermission() {
        return switch (this) {
            case ENTER, OPEN_INVENTORY -> "genesisvehicles.use";
            case DRIVE -> "genesisvehicles.drive";
            case ADMIN_BYPASS -> "genesisvehicles.bypass";
            default -> "genesisvehicles.action." + name().toLowerCase(Locale.ROOT);
        };
    }
}
