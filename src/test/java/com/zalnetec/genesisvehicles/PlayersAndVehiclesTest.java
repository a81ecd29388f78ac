/*
 * Exercises the vehicle mod on a dedicated-server host the way players would. Each test writes a
 * YAML config, boots the host and registers or spawns vehicles. It then either posts Forge
 * interaction events or calls the public API. It checks cancellation, return values, chat messages
 * and the ordered allowed, denied and key events that Seen collects. Shared state lives in
 * per-test fields: the host, the players, vehicleId, and the granted set and decision that the
 * permission bridge reads. So start must run before any helper that touches players or the host.
 * stopHost stops the host and unregisters the MTS key item.
 */
package com.zalnetec.genesisvehicles;

import static com.zalnetec.genesisvehicles.api.GenesisVehiclesAPI.*;
import static com.zalnetec.genesisvehicles.api.KeyType.*;
import static com.zalnetec.genesisvehicles.api.VehicleAction.*;
import static com.zalnetec.genesisvehicles.bridge.PermissionDecision.*;
import static com.zalnetec.genesisvehicles.mts.MtsVehicleActionGuard.*;
import static net.minecraft.world.InteractionHand.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.zalnetec.genesisvehicles.api.*;
import com.zalnetec.genesisvehicles.bridge.*;
import com.zalnetec.genesisvehicles.events.*;
import com.zalnetec.genesisvehicles.mts.*;

import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import mcinterface1201.*;
import mcinterface1201.InterfacePacket.WrapperPacket;

import minecrafttransportsimulator.entities.instances.*;
import minecrafttransportsimulator.items.components.AItemPart;
import minecrafttransportsimulator.items.instances.*;
import minecrafttransportsimulator.jsondefs.*;
import minecrafttransportsimulator.jsondefs.JSONItem.ItemComponentType;
import minecrafttransportsimulator.packets.instances.PacketPartEngine;
import minecrafttransportsimulator.packets.instances.PacketPartEngine.Signal;
import minecrafttransportsimulator.packloading.PackParser;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.*;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent.*;
import net.minecraftforge.eventbus.api.*;
import net.minecraftforge.host.HostLauncher;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Keys, permissions, the interaction and mechanic tool guards and the MTS guards, acted as players act. */
class PlayersAndVehiclesTest {
    /**
     * createKey looks up the native MTS key item under this registry name. Tests register it only
     * when they want it found, and stopHost removes it again.
     */
    private static final ResourceLocation MTS_KEY = ResourceLocation.parse("mts:mts.key");
    /**
     * The stranger receives this chat text each time an MTS-only vehicle is refused while
     * deny_unregistered_mts_interactions is on.
     */
    private static final String UNREGISTERED = "Este vehiculo no esta registrado en Genesis Vehicles.";

    @TempDir
    Path gameDir;
    private HostLauncher host;
    /**
     * start registers this collector on the Forge bus after boot, so events fired during startup
     * are never recorded. Each take() drains it, so every expected list covers only events since
     * the previous take.
     */
    private final Seen seen = new Seen();
    /**
     * Entries have the form "playerName permission". The bridge reads the live set on every call,
     * so entries added after registration still count.
     */
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    /**
     * canPerform in the test bridge returns this value. Tests reassign it between calls. With
     * PASS, the mod's own rules decide.
     */
    private PermissionDecision decision = PASS;
    private ServerPlayer owner;
    private ServerPlayer stranger;
    private UUID vehicleId;

    @AfterEach
    void stopHost() {
        // Removing the key item stops a registration made in one test from letting createKey find
        // the MTS key in the next.
        host.stop();
        ForgeRegistries.ITEMS.remove(MTS_KEY);
    }

    /**
     * After writing the config and booting, start polls up to 500 times at 10 ms (about 5 s) until
     * storage reports initialized. The loop gives up without failing if that never happens.
     */
    private void start(String yaml) throws Exception {
        Files.writeString(Files.createDirectories(gameDir.resolve("config")).resolve("genesisvehicles.yaml"), yaml);
        host = new HostLauncher(gameDir, Dist.DEDICATED_SERVER);
        host.loadMods();
        host.startServer();
        for (int wait = 0; wait < 500 && !getDiagnostics().storage().initialized(); wait++) {
            Thread.sleep(10L);
        }
        MinecraftForge.EVENT_BUS.register(seen);
        // Makes the genesis:sedan definition known to MTS so that placeUnregistered can build it
        // from PackParser.
        PackParser.addItem(new ItemVehicle("genesis", "sedan", ""));
        // Every start creates new players with random UUIDs, so after a restart owner and stranger
        // are different accounts from before.
        owner = player("owner");
        stranger = player("stranger");
    }

    /**
     * Each call yields a distinct account even when the name repeats, because the UUID is random.
     * The player is added to the overworld before it is returned.
     */
    private ServerPlayer player(String name) {
        ServerPlayer player = new ServerPlayer(host.server(), host.overworld(), new GameProfile(UUID.randomUUID(), name));
        host.overworld().addFreshEntity(player);
        return player;
    }

    /**
     * Checks a single key in isolation: a brand-new holder carries only this stack, so no other
     * player's items affect hasValidKey. The parameter shadows the field so a key can be checked
     * against a different vehicle.
     */
    private boolean valid(ItemStack key, UUID vehicleId) {
        ServerPlayer holder = player("holder");
        holder.m_150109_().f_35974_.set(20, key);
        return hasValidKey(holder, vehicleId);
    }

    /**
     * Builds a genesis:sedan record owned by the player's account UUID and returns the id the API
     * assigned. Callers pass "" as the plate when the plate does not matter.
     */
    private UUID register(ServerPlayer owner, String plate) {
        VehicleRecord record = new VehicleRecord();
        record.ownerAccountUuid = owner.m_20148_();
        record.plate = plate;
        record.packId = "genesis";
        record.systemName = "sedan";
        return registerVehicle(record).vehicleId;
    }

    /** The owner's vehicle, spawned, with a copy of its key in the owner's inventory. */
    private Entity ownedCar() {
        vehicleId = register(owner, "");
        spawnVehicle(vehicleId, SpawnLocation.of(host.overworld(), 0, 64, 0, 0, 0));
        // One tick lets the spawn take effect before lastEntity reads the entity list.
        host.tick(1);
        // The key is created after the spawn, so "key COPY" is the first entry in every ownedCar
        // test's event list.
        owner.m_150109_().f_35974_.set(9, createKey(vehicleId, COPY));
        return lastEntity();
    }

    /** A vehicle that MTS placed by itself, never registered in Genesis. */
    private Entity placeUnregistered() {
        // Builds the MTS physics vehicle directly through the MTS world wrapper, bypassing the
        // Genesis API, so no Genesis record exists for it.
        EntityVehicleF_Physics vehicle = new EntityVehicleF_Physics(WrapperWorld.getWrapperFor(host.overworld()), null,
                PackParser.getItem("genesis", "sedan", ""), null);
        vehicle.world.spawnEntity(vehicle);
        return lastEntity();
    }

    /**
     * Assumes the most recently added entity comes last in the overworld's entity list. Helpers
     * call this right after spawning.
     */
    private Entity lastEntity() {
        List<Entity> entities = (List<Entity>) host.overworld().m_142646_().m_142273_();
        return entities.get(entities.size() - 1);
    }

    /**
     * Reaches the MTS vehicle behind a world entity through the builder's private entity field.
     * The cast throws if the builder wraps something other than a physics vehicle.
     */
    private static EntityVehicleF_Physics mts(Entity builder) throws ReflectiveOperationException {
        Field field = BuilderEntityExisting.class.getDeclaredField("entity");
        field.setAccessible(true);
        return (EntityVehicleF_Physics) field.get(builder);
    }

    /**
     * Returns the same event instance so callers can read its cancellation or result after the bus
     * has run every handler.
     */
    private <E extends Event> E post(E event) {
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    private EntityInteract interact(ServerPlayer player, Entity target) {
        return post(new EntityInteract(player, MAIN_HAND, target));
    }

    /**
     * Sneaking must be set before posting because the guard reads it. A sneaking attack is checked
     * as STORE and a normal attack as REMOVE_PART.
     */
    private boolean attack(ServerPlayer player, boolean sneaking, Entity target) {
        player.setShiftKeyDown(sneaking);
        return post(new AttackEntityEvent(player, target)).isCanceled();
    }

    private boolean rightClick(ServerPlayer player) {
        return post(new RightClickItem(player, MAIN_HAND)).isCanceled();
    }

    /** Answers {@link #decision}, and the logical permissions granted as "name permission". */
    private void permissionBridge(String... grants) {
        // Grants accumulate across calls. The anonymous bridge reads granted and decision live, so
        // later changes take effect without registering it again.
        granted.addAll(List.of(grants));
        registerPermissionBridge(new VehiclePermissionBridge() {
            @Override
            public PermissionDecision canPerform(ServerPlayer player, VehicleRecord vehicle, VehicleAction action, String permission) {
                return decision;
            }

            @Override
            public boolean hasLogicalPermission(ServerPlayer player, String permission) {
                // Builds the lookup key from the player's name, one space and the permission,
                // matching strings such as "stranger roleplayvehicles.mechanic.parts".
                return granted.contains(player.m_36316_().getName() + " " + permission);
            }
        });
    }

    /**
     * Registers the item in the Forge item registry under the given name. The tool guard
     * recognizes tools either by that name or by the MTS item the stack wraps.
     */
    private static ItemStack tool(String name, Item item) {
        ForgeRegistries.ITEMS.register(ResourceLocation.parse(name), item);
        return new ItemStack(item);
    }

    /**
     * Returns the plain text of every chat message sent to the player, in the order they were
     * sent.
     */
    private static List<String> texts(ServerPlayer player) {
        return player.messages().stream().map(Component::getString).toList();
    }

    /** Stops the server (which flushes the store) and reads its data file. */
    private String history() throws Exception {
        // The host must stop before the read because the store writes its data file on shutdown.
        host.stop();
        // Turns the JSON escape for '=' back into '=' so tests can search for "action=...,
        // reason=..." text.
        return Files.readString(gameDir.resolve("config/genesisvehicles-data.json")).replace("\\u003d", "=");
    }

    @Test
    void originalKeyIsTheMtsKeyNamedForThePlateWithTheGenesisTags() throws Throwable {
        start("");
        vehicleId = register(owner, "ABC-123");
        // With no MTS key item registered, createKey falls back to another item and logs the miss,
        // which is captured here.
        String log = LogCapture.capture(() -> assertSame(Items.f_42109_, createKey(vehicleId, ORIGINAL).m_41720_()));
        assertTrue(log.contains("MTS native key item mts:mts.key was not found"), log);
        BuilderItem mtsKey = new BuilderItem(new ItemItem(ItemComponentType.KEY));
        // Once the MTS key is registered, every later createKey call uses it.
        ForgeRegistries.ITEMS.register(MTS_KEY, mtsKey);
        ItemStack key = createKey(vehicleId, ORIGINAL);
        assertSame(mtsKey, key.m_41720_());
        assertEquals("Llave ABC-123", key.getHoverName().getString());
        // The keyUUID tag must equal the record's current keyUuid. The three genesis tags carry
        // the vehicle id, the plate and the key type.
        assertEquals(getVehicleById(vehicleId).orElseThrow().keyUuid.toString(), key.m_41783_().m_128461_("keyUUID"));
        assertEquals(vehicleId + " ABC-123 ORIGINAL", key.m_41783_().m_128461_("genesis_vehicle_id") + " "
                + key.m_41783_().m_128461_("genesis_plate") + " " + key.m_41783_().m_128461_("genesis_key_type"));
        assertTrue(valid(key, vehicleId));
    }

    @Test
    void newOriginalEndsOlderCopiesCopiesLiveSideBySideAndInvalidateEndsAll() throws Exception {
        start("");
        vehicleId = register(owner, "KEY-1");
        ItemStack oldCopy = createKey(vehicleId, COPY);
        // A new ORIGINAL invalidates copies made before it (oldCopy) but leaves earlier originals
        // valid (oldOriginal).
        ItemStack oldOriginal = createKey(vehicleId, ORIGINAL);
        ItemStack original = createKey(vehicleId, ORIGINAL);
        // Plate lookup ignores case: "key-1" finds the record registered as "KEY-1".
        ItemStack copy = createKeyByPlate("key-1", COPY);
        assertFalse(valid(oldCopy, vehicleId));
        // The trailing createKey runs only because every earlier check in the && chain passes. It
        // adds the fifth key event.
        assertTrue(valid(oldOriginal, vehicleId) && valid(original, vehicleId) && valid(copy, vehicleId)
                && valid(createKey(vehicleId, COPY), vehicleId));
        // A key is bound to its own vehicle: the same copy fails against the stranger's record.
        assertFalse(valid(copy, register(stranger, "KEY-2")));
        // An unknown plate throws instead of returning a key.
        assertThrows(IllegalArgumentException.class, () -> createKeyByPlate("NONE-9", COPY));
        ServerPlayer holder = player("holder");
        // hasValidKey also finds a key held in the off hand.
        holder.setItemInHand(OFF_HAND, copy);
        assertTrue(hasValidKey(holder, vehicleId));
        assertTrue(invalidateKeys(vehicleId));
        assertFalse(hasValidKey(holder, vehicleId) || valid(original, vehicleId) || valid(oldOriginal, vehicleId));
        // Each createKey call fires exactly one key event, and valid() fires none.
        assertEquals(List.of("key COPY", "key ORIGINAL", "key ORIGINAL", "key COPY", "key COPY", "keys invalidated"), seen.take());
    }

    @Test
    void validKeysSurviveARestartAndInvalidOnesStayInvalid() throws Exception {
        start("");
        vehicleId = register(owner, "RST-1");
        ItemStack revoked = createKey(vehicleId, COPY);
        // The copy made before invalidateKeys stays revoked. Keys created after the invalidation
        // are the ones expected to survive the restart.
        invalidateKeys(vehicleId);
        ItemStack original = createKey(vehicleId, ORIGINAL);
        ItemStack copy = createKey(vehicleId, COPY);
        host.stop();
        // The restart reuses the same game directory, so the saved store is read back.
        start("");
        // Waits up to about 2 s for the reloaded store to accept the copy before asserting.
        for (int wait = 0; wait < 100 && !valid(copy, vehicleId); wait++) {
            Thread.sleep(20L);
        }
        assertTrue(valid(copy, vehicleId) && valid(original, vehicleId));
        assertFalse(valid(revoked, vehicleId));
    }

    @Test
    void interactionGuardLetsTheKeyHolderAndGrantedPlayersInAndAsksForTheActionOfTheHandOrAttack() throws Exception {
        start("");
        Entity car = ownedCar();
        // The owner carries the COPY from ownedCar, so the interaction is allowed as ENTER.
        assertFalse(interact(owner, car).isCanceled());
        EntityInteract refused = interact(stranger, car);
        // A refusal both cancels the event and sets the FAIL result.
        assertTrue(refused.isCanceled() && refused.getCancellationResult() == InteractionResult.FAIL);
        // A grant with only the account UUID (the other criteria null) lets the stranger enter and
        // store, but not drive.
        assertTrue(grantVehicleAccess(vehicleId, stranger.m_20148_(), null, null, null));
        assertFalse(interact(stranger, car).isCanceled());
        assertTrue(canPerform(stranger, vehicleId, STORE) && canPerform(owner, vehicleId, DRIVE));
        assertFalse(canPerform(stranger, vehicleId, DRIVE));
        assertTrue(revokeVehicleAccess(vehicleId, stranger.m_20148_(), null, null, null));
        assertTrue(interact(stranger, car).isCanceled());
        owner.setItemInHand(OFF_HAND, createKey(vehicleId, COPY));
        // Off-hand use with a key is checked as UNLOCK while the vehicle is locked and as LOCK
        // once it is unlocked.
        post(new EntityInteract(owner, OFF_HAND, car));
        setVehicleLocked(vehicleId, false);
        post(new EntityInteract(owner, OFF_HAND, car));
        // The owner may store by sneaking but is refused REMOVE_PART. The stranger, whose access
        // was revoked, cannot store.
        assertFalse(attack(owner, true, car));
        assertTrue(attack(owner, false, car));
        assertTrue(attack(stranger, true, car));
        // canPerform calls add nothing to this list. Only the event guards fire allowed and denied
        // events.
        assertEquals(List.of("key COPY", "allowed ENTER", "denied ENTER permission_denied", "allowed ENTER",
                "denied ENTER permission_denied", "key COPY", "allowed UNLOCK", "allowed LOCK", "allowed STORE",
                "denied REMOVE_PART permission_denied", "denied STORE permission_denied"), seen.take());
    }

    @Test
    void withoutStolenDrivingAKeyAloneIsNotEnoughButSharedAccessWithAKeyIs() throws Exception {
        // Turning off allow_stolen_driving_with_key means carrying the vehicle's key no longer
        // admits a stranger.
        start("keys:\n  allow_stolen_driving_with_key: false\n");
        Entity car = ownedCar();
        stranger.m_150109_().f_35974_.set(9, createKey(vehicleId, COPY));
        assertTrue(interact(stranger, car).isCanceled());
        assertTrue(canPerform(owner, vehicleId, DRIVE));
        // Unlike a grant alone, which refuses DRIVE in the interaction test, a grant together with
        // the key allows driving.
        grantVehicleAccess(vehicleId, stranger.m_20148_(), null, null, null);
        assertFalse(interact(stranger, car).isCanceled());
        assertTrue(canPerform(stranger, vehicleId, DRIVE));
    }

    @Test
    void bridgesDecideAsThePermissionServiceSays() throws Exception {
        start("");
        Entity car = ownedCar();
        // The parts permission given here takes effect only once the vehicle is unlocked.
        permissionBridge("stranger roleplayvehicles.mechanic.parts");
        // A DENY from the bridge refuses even the owner, who holds a key.
        decision = DENY;
        assertTrue(interact(owner, car).isCanceled());
        // ALLOW lets the stranger enter, yet canPerform still refuses DRIVE.
        decision = ALLOW;
        assertFalse(interact(stranger, car).isCanceled());
        assertFalse(canPerform(stranger, vehicleId, DRIVE));
        decision = PASS;
        // With PASS, the stranger's parts permission is refused while the vehicle is locked and
        // accepted once it is unlocked.
        assertFalse(canPerform(stranger, vehicleId, REMOVE_PART));
        setVehicleLocked(vehicleId, false);
        assertTrue(canPerform(stranger, vehicleId, REMOVE_PART));
        // admin.bypass outranks a DENY from the bridge.
        granted.add("stranger roleplayvehicles.admin.bypass");
        decision = DENY;
        assertTrue(canPerform(stranger, vehicleId, DRIVE));
        decision = PASS;
        UUID character = UUID.randomUUID();
        ServerPlayer driver = player("driver");
        // The driver gets the character the vehicle is transferred to, and every other player gets
        // a random one. All contexts share the value "DNI-7".
        registerCharacterBridge(player -> Optional.of(new VehicleCharacterContext(player.m_20148_(),
                player == driver ? character : UUID.randomUUID(), "DNI-7", player == driver ? 3 : 2, "", "Name")));
        // After the transfer, the driver may store by sneaking attack and the owner may not.
        transferVehicle(vehicleId, owner.m_20148_(), character, "", 1).join();
        assertFalse(attack(driver, true, car));
        assertTrue(attack(owner, true, car));
        // A grant by "DNI-7" alone gives the owner STORE again, because the owner's context
        // carries that same value.
        assertTrue(grantVehicleAccess(vehicleId, null, null, null, "DNI-7"));
        assertTrue(canPerform(owner, vehicleId, STORE));
        assertEquals(List.of("key COPY", "denied ENTER permission_denied", "allowed ENTER", "allowed STORE",
                "denied STORE permission_denied"), seen.take());
    }

    @Test
    void garageImpoundedAndDestroyedVehiclesRefuseWhatTheirStateRefuses() throws Exception {
        start("");
        ServerPlayer police = player("police");
        ServerPlayer operator = player("operator");
        // Permission level 4 makes the operator eligible for op bypass, which is on under the
        // default config used here.
        operator.setPermissionLevel(4);
        permissionBridge("police roleplayvehicles.action.impound");
        vehicleId = register(owner, "");
        // A vehicle that is registered but never spawned can be spawned and can get duplicate
        // keys, yet cannot be entered or stored.
        assertTrue(canPerform(owner, vehicleId, SPAWN) && canPerform(owner, vehicleId, DUPLICATE_KEY));
        assertFalse(canPerform(owner, vehicleId, ENTER) || canPerform(owner, vehicleId, STORE));
        // Impounding stops the owner from spawning the vehicle, while police holding the impound
        // permission may still impound it.
        impoundVehicle(vehicleId, "parking").join();
        assertFalse(canPerform(owner, vehicleId, SPAWN));
        assertTrue(canPerform(police, vehicleId, IMPOUND));
        // Once the vehicle is destroyed, police impound and owner spawn are both refused.
        markVehicleDestroyed(vehicleId, "fire").join();
        assertFalse(canPerform(police, vehicleId, IMPOUND) || canPerform(owner, vehicleId, SPAWN));
        // Op bypass still spawns the destroyed vehicle, but it does not help with an id that has
        // no record.
        assertTrue(canPerform(operator, vehicleId, SPAWN));
        assertFalse(canPerform(operator, UUID.randomUUID(), SPAWN));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void settingsTurnTheGuardsOnAndOff(boolean on) throws Exception {
        // A single flag sets all five settings, so each assertion expects either on or its
        // negation. A cooldown of 0 keeps the repeated tool uses from being refused for timing.
        start("permissions:\n  allow_op_bypass: " + on + "\n  deny_unregistered_mts_interactions: " + on
                + "\nmechanic:\n  cooldown_ms: 0\n  deny_if_vehicle_has_occupants: " + on
                + "\n  block_unregistered_vehicle_modification: " + on + "\n  log_denied_attempts: " + on + "\n");
        ServerPlayer operator = player("operator");
        operator.setPermissionLevel(4);
        ServerPlayer mechanic = player("mechanic");
        permissionBridge("mechanic roleplayvehicles.mechanic.*");
        mechanic.setItemInHand(MAIN_HAND, tool("mts:mts.wrench", new Item()));
        Entity car = ownedCar();
        Entity placed = placeUnregistered();
        // The operator holds no key, so only op bypass decides whether the interaction goes
        // through.
        assertEquals(!on, interact(operator, car).isCanceled());
        assertEquals(on, interact(stranger, placed).isCanceled());
        // The seat guard also refuses the stranger on the unregistered vehicle. Each of the two
        // refusals sends the UNREGISTERED message.
        assertEquals(on, denySeat(new PartSeat(mts(placed), new JSONPartDefinition()), new WrapperPlayer(stranger)));
        assertEquals(on ? List.of(UNREGISTERED, UNREGISTERED) : List.of(), texts(stranger));
        setVehicleLocked(vehicleId, false);
        // Seating the stranger gives the car an occupant. When deny_if_vehicle_has_occupants is
        // on, that refuses the mechanic's REMOVE_PART.
        new PartSeat(mts(car), new JSONPartDefinition()).rider = new WrapperPlayer(stranger);
        assertEquals(on, interact(mechanic, car).isCanceled());
        // The mechanic is refused on the unregistered vehicle only when
        // block_unregistered_vehicle_modification is on, and that refusal fires no event.
        assertEquals(on, interact(mechanic, placed).isCanceled());
        assertEquals(on ? List.of("key COPY", "allowed ENTER", "denied REMOVE_PART vehicle_has_occupants")
                : List.of("key COPY", "denied ENTER permission_denied", "allowed REMOVE_PART"), seen.take());
        // The stranger lacks the mechanic permission, so the wrench right-click is refused either
        // way. The denial reaches the saved history only when log_denied_attempts is on.
        stranger.setItemInHand(MAIN_HAND, mechanic.m_21205_());
        assertTrue(rightClick(stranger));
        assertEquals(on, history().contains("action=REMOVE_PART, reason=missing_wrench"));
    }

    @Test
    void mechanicToolsAreKnownByNameOrWrappedItemAndNeedTheMechanicPermission() throws Exception {
        start("mechanic:\n  cooldown_ms: 0\n");
        // The order matches the expected events: wrench maps to REMOVE_PART, screwdriver to
        // REMOVE_ACCESSORY, repair pack to REPAIR, paint gun to PAINT, fuel hose to REFUEL and
        // part to INSTALL_PART. The hose sits under another namespace, so it is known only by its
        // wrapped type.
        List<ItemStack> tools = List.of(tool("mts:mts.wrench", new Item()),
                tool("mts:toolpack.driver", new BuilderItem(new ItemItem(ItemComponentType.SCREWDRIVER))),
                tool("mts:mts.repair_pack", new Item()), tool("mts:mts.paintgun", new Item()),
                tool("othermod:hose", new BuilderItem(new ItemItem(ItemComponentType.FUEL_HOSE))),
                tool("mts:mypack.v8", new BuilderItem(new AItemPart() { })));
        ServerPlayer mechanic = player("mechanic");
        permissionBridge("mechanic roleplayvehicles.mechanic.*");
        Entity car = ownedCar();
        // Unlocking leaves the tool permission as the deciding factor.
        setVehicleLocked(vehicleId, false);
        for (ItemStack tool : tools) {
            stranger.setItemInHand(MAIN_HAND, tool);
            mechanic.setItemInHand(MAIN_HAND, tool);
            EntityInteract refused = interact(stranger, car);
            assertTrue(refused.isCanceled() && refused.getCancellationResult() == InteractionResult.FAIL);
            assertFalse(interact(mechanic, car).isCanceled());
        }
        // The stranger's six refusals produce chat messages but no events. Only the mechanic's
        // allowed uses appear below.
        assertEquals(Collections.nCopies(6, "Solo mecanicos autorizados pueden usar esta herramienta."), texts(stranger));
        assertEquals(List.of("key COPY", "allowed REMOVE_PART", "allowed REMOVE_ACCESSORY", "allowed REPAIR", "allowed PAINT",
                "allowed REFUEL", "allowed INSTALL_PART"), seen.take());
        // Using a tool on an entity that is not a vehicle is refused with its own message.
        assertTrue(interact(mechanic, stranger).isCanceled());
        assertEquals(List.of("Esta herramienta solo puede usarse sobre un vehiculo registrado."), texts(mechanic));
        // The off-hand block use of the screwdriver is refused as well.
        stranger.setItemInHand(OFF_HAND, tools.get(1));
        assertTrue(post(new RightClickBlock(stranger, OFF_HAND, car.m_20183_())).isCanceled());
    }

    @Test
    void cooldownRefusesASecondUseAndRepeatedRefusalsAlertTheStaff() throws Throwable {
        // The 60 s cooldown makes the mechanic's second use fail with the wait message.
        start("mechanic:\n  cooldown_ms: 60000\n  staff_alert_threshold: 2\n");
        ItemStack wrench = tool("mts:mts.wrench", new Item());
        permissionBridge("mechanic roleplayvehicles.mechanic.wrench");
        ServerPlayer mechanic = player("mechanic");
        mechanic.setItemInHand(MAIN_HAND, wrench);
        stranger.setItemInHand(MAIN_HAND, wrench);
        assertFalse(rightClick(mechanic));
        assertTrue(rightClick(mechanic));
        assertEquals(List.of("Espera un momento antes de volver a usar esta herramienta."), texts(mechanic));
        // With this config, three refusals in a row still log no alert.
        String log = LogCapture.capture(() -> assertTrue(rightClick(stranger) && rightClick(stranger) && rightClick(stranger)));
        assertFalse(log.contains("acumulo"), log);
        host.stop();
        // After a restart with the cooldown off and a threshold of 3, the alert appears on the
        // third refusal. It names the last action and reason.
        start("mechanic:\n  cooldown_ms: 0\n  staff_alert_threshold: 3\n");
        stranger.setItemInHand(MAIN_HAND, wrench);
        String alert = "Jugador stranger acumulo 3 intentos denegados con herramientas de vehiculos.";
        log = LogCapture.capture(() -> assertTrue(rightClick(stranger) && rightClick(stranger)));
        assertFalse(log.contains(alert), log);
        log = LogCapture.capture(() -> rightClick(stranger));
        assertTrue(log.contains(alert + " Ultima accion=REMOVE_PART, motivo=missing_wrench."), log);
    }

    @Test
    void mtsGuardsAskForSeatInventoryControlAndEngineActions() throws Exception {
        start("");
        EntityVehicleF_Physics vehicle = mts(ownedCar());
        JSONPartDefinition controller = new JSONPartDefinition();
        // Marking the part definition as a controller makes the seat a driver seat, which is
        // checked as DRIVE instead of ENTER.
        controller.isController = true;
        PartSeat driverSeat = new PartSeat(vehicle, controller);
        PartEngine engine = new PartEngine(vehicle, new JSONPartDefinition());
        WrapperPlayer wrapper = new WrapperPlayer(stranger);
        assertFalse(denySeat(driverSeat, new WrapperPlayer(owner)));
        assertTrue(denySeat(driverSeat, wrapper));
        // A plain seat is checked as ENTER and an interactable part as OPEN_INVENTORY.
        assertTrue(denySeat(new PartSeat(vehicle, new JSONPartDefinition()), wrapper));
        assertTrue(denyInventory(new PartInteractable(vehicle, new JSONPartDefinition()), wrapper));
        assertTrue(denyControl(vehicle, wrapper));
        // START is checked as START_ENGINE and INACTIVE as STOP_ENGINE.
        for (Signal signal : List.of(Signal.START, Signal.INACTIVE)) {
            PacketPartEngine packet = new PacketPartEngine(signal);
            // Binding ties the packet to the player who sent it, so the guard can check that
            // player.
            MtsPacketContext.bindWrapperPacket(new WrapperPacket(packet), stranger);
            assertTrue(denyEnginePacket(packet, engine, signal));
            // A repeated check of the same packet is neither refused nor reported, so one binding
            // serves one check.
            assertFalse(denyEnginePacket(packet, engine, signal));
        }
        assertEquals(List.of("key COPY", "allowed DRIVE", "denied DRIVE permission_denied", "denied ENTER permission_denied",
                "denied OPEN_INVENTORY permission_denied", "denied DRIVE permission_denied",
                "denied START_ENGINE permission_denied", "denied STOP_ENGINE permission_denied"), seen.take());
        // Six refusals produce six identical messages: two seats, the inventory, control and the
        // two engine signals.
        assertEquals(Collections.nCopies(6, "No tienes permiso para realizar esta accion en el vehiculo."), texts(stranger));
        assertTrue(history().contains("action=START_ENGINE, reason=permission_denied"));
    }

    /** What the mod's events told, in order. */
    public static final class Seen {
        private final List<String> told = new CopyOnWriteArrayList<>();

        @SubscribeEvent
        public void on(GenesisVehicleEvent event) {
            if (event instanceof GenesisVehicleActionAllowedEvent allowed) {
                told.add("allowed " + allowed.getAction());
            } else if (event instanceof GenesisVehicleActionDeniedEvent denied) {
                told.add("denied " + denied.getAction() + " " + denied.getReason());
            } else if (event instanceof GenesisVehicleKeyCreatedEvent created) {
                told.add("key " + created.getType());
            } else if (event instanceof GenesisVehicleKeyInvalidatedEvent) {
                told.add("keys invalidated");
            }
        }

        /**
         * Returns an immutable snapshot and then empties the list, so the next take starts fresh.
         */
        List<String> take() {
            List<String> taken = List.copyOf(told);
            told.clear();
            return taken;
        }
    }
}
