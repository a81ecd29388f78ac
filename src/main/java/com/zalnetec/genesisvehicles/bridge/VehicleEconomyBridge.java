/*
 * Money hooks whose defaults do nothing: withdraw reports failure by returning false and deposit
 * is empty, so implementations override both.
 */
package com.zalnetec.genesisvehicles.bridge;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public interface VehicleEconomyBridge {
    default boolean withdraw(ServerPlayer player, UUID characterUuid, double amount, String reason) {
        return false;
    }

    default void deposit(ServerPlayer player, UUID characterUuid, double amount, String reason) {
    }
}
