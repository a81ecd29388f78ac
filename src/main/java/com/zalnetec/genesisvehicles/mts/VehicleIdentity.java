/*
 * Immutable identity of an MTS vehicle: pack, system and sub names, type, and two permission
 * strings.
 */
package com.zalnetec.genesisvehicles.mts;

public record VehicleIdentity(
        String packId,
        String systemName,
        String subName,
        String vehicleType,
        String modelPermission,
        String typePermission
) {
}
