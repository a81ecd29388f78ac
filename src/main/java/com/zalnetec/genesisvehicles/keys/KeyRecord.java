/*
 * Immutable key entry. invalidate returns a new record in which only valid becomes false, and the
 * original record is left unchanged.
 */
package com.zalnetec.genesisvehicles.keys;

import com.zalnetec.genesisvehicles.api.KeyType;

import java.util.UUID;

public record KeyRecord(UUID keyUuid, UUID vehicleId, KeyType type, boolean valid, long createdAt) {
    public KeyRecord invalidate() {
        return new KeyRecord(keyUuid, vehicleId, type, false, createdAt);
    }
}
