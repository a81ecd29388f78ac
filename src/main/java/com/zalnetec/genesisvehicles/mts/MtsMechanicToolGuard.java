/*
 * Decides whether a server player's use of a held vehicle tool should be blocked. The held item is
 * classified into a tool kind once per Item, using the registry path, then a reflectively read
 * wrapped item's part class, component type or class name. The public checks then apply, in order,
 * a per-player cooldown, the tool permission and, for a targeted vehicle entity, its registration,
 * occupants and action permission. Every denial messages the player and is recorded by the vehicle
 * service; denials other than cooldown also feed a windowed counter that can alert staff.
 * Classifications, cooldowns and denial counters live in static concurrent maps shared by all
 * callers.
 */
package com.zalnetec.genesisvehicles.mts;

import com.zalnetec.genesisvehicles.GenesisVehiclesMod;
import com.zalnetec.genesisvehicles.api.VehicleAction;
import com.zalnetec.genesisvehicles.api.VehicleRecord;
import com.zalnetec.genesisvehicles.config.GenesisVehiclesConfig;
import com.zalnetec.genesisvehicles.service.VehicleService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class MtsMechanicToolGuard {
    /**
     * Classification per Item, so the reflection and text matching run only the first time an item
     * type is seen.
     */
    private static final ConcurrentMap<Item, HeldTool> TOOL_CACHE = new ConcurrentHashMap<>();
    /**
     * Player UUID to the epoch millisecond before which further tool use is refused.
     */
    private static final ConcurrentMap<UUID, Long> PLAYER_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Per-player count of denials other than cooldown within the configured alert window.
     */
    private static final ConcurrentMap<UUID, DenialCounter> DENIAL_COUNTERS = new ConcurrentHashMap<>();

    private MtsMechanicToolGuard() {
    }

    public static Optional<VehicleAction> inferAction(ItemStack stack) {
        return classify(stack).action();
    }

    public static Optional<VehicleAction> inferAction(ServerPlayer player, InteractionHand hand) {
        return classify(heldStack(player, hand)).action();
    }

    /**
     * True only for WRENCH and SCREWDRIVER, the two kinds flagged wrench-like.
     */
    public static boolean isWrenchLike(ItemStack stack) {
        return classify(stack).wrenchLike();
    }

    /**
     * Bloquea el uso generico de llaves MTS.
     */
    public static boolean shouldDenyGlobalWrenchUse(ServerPlayer player) {
        return shouldDenyGlobalWrenchUse(player, InteractionHand.MAIN_HAND);
    }

    /**
     * Used when no target entity is known: only wrench-like tools are checked, and a passing check
     * starts the cooldown, so repeated uses inside the window are then refused.
     */
    public static boolean shouldDenyGlobalWrenchUse(ServerPlayer player, InteractionHand hand) {
        if (player == null) {
            return false;
        }
        HeldTool tool = classify(heldStack(player, hand));
        if (!tool.wrenchLike()) {
            return false;
        }
        VehicleService service = GenesisVehiclesMod.activeVehicleService();
        if (service == null || !service.config().mechanic.wrenchEnabled) {
            return false;
        }
        if (isCoolingDown(player, service.config())) {
            // Wrench-like kinds always carry an action, so the REMOVE_PART fallback only satisfies
            // the Optional.
            deny(player, service, null, tool.action().orElse(VehicleAction.REMOVE_PART), "tool_cooldown");
            return true;
        }
        if (!hasToolPermission(service, player, tool)) {
            // The reason becomes missing_wrench or missing_screwdriver, which deny maps to its
            // default authorised-mechanics message.
            deny(player, service, null, tool.action().orElse(VehicleAction.REMOVE_PART), "missing_" + tool.permissionKey());
            return true;
        }
        // Reaching here means the use is allowed, so the cooldown starts now.
        markCooldown(player, service.config());
        return false;
    }

    public static boolean shouldDenyCurrentHeldAction(ServerPlayer player, Object mtsEntity) {
        return shouldDenyCurrentHeldAction(player, mtsEntity, InteractionHand.MAIN_HAND);
    }

    /**
     * Checks any recognised tool against an optional MTS entity and returns true to block the use.
     * Without a vehicle target, repair, paint, refuel and part tools are refused, while wrench and
     * screwdriver pass.
     */
    public static boolean shouldDenyCurrentHeldAction(ServerPlayer player, Object mtsEntity, InteractionHand hand) {
        if (player == null) {
            return false;
        }
        HeldTool tool = classify(heldStack(player, hand));
        // NONE means nothing recognised is held, so the interaction is left to proceed.
        if (tool == HeldTool.NONE) {
            return false;
        }
        VehicleService service = GenesisVehiclesMod.activeVehicleService();
        if (service == null || !service.config().mechanic.wrenchEnabled) {
            return false;
        }

        Optional<VehicleAction> actionOptional = tool.action();
        if (actionOptional.isEmpty()) {
            return false;
        }
        VehicleAction action = actionOptional.get();
        GenesisVehiclesConfig config = service.config();
        if (isCoolingDown(player, config)) {
            deny(player, service, null, action, "tool_cooldown");
            return true;
        }
        if (!hasToolPermission(service, player, tool)) {
            deny(player, service, null, action, "missing_" + tool.permissionKey());
            return true;
        }

        // Only objects the service recognises as MTS vehicles are checked against a vehicle
        // record; any other entity, or null, counts as no target.
        if (mtsEntity != null && service.isMtsVehicleEntity(mtsEntity)) {
            Optional<VehicleRecord> vehicle = service.getVehicleByMtsEntity(mtsEntity);
            if (vehicle.isEmpty()) {
                // An unregistered vehicle is refused only when the config asks for it; otherwise
                // the use passes and starts the cooldown.
                if (config.mechanic.blockUnregisteredVehicleModification) {
                    deny(player, service, null, action, "vehicle_not_registered");
                    return true;
                }
                markCooldown(player, config);
                return false;
            }
            // Occupants are checked before ownership permission, so even a permitted player cannot
            // modify an occupied vehicle when this option is on.
            if (config.mechanic.denyIfVehicleHasOccupants && service.hasOccupants(mtsEntity)) {
                deny(player, service, vehicle.get(), action, "vehicle_has_occupants");
                return true;
            }
            if (!service.permissionService().canPerform(player, vehicle.get(), action)) {
                deny(player, service, vehicle.get(), action, "permission_denied");
                return true;
            }
        } else if (tool.requiresVehicleTarget()) {
            deny(player, service, null, action, "vehicle_target_required");
            return true;
        }
        markCooldown(player, config);
        return false;
    }

    /**
     * Resolves the sender through the wrapper's player field; a wrapper that cannot be unwrapped
     * lets the packet through. If the stack read here classifies as a tool, the main-hand check
     * runs; otherwise the off hand is checked.
     */
    public static boolean shouldDenyMtsPacket(Object mtsEntity, Object wrapperPlayer) {
        Optional<ServerPlayer> player = unwrapServerPlayer(wrapperPlayer);
        if (player.isEmpty()) {
            return false;
        }
        ServerPlayer serverPlayer = player.get();
        if (classify(serverPlayer.m_21205_()) != HeldTool.NONE) {
            return shouldDenyCurrentHeldAction(serverPlayer, mtsEntity, InteractionHand.MAIN_HAND);
        }
        return shouldDenyCurrentHeldAction(serverPlayer, mtsEntity, InteractionHand.OFF_HAND);
    }

    private static ItemStack heldStack(ServerPlayer player, InteractionHand hand) {
        // A null hand defaults to the main hand.
        return player.m_21120_(hand == null ? InteractionHand.MAIN_HAND : hand);
    }

    /**
     * Null or empty stacks are NONE without touching the cache; otherwise the result is cached by
     * the stack's Item, so stack data or count never change the classification.
     */
    private static HeldTool classify(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return HeldTool.NONE;
        }
        return TOOL_CACHE.computeIfAbsent(stack.m_41720_(), MtsMechanicToolGuard::classify);
    }

    /**
     * Tries, in order, the registry path for items in the mts namespace, then a part class
     * anywhere in the wrapped item's superclass chain, then the wrapped item's component type,
     * then its simple class name; the first result other than NONE wins. Items with no wrapped
     * item end as NONE unless the path matched.
     */
    private static HeldTool classify(Item item) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        if (key != null && "mts".equals(key.m_135827_())) {
            HeldTool byPath = classifyByText(key.m_135815_());
            if (byPath != HeldTool.NONE) {
                return byPath;
            }
        }
        Object wrapped = wrappedItem(item);
        if (wrapped == null) {
            return HeldTool.NONE;
        }
        // Any subclass of the part base class counts as a part before text matching could give it
        // another kind.
        if (hasClassInHierarchy(wrapped.getClass(), "minecrafttransportsimulator.items.components.AItemPart")) {
            return HeldTool.PART;
        }
        HeldTool byType = classifyByText(itemComponentType(wrapped));
        if (byType != HeldTool.NONE) {
            return byType;
        }
        return classifyByText(wrapped.getClass().getSimpleName());
    }

    /**
     * Lower-cases the text and turns hyphens and dots into underscores, so "Paint-Gun" becomes
     * "paint_gun" and matches PAINT_GUN. Checks run from screwdriver down to wrench, so
     * "screwdriver_wrench" is a SCREWDRIVER.
     */
    private static HeldTool classifyByText(String raw) {
        String text = raw == null ? "" : raw.toLowerCase(Locale.ROOT).replace('-', '_').replace('.', '_');
        if (text.isBlank()) {
            return HeldTool.NONE;
        }
        if (text.contains("screwdriver") || text.contains("screw_driver")) {
            return HeldTool.SCREWDRIVER;
        }
        if (text.contains("fuel_hose") || text.contains("fuelhose")) {
            return HeldTool.FUEL_HOSE;
        }
        if (text.contains("paint_gun") || text.contains("paintgun")) {
            return HeldTool.PAINT_GUN;
        }
        if (text.contains("repair_pack") || text.contains("repairpack")
                || text.equals("repair") || text.contains("repair_kit")) {
            return HeldTool.REPAIR_PACK;
        }
        // endsWith covers "wrench" and "pipewrench"; contains("_wrench") also catches
        // "mts_wrench_large".
        if (text.endsWith("wrench") || text.equals("wrench") || text.contains("_wrench")) {
            return HeldTool.WRENCH;
        }
        return HeldTool.NONE;
    }

    /**
     * Wrench and screwdriver use their own permission checks; the other kinds pass a node string
     * to the generic mechanic-tool check. NONE always passes.
     */
    private static boolean hasToolPermission(VehicleService service, ServerPlayer player, HeldTool tool) {
        return switch (tool) {
            case WRENCH -> service.permissionService().canUseMechanicTool(player);
            case SCREWDRIVER -> service.permissionService().canUseScrewdriverTool(player);
            case REPAIR_PACK -> service.permissionService().hasMechanicToolPermission(player, "roleplayvehicles.mechanic.repair");
            case PAINT_GUN -> service.permissionService().hasMechanicToolPermission(player, "roleplayvehicles.mechanic.paint");
            case FUEL_HOSE -> service.permissionService().hasMechanicToolPermission(player, "roleplayvehicles.mechanic.refuel");
            case PART -> service.permissionService().hasMechanicToolPermission(player, "roleplayvehicles.mechanic.parts");
            case NONE -> true;
        };
    }

    /**
     * A cooldown of zero or less disables the check; otherwise the stored deadline must still lie
     * in the future. With deadline 10500, time 10499 blocks and time 10500 allows.
     */
    private static boolean isCoolingDown(ServerPlayer player, GenesisVehiclesConfig config) {
        long cooldownMs = config.mechanic.cooldownMs;
        if (cooldownMs <= 0L) {
            return false;
        }
        Long nextAllowed = PLAYER_COOLDOWNS.get(player.m_20148_());
        return nextAllowed != null && nextAllowed > System.currentTimeMillis();
    }

    /**
     * Overwrites any earlier deadline, so each allowed use or counted denial restarts the full
     * window.
     */
    private static void markCooldown(ServerPlayer player, GenesisVehiclesConfig config) {
        long cooldownMs = config.mechanic.cooldownMs;
        if (cooldownMs > 0L) {
            PLAYER_COOLDOWNS.put(player.m_20148_(), System.currentTimeMillis() + cooldownMs);
        }
    }

    /**
     * Picks the message for the reason, sends it to the player and records the denial. Every
     * reason except cooldown is also counted toward staff alerts and restarts the cooldown, so a
     * refused player cannot retry at once. Cooldown denials neither extend the cooldown nor count.
     */
    private static void deny(ServerPlayer player, VehicleService service, VehicleRecord vehicle, VehicleAction action, String reason) {
        Component message = switch (reason) {
            case "tool_cooldown" -> Component.m_237113_("Espera un momento antes de volver a usar esta herramienta.");
            case "vehicle_not_registered" -> Component.m_237113_("Este vehiculo no esta registrado en Genesis Vehicles.");
            case "vehicle_has_occupants" -> Component.m_237113_("No puedes modificar un vehiculo con ocupantes.");
            case "vehicle_target_required" -> Component.m_237113_("Esta herramienta solo puede usarse sobre un vehiculo registrado.");
            case "permission_denied" -> Component.m_237113_("No tienes permiso para modificar este vehiculo.");
            // Covers every missing_ reason built from a tool's permission key.
            default -> Component.m_237113_("Solo mecanicos autorizados pueden usar esta herramienta.");
        };
        player.m_5661_(message, true);
        service.recordMechanicToolDenied(player, vehicle, action, reason);
        if (!"tool_cooldown".equals(reason)) {
            recordStaffThreshold(player, service, action, reason);
            markCooldown(player, service.config());
        }
    }

    /**
     * Keeps one counter per player, starting at 1 and expiring one window after the first denial;
     * a denial after expiry starts a new window. The warning fires only when the count equals the
     * threshold, so with threshold 3 the third denial in a window alerts and later ones do not. A
     * threshold or window of zero or less disables counting.
     */
    private static void recordStaffThreshold(ServerPlayer player, VehicleService service, VehicleAction action, String reason) {
        GenesisVehiclesConfig.Mechanic mechanic = service.config().mechanic;
        if (mechanic.staffAlertThreshold <= 0 || mechanic.staffAlertWindowMs <= 0L) {
            return;
        }
        long now = System.currentTimeMillis();
        // compute updates each player's counter atomically, so concurrent denials for one player
        // are not lost.
        DenialCounter counter = DENIAL_COUNTERS.compute(player.m_20148_(), (uuid, current) -> {
            if (current == null || current.expiresAt < now) {
                return new DenialCounter(1, now + mechanic.staffAlertWindowMs);
            }
            current.count++;
            return current;
        });
        if (counter.count != mechanic.staffAlertThreshold) {
            return;
        }
        GenesisVehiclesMod.LOGGER.warn("Jugador {} acumulo {} intentos denegados con herramientas de vehiculos. Ultima accion={}, motivo={}.",
                player.m_36316_().getName(), counter.count, action, reason);
        notifyBukkitStaff(player, counter.count, action, reason);
    }

    /**
     * Reaches the Bukkit API by reflection, when present, and sends the colour-coded message to
     * each online player whose hasPermission call for the staff alert node returns true. Any
     * reflective or runtime failure, including the class being absent, is swallowed.
     */
    private static void notifyBukkitStaff(ServerPlayer player, int attempts, VehicleAction action, String reason) {
        try {
            Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
            Object players = bukkitClass.getMethod("getOnlinePlayers").invoke(null);
            if (!(players instanceof Iterable<?> iterable)) {
                return;
            }
            String message = "\u00a7c[GenesisVehicles] \u00a7f" + player.m_36316_().getName()
                    + " acumulo " + attempts + " intentos denegados con herramientas. Accion=" + action + ", motivo=" + reason;
            for (Object staff : iterable) {
                boolean allowed = Boolean.TRUE.equals(staff.getClass().getMethod("hasPermission", String.class)
                        .invoke(staff, "roleplayvehicles.staff.alerts"));
                if (allowed) {
                    staff.getClass().getMethod("sendMessage", String.class).invoke(staff, message);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Forge-only mode has no Bukkit staff endpoint; warning log remains active.
        }
    }

    /**
     * Returns the result of the first public no-argument getWrappedItem method found, or null when
     * none exists or the call fails.
     */
    private static Object wrappedItem(Item item) {
        try {
            for (Method method : item.getClass().getMethods()) {
                if ("getWrappedItem".equals(method.getName()) && method.getParameterCount() == 0) {
                    return method.invoke(item);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
        return null;
    }

    /**
     * Follows the field chain definition, item, type through superclasses and returns the enum
     * constant's name or the upper-cased string form. A missing field gives an empty string, which
     * classifyByText treats as NONE; a null value along the chain throws inside the try and also
     * gives an empty string.
     */
    private static String itemComponentType(Object wrapped) {
        try {
            Field definitionField = findField(wrapped.getClass(), "definition");
            if (definitionField == null) {
                return "";
            }
            Object definition = definitionField.get(wrapped);
            Field itemField = findField(definition.getClass(), "item");
            if (itemField == null) {
                return "";
            }
            Object itemDefinition = itemField.get(definition);
            Field typeField = findField(itemDefinition.getClass(), "type");
            if (typeField == null) {
                return "";
            }
            Object type = typeField.get(itemDefinition);
            return type instanceof Enum<?> enumType ? enumType.name() : String.valueOf(type).toUpperCase(Locale.ROOT);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Reads a field named player from the wrapper or its superclasses; a value that is not a
     * ServerPlayer, including null, gives empty.
     */
    public static Optional<ServerPlayer> unwrapServerPlayer(Object wrapperPlayer) {
        if (wrapperPlayer == null) {
            return Optional.empty();
        }
        try {
            Field field = findField(wrapperPlayer.getClass(), "player");
            if (field == null) {
                return Optional.empty();
            }
            Object rawPlayer = field.get(wrapperPlayer);
            return rawPlayer instanceof ServerPlayer serverPlayer ? Optional.of(serverPlayer) : Optional.empty();
        } catch (IllegalAccessException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Walks up the superclass chain and makes the first matching declared field accessible,
     * returning null when no class declares it. Interfaces are not searched.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Compares class names rather than Class objects, so the check needs no reference to the
     * target class.
     */
    private static boolean hasClassInHierarchy(Class<?> type, String expectedName) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (expectedName.equals(current.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each kind carries the action it performs, the key used in missing_ reasons, whether the
     * global wrench check applies, and whether it needs a vehicle target.
     */
    private enum HeldTool {
        NONE(null, "", false, false),
        WRENCH(VehicleAction.REMOVE_PART, "wrench", true, false),
        SCREWDRIVER(VehicleAction.REMOVE_ACCESSORY, "screwdriver", true, false),
        REPAIR_PACK(VehicleAction.REPAIR, "repair", false, true),
        PAINT_GUN(VehicleAction.PAINT, "paint", false, true),
        FUEL_HOSE(VehicleAction.REFUEL, "refuel", false, true),
        PART(VehicleAction.INSTALL_PART, "parts", false, true);

        private final VehicleAction action;
        private final String permissionKey;
        private final boolean wrenchLike;
        private final boolean requiresVehicleTarget;

        HeldTool(VehicleAction action, String permissionKey, boolean wrenchLike, boolean requiresVehicleTarget) {
            this.action = action;
            this.permissionKey = permissionKey;
            this.wrenchLike = wrenchLike;
            this.requiresVehicleTarget = requiresVehicleTarget;
        }

        private Optional<VehicleAction> action() {
            return Optional.ofNullable(action);
        }

        private String permissionKey() {
            return permissionKey;
        }

        private boolean wrenchLike() {
            return wrenchLike;
        }

        private boolean requiresVehicleTarget() {
            return requiresVehicleTarget;
        }
    }

    /**
     * Mutable count with a fixed expiry; it is changed only inside the map's compute function.
     */
    private static final class DenialCounter {
        private int count;
        private final long expiresAt;

        private DenialCounter(int count, long expiresAt) {
            this.count = count;
            this.expiresAt = expiresAt;
        }
    }
}
