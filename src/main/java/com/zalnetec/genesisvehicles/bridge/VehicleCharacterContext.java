/*
 * Identifiers of one character: owning account, character UUID and uid, dni id, slot and display
 * name.
 */
package com.zalnetec.genesisvehicles.bridge;

import java.util.UUID;

public record VehicleCharacterContext(
        UUID accountUuid,
        UUID characterUuid,
        String dniId,
        int slot,
        String characterUid,
        String displayName
) {
}
