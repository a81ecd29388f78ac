/*
 * The default inspect ignores the player and reports the given record as found through
 * VehicleInspectionResult.found.
 */
package com.zalnetec.genesisvehicles.bridge;

import com.zalnetec.genesisvehicles.api.VehicleInspectionResult;
import com.zalnetec.genesisvehicles.api.VehicleRecord;

import net.minecraft.server.level.ServerPlayer;

public interface VehicleInspectionBridge {
    default VehicleInspectionResult inspect(ServerPlayer player, VehicleRecord record) {
        return VehicleInspectionResult.found(record);
    }
}
