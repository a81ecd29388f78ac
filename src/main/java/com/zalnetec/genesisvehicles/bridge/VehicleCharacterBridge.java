/*
 * Supplies the player's active character context. Implementers only provide getActiveCharacter,
 * and isActiveCharacter compares that context with stored identifiers, giving false when the
 * player has no active character.
 */
package com.zalnetec.genesisvehicles.bridge;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public interface VehicleCharacterBridge {
    Optional<VehicleCharacterContext> getActiveCharacter(ServerPlayer player);

    default boolean isActiveCharacter(
            ServerPlayer player,
            UUID characterUuid,
            String characterUid,
            String dniId,
            int expectedSlot
    ) {
        return getActiveCharacter(player)
                .map(active -> matches(active, characterUuid, characterUid, dniId, expectedSlot))
                .orElse(false);
    }

    /**
     * Any one matching identifier is enough, tried in this order: character UUID, then uid and dni
     * id ignoring case (null or blank ones are skipped), then slot, only when expectedSlot is zero
     * or more. With every identifier null or blank and a slot of -1, the result is false.
     */
    private static boolean matches(
            VehicleCharacterContext active,
            UUID characterUuid,
            String characterUid,
            String dniId,
            int expectedSlot
    ) {
        if (characterUuid != null && characterUuid.equals(active.characterUuid())) {
            return true;
        }
        if (characterUid != null && !characterUid.isBlank() && characterUid.equalsIgnoreCase(active.characterUid())) {
            return true;
        }
        if (dniId != null && !dniId.isBlank() && dniId.equalsIgnoreCase(active.dniId())) {
            return true;
        }
        return expectedSlot >= 0 && expectedSlot == active.slot();
    }
}
