/*
 * Routes Forge server events into a VehicleService and controls how players use vehicle entities.
 * Server start, server stop and end-of-tick events start the service, stop it and advance its
 * queue. Entity join and leave events are passed on only when the level's m_5776_ check is false.
 * Entity interactions and attacks go through three checks in order: the mechanic-tool guard, a
 * registration check for targets with no VehicleRecord, then a permission check for the inferred
 * VehicleAction. Allowed and refused actions each post a matching event on the Forge bus so other
 * listeners learn the outcome.
 */
package com.zalnetec.genesisvehicles;

import com.zalnetec.genesisvehicles.api.VehicleAction;
import com.zalnetec.genesisvehicles.api.VehicleRecord;
import com.zalnetec.genesisvehicles.events.GenesisVehicleActionAllowedEvent;
import com.zalnetec.genesisvehicles.events.GenesisVehicleActionDeniedEvent;
import com.zalnetec.genesisvehicles.mts.ImmersiveVehiclesAdapter;
import com.zalnetec.genesisvehicles.mts.MtsMechanicToolGuard;
import com.zalnetec.genesisvehicles.service.VehicleService;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Keeps no state beyond its two collaborators, so every handler reads vehicle and permission data
 * through the service or the adapter.
 */
public final class GenesisVehiclesForgeEvents {
    private final VehicleService service;
    private final ImmersiveVehiclesAdapter mtsAdapter;

    public GenesisVehiclesForgeEvents(VehicleService service, ImmersiveVehiclesAdapter mtsAdapter) {
        this.service = service;
        this.mtsAdapter = mtsAdapter;
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        service.start(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        service.stop();
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Server tick events fire in both the START and END phases, so filtering to END advances
        // the queue once per server tick.
        if (event.phase == TickEvent.Phase.END) {
            service.queue().tick();
        }
    }

    @SubscribeEvent
    public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Removal handling runs only when m_5776_ is false for the level, and the entity's
        // m_146911_ value is passed along with the entity.
        if (event.getLevel().m_5776_()) {
            return;
        }
        service.handleEntityRemoval(event.getEntity(), event.getEntity().m_146911_());
    }

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_()) {
            service.handleEntityJoin(event.getEntity());
        }
    }

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        Player entity = event.getEntity();
        // Non-server players, and levels where m_5776_ is true, are left to default handling.
        if (!(entity instanceof ServerPlayer player) || event.getLevel().m_5776_()) {
            return;
        }
        // The tool guard runs before the registry lookup, so a denied held action is refused even
        // on unregistered targets, and no denied event is posted for it.
        if (MtsMechanicToolGuard.shouldDenyCurrentHeldAction(player, event.getTarget(), event.getHand())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        Optional<VehicleRecord> vehicle = service.getVehicleByMtsEntity(event.getTarget());
        if (vehicle.isEmpty()) {
            // A target with no record is refused only when the service enables the policy, the
            // player lacks an administrative bypass and the adapter recognises the target as an
            // MTS vehicle; otherwise the event proceeds untouched.
            if (this.shouldDenyUnregistered(player, event.getTarget())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                player.m_5661_(Component.m_237113_("Este vehiculo no esta registrado en Genesis Vehicles."), true);
            }
            return;
        }
        VehicleAction action = this.inferInteractAction(player, vehicle.get(), event.getHand());
        // Cancelling with FAIL stops the interaction, and the denied event carries the fixed
        // reason "permission_denied".
        if (!service.permissionService().canPerform(player, vehicle.get(), action)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            MinecraftForge.EVENT_BUS.post(new GenesisVehicleActionDeniedEvent(vehicle.get(), player, action, "permission_denied"));
        } else {
            MinecraftForge.EVENT_BUS.post(new GenesisVehicleActionAllowedEvent(vehicle.get(), player, action));
        }
    }

    @SubscribeEvent
    public void onAttackEntity(AttackEntityEvent event) {
        Player entity = event.getEntity();
        // Unlike the interact handler, this reads m_5776_ from the attacker's own level through
        // m_9236_.
        if (!(entity instanceof ServerPlayer player) || entity.m_9236_().m_5776_()) {
            return;
        }
        // Attacks use the guard overload without a hand, and a refusal here only cancels the
        // event.
        if (MtsMechanicToolGuard.shouldDenyCurrentHeldAction(player, event.getTarget())) {
            event.setCanceled(true);
            return;
        }
        Optional<VehicleRecord> vehicle = service.getVehicleByMtsEntity(event.getTarget());
        if (vehicle.isEmpty()) {
            if (this.shouldDenyUnregistered(player, event.getTarget())) {
                event.setCanceled(true);
                player.m_5661_(Component.m_237113_("Este vehiculo no esta registrado en Genesis Vehicles."), true);
            }
            return;
        }
        // An attack maps to STORE when m_6144_ is true for the player and to REMOVE_PART
        // otherwise, so an attack with m_6144_ false is checked as REMOVE_PART.
        VehicleAction action = entity.m_6144_() ? VehicleAction.STORE : VehicleAction.REMOVE_PART;
        if (!service.permissionService().canPerform(player, vehicle.get(), action)) {
            event.setCanceled(true);
            MinecraftForge.EVENT_BUS.post(new GenesisVehicleActionDeniedEvent(vehicle.get(), player, action, "permission_denied"));
        } else {
            MinecraftForge.EVENT_BUS.post(new GenesisVehicleActionAllowedEvent(vehicle.get(), player, action));
        }
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player entity = event.getEntity();
        if (!(entity instanceof ServerPlayer player) || event.getLevel().m_5776_()) {
            return;
        }
        // The wrench guard applies whatever block is clicked, and no vehicle lookup happens here.
        if (MtsMechanicToolGuard.shouldDenyGlobalWrenchUse(player, event.getHand())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player entity = event.getEntity();
        if (!(entity instanceof ServerPlayer player) || event.getLevel().m_5776_()) {
            return;
        }
        // Uses the same guard as block clicks, so the held-item check also covers right-clicks
        // that target no block or entity.
        if (MtsMechanicToolGuard.shouldDenyGlobalWrenchUse(player, event.getHand())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Picks the action in priority order: any tool-specific action from the guard first, then lock
     * toggling for a key item, otherwise ENTER. For example, a held stack whose tag holds
     * "genesis_key_uuid" yields UNLOCK on a locked record and LOCK on an unlocked one.
     */
    private VehicleAction inferInteractAction(ServerPlayer player, VehicleRecord record, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        Optional<VehicleAction> heldAction = MtsMechanicToolGuard.inferAction(player, hand);
        if (heldAction.isPresent()) {
            return heldAction.get();
        }
        // A held key item toggles the lock state
        if (held.m_41782_() && held.m_41783_() != null && held.m_41783_().m_128441_("genesis_key_uuid")) {
            // The lock flag is only read here to choose the action, and the caller then runs the
            // permission check on that choice.
            return record.locked ? VehicleAction.UNLOCK : VehicleAction.LOCK;
        }
        return VehicleAction.ENTER;
    }

    /**
     * All three conditions must hold, and the adapter's entity check is evaluated last.
     */
    private boolean shouldDenyUnregistered(ServerPlayer player, Object target) {
        return service.denyUnregisteredMtsInteractions()
                && !service.permissionService().hasAdministrativeBypass(player)
                && mtsAdapter.isMtsVehicleEntity(target);
    }
}
