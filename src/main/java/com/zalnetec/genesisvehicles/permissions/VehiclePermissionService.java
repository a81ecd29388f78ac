/*
 * Decides whether a player may perform a vehicle action. It combines operator and admin bypass, an
 * optional permission bridge, the vehicle state, ownership, shared access, keys and permission
 * nodes. In canPerform, the checks run in a fixed order and the first denial wins. Logical nodes
 * are asked of the bridge and of the Bukkit lookup, and either one can grant them. The public tool
 * helpers reuse the admin bypass and the mechanic nodes. Config flags are read on every call, so
 * changes apply at once.
 */
package com.zalnetec.genesisvehicles.permissions;

import com.zalnetec.genesisvehicles.api.VehicleAction;
import com.zalnetec.genesisvehicles.api.VehicleRecord;
import com.zalnetec.genesisvehicles.api.VehicleState;
import com.zalnetec.genesisvehicles.bridge.BridgeRegistry;
import com.zalnetec.genesisvehicles.bridge.PermissionDecision;
import com.zalnetec.genesisvehicles.bridge.VehicleCharacterContext;
import com.zalnetec.genesisvehicles.config.GenesisVehiclesConfig;
import com.zalnetec.genesisvehicles.keys.VehicleKeyService;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;

public final class VehiclePermissionService {
    /**
     * Actions that a valid key can unlock. The same set decides the key exemption in
     * strict-permission mode.
     */
    private static final EnumSet<VehicleAction> BASIC_KEY_ACTIONS = EnumSet.of(
            VehicleAction.ENTER,
            VehicleAction.DRIVE,
            VehicleAction.START_ENGINE,
            VehicleAction.STOP_ENGINE,
            VehicleAction.LOCK,
            VehicleAction.UNLOCK,
            VehicleAction.OPEN_INVENTORY
    );
    /**
     * Actions open only to owners or holders of a mechanic or action permission. A key or shared
     * access alone is not enough for them.
     */
    private static final EnumSet<VehicleAction> MECHANIC_ACTIONS = EnumSet.of(
            VehicleAction.REFUEL,
            VehicleAction.REPAIR,
            VehicleAction.INSTALL_PART,
            VehicleAction.REMOVE_PART,
            VehicleAction.INSTALL_ACCESSORY,
            VehicleAction.REMOVE_ACCESSORY,
            VehicleAction.PAINT
    );
    private static final EnumSet<VehicleAction> POLICE_ACTIONS = EnumSet.of(VehicleAction.IMPOUND);

    private final VehicleKeyService keyService;
    private final BridgeRegistry bridges;
    private final GenesisVehiclesConfig config;
    /**
     * Each service owns its own reflection caches.
     */
    private final BukkitPermissionLookup bukkitPermissions = new BukkitPermissionLookup();

    public VehiclePermissionService(VehicleKeyService keyService, BridgeRegistry bridges, GenesisVehiclesConfig config) {
        this.keyService = keyService;
        this.bridges = bridges;
        this.config = config;
    }

    public boolean canPerform(ServerPlayer player, VehicleRecord vehicle, VehicleAction action) {
        // Fields are normalized before any of them are read. hasSharedAccess and
        // hasVehicleScopedPermission normalize again, because they can be called on their own.
        vehicle.normalize();
        // Bypass returns before the bridge and state checks. Admins can therefore act on vehicles
        // in any state.
        if (hasAdministrativeBypass(player)) {
            return true;
        }
        // Without a bridge the decision is PASS. DENY ends the check at once. ALLOW does not
        // override the state, strict, mechanic, police or key checks; it only skips the lock and
        // ownership logic after them.
        PermissionDecision bridgeDecision = bridges.permissionBridge()
                .map(bridge -> bridge.canPerform(player, vehicle, action, action.logicalPermission()))
                .orElse(PermissionDecision.PASS);
        if (bridgeDecision == PermissionDecision.DENY) {
            return false;
        }
        if (!isStateCompatible(vehicle, action)) {
            return false;
        }

        boolean owner = isOwner(player, vehicle);
        boolean sharedAccess = hasSharedAccess(player, vehicle);
        boolean hasKey = keyService.hasValidKey(player, vehicle);
        // A general action node, an op, a vehicle-scoped node or a mechanic node each count as
        // permission for the action.
        boolean actionPermission = hasActionPermission(player, vehicle, action)
                || hasMechanicActionPermission(player, action);
        // Ownership and shared access are passed as one flag. In strict mode, shared users get the
        // same owner exemption.
        if (requiresStrictActionPermission(action, bridgeDecision, owner || sharedAccess, hasKey, actionPermission)) {
            return false;
        }
        if (requiresMechanic(action) && !actionPermission) {
            return false;
        }
        if (POLICE_ACTIONS.contains(action) && !actionPermission) {
            return false;
        }
        // A key required by config is demanded even of the owner.
        if (requiresConfiguredKey(action) && !hasKey) {
            return false;
        }
        if (bridgeDecision == PermissionDecision.ALLOW) {
            return true;
        }

        // The lock denies the listed actions to a player who has no key, no ownership and no
        // shared access, even if that player holds the action permission. For example, a painter
        // without a key cannot paint a locked car unless the bridge returned ALLOW.
        if (vehicle.locked && lockedBlocks(action) && !hasKey && !owner && !sharedAccess) {
            return false;
        }

        if (BASIC_KEY_ACTIONS.contains(action) && hasKey) {
            // With a key, basic actions pass whenever allowStolenDrivingWithKey is on. When it is
            // off, a non-owner without shared access or permission is refused even while holding
            // the key.
            return config.keys.allowStolenDrivingWithKey || owner || sharedAccess || actionPermission;
        }
        if (action == VehicleAction.SPAWN
                || action == VehicleAction.STORE
                || action == VehicleAction.TRANSFER
                || action == VehicleAction.CHANGE_PLATE
                || action == VehicleAction.DUPLICATE_KEY) {
            // These ownership-level actions ignore keys. A key holder with no other claim is
            // refused.
            return owner || sharedAccess || actionPermission;
        }
        if (MECHANIC_ACTIONS.contains(action)) {
            return owner || actionPermission;
        }

        // This covers IMPOUND, and basic actions when there is no key. For IMPOUND, earlier steps
        // have already demanded actionPermission.
        return owner || sharedAccess || hasKey || actionPermission;
    }

    private boolean isOwner(ServerPlayer player, VehicleRecord vehicle) {
        // When a character bridge is present, its answer is final and the account UUID is never
        // consulted. The account comparison applies only when there is no bridge.
        return bridges.characterBridge()
                .map(bridge -> bridge.isActiveCharacter(player, vehicle.ownerCharacterUuid, vehicle.characterUid, vehicle.ownerCharacterDniId, vehicle.ownerCharacterSlot))
                .orElseGet(() -> vehicle.ownerAccountUuid != null && vehicle.ownerAccountUuid.equals(player.m_20148_()));
    }

    private boolean hasSharedAccess(ServerPlayer player, VehicleRecord vehicle) {
        vehicle.normalize();
        // An account-level grant wins before any character lookup.
        if (vehicle.accessAccountUuids.contains(player.m_20148_())) {
            return true;
        }
        return bridges.characterBridge()
                .flatMap(bridge -> bridge.getActiveCharacter(player))
                .map(active -> matchesSharedCharacter(vehicle, active))
                .orElse(false);
    }

    private boolean matchesSharedCharacter(VehicleRecord vehicle, VehicleCharacterContext active) {
        // accessCharacterUids holds strings, so the active character matches by its UUID text, its
        // uid or its dniId. Null parts are skipped.
        if (active.characterUuid() != null && vehicle.accessCharacterUids.contains(active.characterUuid().toString())) {
            return true;
        }
        if (active.characterUid() != null && vehicle.accessCharacterUids.contains(active.characterUid())) {
            return true;
        }
        return active.dniId() != null && vehicle.accessCharacterUids.contains(active.dniId());
    }

    private boolean hasActionPermission(ServerPlayer player, VehicleRecord vehicle, VehicleAction action) {
        if (isAdmin(player)) {
            return true;
        }
        // The generic logical node is checked through the bridge and Bukkit. The genesis node is
        // checked through the Bukkit lookup only.
        if (hasLogicalPermission(player, action.logicalPermission())
                || bukkitPermissions.hasPermission(player, action.genesisPermission())) {
            return true;
        }
        // Vehicle-scoped nodes grant only the access actions and SPAWN, never mechanic,
        // ownership-level or police actions.
        return vehicle != null && isVehicleAccessAction(action) && hasVehicleScopedPermission(player, vehicle);
    }

    public boolean canUseMechanicTool(ServerPlayer player) {
        if (hasAdministrativeBypass(player)) {
            return true;
        }
        // When config does not require a mechanic, every player may use the tool. Otherwise the
        // player needs the wildcard or the tool-specific node.
        return !config.mechanic.requireMechanicForWrench
                || hasAnyLogicalPermission(player, "roleplayvehicles.mechanic.*", "roleplayvehicles.mechanic.wrench");
    }

    public boolean canUseScrewdriverTool(ServerPlayer player) {
        if (hasAdministrativeBypass(player)) {
            return true;
        }
        return !config.mechanic.requireMechanicForScrewdriver
                || hasAnyLogicalPermission(player, "roleplayvehicles.mechanic.*", "roleplayvehicles.mechanic.screwdriver");
    }

    public boolean hasMechanicToolPermission(ServerPlayer player, String... permissions) {
        if (hasAdministrativeBypass(player)) {
            return true;
        }
        // A null or empty list refuses non-admins without even checking the wildcard.
        if (permissions == null || permissions.length == 0) {
            return false;
        }

        // The wildcard is prepended. For example, the input ("x") becomes the candidates
        // ["roleplayvehicles.mechanic.*", "x"].
        String[] candidates = new String[permissions.length + 1];
        candidates[0] = "roleplayvehicles.mechanic.*";
        System.arraycopy(permissions, 0, candidates, 1, permissions.length);
        return hasAnyLogicalPermission(player, candidates);
    }

    public boolean hasMechanicWildcard(ServerPlayer player) {
        if (hasAdministrativeBypass(player)) {
            return true;
        }
        return hasAnyLogicalPermission(player, "roleplayvehicles.mechanic.*");
    }

    public boolean hasAdministrativeBypass(ServerPlayer player) {
        return isAdmin(player) || hasAdminBypass(player);
    }

    private boolean hasMechanicActionPermission(ServerPlayer player, VehicleAction action) {
        if (!MECHANIC_ACTIONS.contains(action)) {
            return false;
        }
        if (hasAnyLogicalPermission(player, "roleplayvehicles.mechanic.*")) {
            return true;
        }
        // Each mechanic action accepts either a node from the mechanic family or a node from the
        // action family. The install and remove actions share one node list.
        return switch (action) {
            case REFUEL -> hasAnyLogicalPermission(player, "roleplayvehicles.mechanic.refuel", "roleplayvehicles.action.refuel");
            case REPAIR -> hasAnyLogicalPermission(player, "roleplayvehicles.mechanic.repair", "roleplayvehicles.action.repair");
            case INSTALL_PART, REMOVE_PART -> hasAnyLogicalPermission(
                    player,
                    "roleplayvehicles.mechanic.parts",
                    "roleplayvehicles.action.install_part",
                    "roleplayvehicles.action.remove_part"
            );
            case INSTALL_ACCESSORY, REMOVE_ACCESSORY -> hasAnyLogicalPermission(
                    player,
                    "roleplayvehicles.mechanic.accessories",
                    "roleplayvehicles.action.install_accessory",
                    "roleplayvehicles.action.remove_accessory"
            );
            case PAINT -> hasAnyLogicalPermission(player, "roleplayvehicles.mechanic.paint", "roleplayvehicles.action.paint");
            default -> false;
        };
    }

    private boolean requiresStrictActionPermission(
            VehicleAction action,
            PermissionDecision bridgeDecision,
            boolean owner,
            boolean hasKey,
            boolean actionPermission
    ) {
        // Strict mode denies nothing when it is switched off, when the action is ADMIN_BYPASS,
        // when the bridge returned ALLOW, or when the player already holds a permission.
        if (!config.permissions.strictActionPermissions
                || action == VehicleAction.ADMIN_BYPASS
                || bridgeDecision == PermissionDecision.ALLOW
                || actionPermission) {
            return false;
        }
        if (owner && config.permissions.allowOwnerWithoutActionPermission) {
            return false;
        }
        // The only other exemption is a key used for a basic action with
        // allowKeyWithoutActionPermission on. For example, DRIVE by a key holder with no nodes
        // passes, while REPAIR in the same situation is denied.
        return !hasKey || !BASIC_KEY_ACTIONS.contains(action) || !config.permissions.allowKeyWithoutActionPermission;
    }

    private boolean hasLogicalPermission(ServerPlayer player, String logicalPermission) {
        if (logicalPermission == null || logicalPermission.isBlank()) {
            return false;
        }
        // A false from the bridge does not block the Bukkit lookup, so either source can grant the
        // node.
        return bridges.permissionBridge()
                .map(bridge -> bridge.hasLogicalPermission(player, logicalPermission))
                .orElse(false)
                || bukkitPermissions.hasPermission(player, logicalPermission);
    }

    private boolean hasAnyLogicalPermission(ServerPlayer player, String... permissions) {
        for (String permission : permissions) {
            if (hasLogicalPermission(player, permission)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasVehicleScopedPermission(ServerPlayer player, VehicleRecord vehicle) {
        vehicle.normalize();
        // Model and type nodes are logical. The id, system name and category nodes are checked
        // only through the Bukkit lookup.
        return hasLogicalPermission(player, vehicle.modelPermission)
                || hasLogicalPermission(player, vehicle.typePermission)
                || bukkitPermissions.hasPermission(player, "genesisvehicles.vehicle." + vehicle.vehicleId)
                || bukkitPermissions.hasPermission(player, "genesisvehicles.vehicle." + vehicle.systemName)
                || bukkitPermissions.hasPermission(player, "genesisvehicles.category." + vehicle.vehicleType);
    }

    private boolean hasAdminBypass(ServerPlayer player) {
        return hasLogicalPermission(player, "roleplayvehicles.admin.bypass")
                || bukkitPermissions.hasPermission(player, "genesisvehicles.admin")
                || bukkitPermissions.hasPermission(player, "genesisvehicles.bypass");
    }

    private boolean isVehicleAccessAction(VehicleAction action) {
        return switch (action) {
            case ENTER, DRIVE, START_ENGINE, STOP_ENGINE, LOCK, UNLOCK, OPEN_INVENTORY, SPAWN -> true;
            default -> false;
        };
    }

    private boolean requiresConfiguredKey(VehicleAction action) {
        return switch (action) {
            case ENTER -> config.keys.requireKeyToEnter;
            case DRIVE -> config.keys.requireKeyToDrive;
            case START_ENGINE -> config.keys.requireKeyToStartEngine;
            case STOP_ENGINE -> config.keys.requireKeyToStopEngine;
            case LOCK, UNLOCK -> config.keys.requireKeyToLock;
            default -> false;
        };
    }

    private boolean requiresMechanic(VehicleAction action) {
        return switch (action) {
            case REFUEL -> config.mechanic.requireMechanicForRefuel;
            case REPAIR -> config.mechanic.requireMechanicForRepair;
            case INSTALL_PART, REMOVE_PART -> config.mechanic.requireMechanicForParts;
            case INSTALL_ACCESSORY, REMOVE_ACCESSORY -> config.mechanic.requireMechanicForAccessories;
            case PAINT -> config.mechanic.requireMechanicForPaint;
            default -> false;
        };
    }

    /**
     * STOP_ENGINE, LOCK and UNLOCK are left out, so a locked vehicle can still be stopped, locked
     * or unlocked by anyone who passes the other checks.
     */
    private boolean lockedBlocks(VehicleAction action) {
        return switch (action) {
            case ENTER, DRIVE, START_ENGINE, OPEN_INVENTORY, REFUEL, REPAIR, INSTALL_PART, REMOVE_PART,
                    INSTALL_ACCESSORY, REMOVE_ACCESSORY, PAINT -> true;
            default -> false;
        };
    }

    private boolean isStateCompatible(VehicleRecord vehicle, VehicleAction action) {
        // Spawning, storing and destroyed vehicles accept only ADMIN_BYPASS. Impounded ones also
        // accept IMPOUND, garaged ones accept the off-world ownership actions, and any other state
        // is unrestricted.
        if (vehicle.state == VehicleState.SPAWNING || vehicle.state == VehicleState.STORING) {
            return action == VehicleAction.ADMIN_BYPASS;
        }
        if (vehicle.state == VehicleState.DESTROYED) {
            return action == VehicleAction.ADMIN_BYPASS;
        }
        if (vehicle.state == VehicleState.IMPOUNDED) {
            return action == VehicleAction.IMPOUND || action == VehicleAction.ADMIN_BYPASS;
        }
        if (vehicle.state == VehicleState.GARAGE) {
            return action == VehicleAction.SPAWN
                    || action == VehicleAction.TRANSFER
                    || action == VehicleAction.CHANGE_PLATE
                    || action == VehicleAction.DUPLICATE_KEY
                    || action == VehicleAction.ADMIN_BYPASS;
        }
        return true;
    }

    private boolean isAdmin(ServerPlayer player) {
        // The op bypass needs both allowOpBypass and a true result from player.m_20310_(4).
        return config.permissions.allowOpBypass && player.m_20310_(4);
    }
}
