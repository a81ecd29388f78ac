/*
 * Connects Forge server events to the vehicle service of the active runtime. The runtime is built
 * and started before a logical server starts and cleared when it stops. Every other handler
 * reaches it through service() and does nothing while it is null or when the level's f_46443_ flag
 * is set. Each server tick drains the action queue. Player interactions and attacks on entities
 * pass the mechanic-tool guard, then a registered-vehicle lookup, then a permission check for an
 * inferred action; the event is cancelled on denial, and an allowed or denied event is posted.
 */
package com.zalnetec.genesisvehicles.server;

import com.zalnetec.genesisvehicles.GenesisVehiclesMod;
import com.zalnetec.genesisvehicles.api.VehicleAction;
import com.zalnetec.genesisvehicles.api.VehicleRecord;
import com.zalnetec.genesisvehicles.bridge.BridgeRegistry;
import com.zalnetec.genesisvehicles.config.GenesisVehiclesConfig;
import com.zalnetec.genesisvehicles.events.GenesisVehicleActionAllowedEvent;
import com.zalnetec.genesisvehicles.events.GenesisVehicleActionDeniedEvent;
import com.zalnetec.genesisvehicles.mts.ImmersiveVehiclesAdapter;
import com.zalnetec.genesisvehicles.mts.MtsMechanicToolGuard;
import com.zalnetec.genesisvehicles.service.VehicleService;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class GenesisVehiclesServerEvents {
    private final GenesisVehiclesConfig config;
    private final BridgeRegistry bridges;
    private final Path dataPath;
    /**
     * The field is volatile, so reads in the handlers see the latest assignment made by the start
     * and stop handlers.
     */
    private volatile GenesisVehiclesServerRuntime runtime;

    public GenesisVehiclesServerEvents(GenesisVehiclesConfig config, BridgeRegistry bridges, Path dataPath) {
        this.config = config;
        this.bridges = bridges;
        this.dataPath = dataPath;
    }

    @SubscribeEvent
    public void onServerAboutToStart(ServerAboutToStartEvent event) {
        GenesisVehiclesServerRuntime created = new GenesisVehiclesServerRuntime(config, bridges, dataPath);
        created.start(event.getServer());
        // The runtime is published only after start returns, so handlers never reach a service
        // that has not finished starting.
        this.runtime = created;
        GenesisVehiclesMod.activateServerService(created.vehicleService());
        GenesisVehiclesMod.LOGGER.info("Genesis Vehicles authoritative runtime started for logical server.");
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        GenesisVehiclesServerRuntime current = this.runtime;
        // The runtime is cleared before stopping, so events that arrive during shutdown see no
        // service and return early.
        this.runtime = null;
        if (current != null) {
            GenesisVehiclesMod.deactivateServerService(current.vehicleService());
            current.stop();
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        VehicleService service = service();
        // Only the END phase counts, so the queue runs once per server tick rather than twice.
        if (service != null && event.phase == TickEvent.Phase.END) {
            service.queue().tick();
        }
    }

    @SubscribeEvent
    public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        Level level = event.getLevel();
        VehicleService service = service();
        if (level.f_46443_ || service == null) {
            return;
        }
        // Passes the leaving entity together with its m_146911_ value to the service.
        service.handleEntityRemoval(event.getEntity(), event.getEntity().m_146911_());
    }

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        Level level = event.getLevel();
        VehicleService service = service();
        if (level.f_46443_ || service == null) {
            return;
        }
        service.handleEntityJoin(event.getEntity());
    }

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        Player player = event.getEntity();
        VehicleService service = service();
        if (event.getLevel().f_46443_ || service == null || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // The tool guard runs before any lookup, so its denial applies to registered and
        // unregistered entities alike.
        if (MtsMechanicToolGuard.shouldDenyCurrentHeldAction(serverPlayer, event.getTarget(), event.getHand())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        Optional<VehicleRecord> vehicle = service.getVehicleByMtsEntity(event.getTarget());
        if (vehicle.isEmpty()) {
            // An unknown entity is blocked only when shouldDenyUnregistered holds; otherwise the
            // interaction goes ahead untouched.
            if (shouldDenyUnregistered(service, serverPlayer, event.getTarget())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                serverPlayer.m_5661_(Component.m_237113_("Este vehiculo no esta registrado en Genesis Vehicles."), true);
            }
            return;
        }
        VehicleAction action = inferInteractAction(serverPlayer, vehicle.get(), event.getHand());
        // Denial cancels the event with FAIL and posts a denied event with the reason
        // permission_denied. Approval only posts an allowed event, and the interaction itself
        // continues.
        if (!service.permissionService().canPerform(serverPlayer, vehicle.get(), action)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            MinecraftForge.EVENT_BUS.post(new GenesisVehicleActionDeniedEvent(vehicle.get(), serverPlayer, action,
                    "permission_denied"));
        } else {
            MinecraftForge.EVENT_BUS.post(new GenesisVehicleActionAllowedEvent(vehicle.get(), serverPlayer, action));
        }
    }

    @SubscribeEvent
    public void onAttackEntity(AttackEntityEvent event) {
        Player player = event.getEntity();
        VehicleService service = service();
        // This is the same gate as the interact handler, but the level is read from the player.
        if (player.m_9236_().f_46443_ || service == null || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (MtsMechanicToolGuard.shouldDenyCurrentHeldAction(serverPlayer, event.getTarget())) {
            event.setCanceled(true);
            return;
        }
        Optional<VehicleRecord> vehicle = service.getVehicleByMtsEntity(event.getTarget());
        if (vehicle.isEmpty()) {
            if (shouldDenyUnregistered(service, serverPlayer, event.getTarget())) {
                event.setCanceled(true);
                serverPlayer.m_5661_(Component.m_237113_("Este vehiculo no esta registrado en Genesis Vehicles."), true);
            }
            return;
        }
        // Sneak-attacking stores the vehicle; a plain attack removes a part.
        VehicleAction action = player.m_6144_() ? VehicleAction.STORE : VehicleAction.REMOVE_PART;
        // The allow and deny flow matches the interact handler, except that denial cancels without
        // setting a cancellation result.
        if (!service.permissionService().canPerform(serverPlayer, vehicle.get(), action)) {
            event.setCanceled(true);
            MinecraftForge.EVENT_BUS.post(new GenesisVehicleActionDeniedEvent(vehicle.get(), serverPlayer, action,
                    "permission_denied"));
        } else {
            MinecraftForge.EVENT_BUS.post(new GenesisVehicleActionAllowedEvent(vehicle.get(), serverPlayer, action));
        }
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // Block and item right-clicks only apply the global wrench guard, with no vehicle lookup
        // or permission check.
        if (event.getLevel().f_46443_ || service() == null || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (MtsMechanicToolGuard.shouldDenyGlobalWrenchUse(serverPlayer, event.getHand())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        if (event.getLevel().f_46443_ || service() == null || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (MtsMechanicToolGuard.shouldDenyGlobalWrenchUse(serverPlayer, event.getHand())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    private VehicleService service() {
        GenesisVehiclesServerRuntime current = this.runtime;
        // Reads the volatile field once, so the null check and the call use the same runtime even
        // if stop clears the field in between.
        return current == null ? null : current.vehicleService();
    }

    private ImmersiveVehiclesAdapter mtsAdapter() {
        GenesisVehiclesServerRuntime current = this.runtime;
        return current == null ? null : current.mtsAdapter();
    }

    private VehicleAction inferInteractAction(ServerPlayer player, VehicleRecord record, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // A recognised tool action wins first, then a key, and ENTER is the default.
        Optional<VehicleAction> heldAction = MtsMechanicToolGuard.inferAction(player, hand);
        if (heldAction.isPresent()) {
            return heldAction.get();
        }
        // Holding a key toggles the lock state.
        if (held.m_41782_() && held.m_41783_() != null && held.m_41783_().m_128441_("genesis_key_uuid")) {
            return record.locked ? VehicleAction.UNLOCK : VehicleAction.LOCK;
        }
        return VehicleAction.ENTER;
    }

    private boolean shouldDenyUnregistered(VehicleService service, ServerPlayer player, Object target) {
        ImmersiveVehiclesAdapter adapter = mtsAdapter();
        // All four checks must hold. The result is false when there is no runtime adapter, when
        // the service allows unregistered interactions, when the player has administrative bypass,
        // or when the target is not an MTS vehicle entity; the entity check runs last.
        return adapter != null
                && service.denyUnregisteredMtsInteractions()
                && !service.permissionService().hasAdministrativeBypass(player)
                && adapter.isMtsVehicleEntity(target);
    }
}
