/*
 * The defaults return ALLOW when hasLogicalPermission is true and PASS otherwise, never DENY.
 * Since hasLogicalPermission defaults to false, an implementation that overrides neither method
 * passes on every action.
 */
package com.zalnetec.genesisvehicles.bridge;

import com.zalnetec.genesisvehicles.api.VehicleAction;
import com.zalnetec.genesisvehicles.api.VehicleRecord;

import net.minecraft.server.level.ServerPlayer;

public interface VehiclePermissionBridge {
    default PermissionDecision canPerform(ServerPlayer player, VehicleRecord vehicle, VehicleAction action, String logicalPermission) {
        return hasLogicalPermission(player, logicalPermission)
                ? PermissionDecision.ALLOW
                : PermissionDecision.PASS;
    }

    default boolean hasLogicalPermission(ServerPlayer player, String logicalPermission) {
        return false;
    }
}
