/*
 * Checks a permission string through a Bukkit-style server layer by reflection. It first calls the
 * player's getBukkitEntity, then calls hasPermission(String) on the returned object. The Method
 * found for each concrete class is cached in one of two concurrent maps, and empty results are
 * cached too. Every failed lookup, null object or exception yields false.
 */
package com.zalnetec.genesisvehicles.permissions;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.server.level.ServerPlayer;

final class BukkitPermissionLookup {
    private final ConcurrentMap<Class<?>, Optional<Method>> bukkitEntityMethods = new ConcurrentHashMap<>();
    private final ConcurrentMap<Class<?>, Optional<Method>> hasPermissionMethods = new ConcurrentHashMap<>();

    boolean hasPermission(ServerPlayer player, String permission) {
        // Null or blank nodes are refused before any reflection happens.
        if (player == null || permission == null || permission.isBlank()) {
            return false;
        }

        // The cache is keyed by the runtime class. Caching Optional.empty means a class without
        // the method is searched only once.
        Optional<Method> bukkitEntityMethod = bukkitEntityMethods.computeIfAbsent(
                player.getClass(),
                BukkitPermissionLookup::findBukkitEntityMethod
        );
        if (bukkitEntityMethod.isEmpty()) {
            return false;
        }

        try {
            Object bukkitPlayer = bukkitEntityMethod.get().invoke(player);
            if (bukkitPlayer == null) {
                return false;
            }

            Optional<Method> hasPermissionMethod = hasPermissionMethods.computeIfAbsent(
                    bukkitPlayer.getClass(),
                    BukkitPermissionLookup::findHasPermissionMethod
            );
            if (hasPermissionMethod.isEmpty()) {
                return false;
            }

            Object result = hasPermissionMethod.get().invoke(bukkitPlayer, permission);
            // Only a Boolean true counts. A null result or any other type is a denial.
            return result instanceof Boolean allowed && allowed;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static Optional<Method> findBukkitEntityMethod(Class<?> playerClass) {
        try {
            // getMethod sees only public methods, inherited ones included.
            Method method = playerClass.getMethod("getBukkitEntity");
            method.setAccessible(true);
            return Optional.of(method);
        } catch (NoSuchMethodException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<Method> findHasPermissionMethod(Class<?> bukkitPlayerClass) {
        try {
            Method method = bukkitPlayerClass.getMethod("hasPermission", String.class);
            method.setAccessible(true);
            return Optional.of(method);
        } catch (NoSuchMethodException | RuntimeException ignored) {
            return Optional.empty();
        }
    }
}
