/*
 * Persists vehicles, keys and an action history as one JSON document on disk, and keeps the whole
 * document in memory between writes. Every operation is queued on a single daemon thread, so reads
 * and writes run one at a time in submission order. Each mutation deep-copies the in-memory root,
 * edits the copy, writes it through writeRoot and only then publishes it as the new root.
 * writeRoot stages the document in a journal, rotates numbered backups and then replaces the data
 * file; on startup, initialize replays that journal or falls back to the backups. initialize must
 * finish before any other call, or readRoot throws.
 */
package com.zalnetec.genesisvehicles.storage;

import com.zalnetec.genesisvehicles.api.KeyType;
import com.zalnetec.genesisvehicles.api.VehicleRecord;
import com.zalnetec.genesisvehicles.api.VehicleState;
import com.zalnetec.genesisvehicles.keys.KeyRecord;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public final class FileVehicleRepository implements VehicleRepository {
    /**
     * Cap on the history array; log drops entries from the front once the array grows past it.
     */
    private static final int MAX_HISTORY_ENTRIES = 5_000;

    private final Path dataPath;
    private final Path journalPath;
    private final int maxBackups;
    private final Logger logger;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * With one thread, tasks never overlap, so the read-modify-write inside each task sees every
     * earlier write. Being a daemon thread, it does not keep the JVM running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GenesisVehicles-FileStorage");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicLong writes = new AtomicLong();
    private final AtomicLong recoveryCount = new AtomicLong();
    /**
     * Last successfully written document, or null before initialization; callers receive it only
     * as deep copies through readRoot.
     */
    private volatile JsonObject root;
    private volatile boolean initialized;
    /**
     * Set to false by any failed runAsync task and back to true by the next successful writeRoot.
     */
    private volatile boolean healthy = true;
    private volatile long lastWriteDurationNanos;
    private volatile long lastSuccessfulWriteAt;
    private volatile String lastError = "";

    public FileVehicleRepository(Path dataPath, Logger logger) {
        this(dataPath, logger, 3);
    }

    public FileVehicleRepository(Path dataPath, Logger logger, int maxBackups) {
        this.dataPath = dataPath;
        // For a data file data.json, the journal is data.json.journal in the same directory.
        this.journalPath = dataPath.resolveSibling(dataPath.getFileName() + ".journal");
        // Values below 1 are raised to 1, so at least data.json.bak.1 is always kept.
        this.maxBackups = Math.max(1, maxBackups);
        this.logger = logger;
    }

    @Override
    public CompletableFuture<Void> initialize() {
        // initialized becomes true only after storage has been loaded or recreated; if
        // initializeStorage throws, it stays false.
        return runAsync(() -> {
            initializeStorage();
            initialized = true;
        });
    }

    @Override
    public CompletableFuture<List<VehicleRecord>> loadVehicles() {
        // Runs on the storage thread, so the snapshot includes every write queued before it. It
        // uses supplyAsync directly rather than runAsync, so a failure here, for example before
        // initialization, leaves healthy and lastError unchanged.
        return CompletableFuture.supplyAsync(() -> {
            JsonObject vehicles = object(readRoot(), "vehicles");
            List<VehicleRecord> records = new ArrayList<>();
            for (Map.Entry<String, JsonElement> entry : vehicles.entrySet()) {
                // Non-object entries and entries that throw while being read are logged and
                // skipped, so one bad record does not stop the others from loading.
                if (!entry.getValue().isJsonObject()) {
                    logger.warn("Skipped malformed Genesis Vehicles record {}: value is not an object.", entry.getKey());
                    continue;
                }
                try {
                    records.add(readVehicle(entry.getValue().getAsJsonObject()));
                } catch (RuntimeException exception) {
                    logger.warn("Skipped malformed Genesis Vehicles record {}: {}", entry.getKey(), exception.getMessage());
                }
            }
            return records;
        }, executor);
    }

    @Override
    public CompletableFuture<List<KeyRecord>> loadValidKeys() {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject keys = object(readRoot(), "keys");
            List<KeyRecord> records = new ArrayList<>();
            for (Map.Entry<String, JsonElement> entry : keys.entrySet()) {
                // Non-object entries are skipped without logging; entries with valid=false are
                // left out, and a missing valid flag counts as valid.
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                try {
                    JsonObject object = entry.getValue().getAsJsonObject();
                    if (!bool(object, "valid", true)) {
                        continue;
                    }
                    // The map key is the key UUID. An unknown key_type falls back to COPY, and a
                    // missing created_at becomes 0.
                    records.add(new KeyRecord(
                            UUID.fromString(entry.getKey()),
                            uuid(object, "vehicle_id"),
                            enumValue(KeyType.class, string(object, "key_type", KeyType.COPY.name()), KeyType.COPY),
                            true,
                            longValue(object, "created_at", 0L)
                    ));
                } catch (RuntimeException exception) {
                    logger.warn("Skipped malformed Genesis Vehicles key {}: {}", entry.getKey(), exception.getMessage());
                }
            }
            return records;
        }, executor);
    }

    @Override
    public CompletableFuture<Void> saveVehicle(VehicleRecord record) {
        // copy() and normalize() run on the caller's thread before the task is queued, and the
        // task serializes that object rather than the caller's record.
        VehicleRecord copy = record.copy();
        copy.normalize();
        return runAsync(() -> {
            JsonObject root = readRoot();
            // Adding under an existing vehicle id replaces the old entry, so saving acts as an
            // upsert.
            object(root, "vehicles").add(copy.vehicleId.toString(), writeVehicle(copy));
            writeRoot(root);
        });
    }

    @Override
    public CompletableFuture<Void> deleteVehicle(UUID vehicleId) {
        return runAsync(() -> {
            JsonObject root = readRoot();
            object(root, "vehicles").remove(vehicleId.toString());
            JsonObject keys = object(root, "keys");
            // Keys that point at the deleted vehicle are kept in the file but marked invalid, so
            // loadValidKeys stops returning them.
            for (Map.Entry<String, JsonElement> entry : keys.entrySet()) {
                if (entry.getValue().isJsonObject() && vehicleId.toString().equals(string(entry.getValue().getAsJsonObject(), "vehicle_id", ""))) {
                    entry.getValue().getAsJsonObject().addProperty("valid", false);
                }
            }
            writeRoot(root);
        });
    }

    @Override
    public CompletableFuture<Void> saveKey(KeyRecord record) {
        return runAsync(() -> {
            JsonObject root = readRoot();
            JsonObject key = new JsonObject();
            key.addProperty("vehicle_id", record.vehicleId().toString());
            key.addProperty("key_type", record.type().name());
            key.addProperty("valid", record.valid());
            key.addProperty("created_at", record.createdAt());
            // Stored under the key UUID, replacing any earlier entry with that id; the valid flag
            // is written exactly as given.
            object(root, "keys").add(record.keyUuid().toString(), key);
            writeRoot(root);
        });
    }

    @Override
    public CompletableFuture<Void> invalidateKeys(UUID vehicleId) {
        return runAsync(() -> {
            JsonObject root = readRoot();
            JsonObject keys = object(root, "keys");
            // Same flagging loop as deleteVehicle, but here the vehicle entry itself stays.
            for (Map.Entry<String, JsonElement> entry : keys.entrySet()) {
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject key = entry.getValue().getAsJsonObject();
                if (vehicleId.toString().equals(string(key, "vehicle_id", ""))) {
                    key.addProperty("valid", false);
                }
            }
            writeRoot(root);
        });
    }

    @Override
    public CompletableFuture<Void> log(UUID vehicleId, String action, String actor, String message) {
        return runAsync(() -> {
            JsonObject root = readRoot();
            JsonArray history = array(root, "history");
            JsonObject entry = new JsonObject();
            // Null arguments are stored as empty strings, so every entry has the same fields.
            entry.addProperty("vehicle_id", vehicleId == null ? "" : vehicleId.toString());
            entry.addProperty("action", action == null ? "" : action);
            entry.addProperty("actor", actor == null ? "" : actor);
            entry.addProperty("message", message == null ? "" : message);
            entry.addProperty("created_at", System.currentTimeMillis());
            history.add(entry);
            // A normal call appends one entry and so removes at most one: at 5,001 entries, index
            // 0 (the oldest) is dropped. A loaded file already over the cap is trimmed back to
            // 5,000 in a single pass.
            while (history.size() > MAX_HISTORY_ENTRIES) {
                history.remove(0);
            }
            writeRoot(root);
        });
    }

    @Override
    public void close() {
        // shutdown lets queued writes finish. Tasks still unfinished after 10 seconds are
        // cancelled with shutdownNow; an interrupt while waiting does the same and restores the
        // thread's interrupt flag.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.warn("Genesis Vehicles storage did not flush within 10 seconds; cancelling remaining tasks.");
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    @Override
    public RepositoryDiagnostics diagnostics() {
        // Each field is read separately, so a write that finishes meanwhile can leave the snapshot
        // mixing values from before and after it.
        return new RepositoryDiagnostics(initialized, healthy, writes.get(), recoveryCount.get(),
                lastWriteDurationNanos, lastSuccessfulWriteAt, lastError);
    }

    private CompletableFuture<Void> runAsync(IoRunnable runnable) {
        // On failure, this records the error in healthy and lastError and logs it. It then
        // rethrows the error wrapped in RepositoryException, so the returned future completes
        // exceptionally.
        return CompletableFuture.runAsync(() -> {
            try {
                runnable.run();
            } catch (IOException | RuntimeException exception) {
                healthy = false;
                lastError = exception.getClass().getSimpleName() + ": " + exception.getMessage();
                logger.error("Genesis Vehicles file storage operation failed", exception);
                throw new RepositoryException(exception);
            }
        }, executor);
    }

    /**
     * Returns a deep copy so the caller can edit it freely; if the following write fails, the
     * published root stays at the last good state.
     */
    private JsonObject readRoot() {
        JsonObject current = root;
        if (current == null) {
            throw new RepositoryException(new IllegalStateException("Repository is not initialized"));
        }
        return current.deepCopy();
    }

    private void writeRoot(JsonObject root) throws IOException {
        // Order matters here. The full document is first made durable in the journal, then backups
        // rotate, then the data file is replaced and the journal deleted. A crash after the
        // journal move but before the data move leaves a journal that initializeStorage replays. A
        // crash before the journal move leaves the old data file untouched.
        long startedAt = System.nanoTime();
        Files.createDirectories(dataPath.getParent());
        String json = gson.toJson(root);

        // Writing to a .tmp sibling and then renaming it means the journal is never seen
        // half-written.
        Path journalTmp = journalPath.resolveSibling(journalPath.getFileName() + ".tmp");
        writeAndForce(journalTmp, json);
        atomicMove(journalTmp, journalPath);

        // Rotation copies the current data file into .bak.1 before it is overwritten below.
        rotateBackups();

        Path dataTmp = dataPath.resolveSibling(dataPath.getFileName() + ".tmp");
        writeAndForce(dataTmp, json);
        atomicMove(dataTmp, dataPath);
        // Deleting the journal marks the write as complete; a journal still present at startup
        // means this point was not reached.
        Files.deleteIfExists(journalPath);

        // Published only after the file is on disk, and as a copy, so the caller's object does not
        // alias the in-memory state.
        this.root = root.deepCopy();

        writes.incrementAndGet();
        lastWriteDurationNanos = System.nanoTime() - startedAt;
        lastSuccessfulWriteAt = System.currentTimeMillis();
        // A successful write clears any earlier failure.
        healthy = true;
        lastError = "";
    }

    private void initializeStorage() throws IOException {
        Files.createDirectories(dataPath.getParent());
        // Recovery order: a leftover journal first replaces the data file, then the data file is
        // parsed, then the backups are tried from newest to oldest.
        recoverJournalIfPresent();
        JsonObject loaded = parseFile(dataPath);
        if (loaded == null) {
            loaded = recoverBackup();
        }
        if (loaded == null) {
            // With no readable data file or backup, an existing unreadable file is moved aside
            // with a timestamp suffix, as data.json.corrupt-<millis>, instead of being
            // overwritten. A fresh empty document is then written.
            if (Files.exists(dataPath)) {
                Path corrupt = dataPath.resolveSibling(dataPath.getFileName() + ".corrupt-" + System.currentTimeMillis());
                Files.move(dataPath, corrupt, StandardCopyOption.REPLACE_EXISTING);
                logger.error("Genesis Vehicles data was corrupt and no valid backup existed. Preserved as {}.", corrupt);
            }
            loaded = emptyRoot();
            // root is set before writeRoot, so it is already in place even if this first write
            // throws.
            root = loaded;
            writeRoot(loaded);
        } else {
            // A missing or wrongly typed top-level section is replaced in place by an empty one,
            // so later reads find all three.
            object(loaded, "vehicles");
            object(loaded, "keys");
            array(loaded, "history");
            root = loaded;
        }
    }

    private void recoverJournalIfPresent() throws IOException {
        // An empty, missing or unparseable journal is discarded. A parseable one is re-serialized,
        // written over the data file through a .recovering temp file, and then deleted.
        JsonObject journal = parseFile(journalPath);
        if (journal == null) {
            Files.deleteIfExists(journalPath);
            return;
        }
        Path recovering = dataPath.resolveSibling(dataPath.getFileName() + ".recovering");
        writeAndForce(recovering, gson.toJson(journal));
        atomicMove(recovering, dataPath);
        Files.deleteIfExists(journalPath);
        recoveryCount.incrementAndGet();
        logger.warn("Recovered Genesis Vehicles data from the write-ahead journal.");
    }

    private JsonObject recoverBackup() throws IOException {
        // Index 1 is the newest backup, so with maxBackups 3 the order is .bak.1, .bak.2, .bak.3.
        // The first parseable one is copied back over the data file and returned.
        for (int index = 1; index <= maxBackups; index++) {
            Path backup = backupPath(index);
            JsonObject parsed = parseFile(backup);
            if (parsed != null) {
                Files.copy(backup, dataPath, StandardCopyOption.REPLACE_EXISTING);
                recoveryCount.incrementAndGet();
                logger.warn("Recovered Genesis Vehicles data from backup {}.", backup.getFileName());
                return parsed;
            }
        }
        return null;
    }

    /**
     * Returns null for a missing or zero-length file, for JSON whose top level is not an object,
     * and for read or parse errors, which are logged. Callers treat null as unusable.
     */
    private JsonObject parseFile(Path path) {
        try {
            if (Files.notExists(path) || Files.size(path) == 0L) {
                return null;
            }
            JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (IOException | RuntimeException exception) {
            logger.error("Could not parse Genesis Vehicles storage file {}.", path.getFileName(), exception);
            return null;
        }
    }

    private void rotateBackups() throws IOException {
        // An absent or empty data file is never rotated in, so it cannot push a good backup out.
        if (Files.notExists(dataPath) || Files.size(dataPath) == 0L) {
            return;
        }
        // Shifts from the oldest slot down. With maxBackups 3, .bak.2 moves to .bak.3 (replacing
        // the old .bak.3), then .bak.1 moves to .bak.2, and finally the data file is copied to
        // .bak.1. With maxBackups 1 the loop does nothing and only .bak.1 is replaced.
        for (int index = maxBackups; index >= 2; index--) {
            Path previous = backupPath(index - 1);
            if (Files.exists(previous)) {
                Files.move(previous, backupPath(index), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.copy(dataPath, backupPath(1), StandardCopyOption.REPLACE_EXISTING);
    }

    private Path backupPath(int index) {
        return dataPath.resolveSibling(dataPath.getFileName() + ".bak." + index);
    }

    private void writeAndForce(Path path, String value) throws IOException {
        // TRUNCATE_EXISTING makes a leftover temp file from an earlier attempt start empty.
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            ByteBuffer buffer = ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8));
            // One write call may write fewer bytes than remain, hence the loop.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            // force(true) flushes both content and metadata to the device before the caller
            // renames the file.
            channel.force(true);
        }
    }

    private void atomicMove(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private JsonObject emptyRoot() {
        JsonObject root = new JsonObject();
        root.add("vehicles", new JsonObject());
        root.add("keys", new JsonObject());
        root.add("history", new JsonArray());
        return root;
    }

    /**
     * Only vehicle_id is required; other fields fall back to defaults when absent or JSON null. A
     * malformed UUID or a value of an unreadable type throws, and loadVehicles then skips the
     * whole record.
     */
    private VehicleRecord readVehicle(JsonObject object) {
        VehicleRecord record = new VehicleRecord();
        record.vehicleId = uuid(object, "vehicle_id");
        record.ownerAccountUuid = uuidOrNull(object, "owner_account_uuid");
        record.ownerCharacterUuid = uuidOrNull(object, "owner_character_uuid");
        record.ownerCharacterDniId = string(object, "owner_character_dni_id", "");
        record.ownerCharacterSlot = intValue(object, "owner_character_slot", 0);
        record.ownerName = string(object, "owner_name", "");
        record.ownerCharacterDisplayName = string(object, "owner_character_display_name", "");
        record.plate = string(object, "plate", "");
        record.keyUuid = uuidOrNull(object, "key_uuid");
        record.packId = string(object, "pack_id", "");
        record.systemName = string(object, "system_name", "");
        record.subName = string(object, "sub_name", "");
        record.vehicleType = string(object, "vehicle_type", "civil");
        record.modelPermission = string(object, "model_permission", "");
        record.typePermission = string(object, "type_permission", "");
        // An unknown state name falls back to GARAGE instead of failing the record.
        record.state = enumValue(VehicleState.class, string(object, "state", VehicleState.GARAGE.name()), VehicleState.GARAGE);
        record.garageId = string(object, "garage_id", "");
        record.world = string(object, "world", "");
        record.x = doubleValue(object, "x", 0.0D);
        record.y = doubleValue(object, "y", 0.0D);
        record.z = doubleValue(object, "z", 0.0D);
        // Angles are stored as JSON numbers and narrowed to float here.
        record.yaw = (float) doubleValue(object, "yaw", 0.0D);
        record.pitch = (float) doubleValue(object, "pitch", 0.0D);
        record.fuel = doubleValue(object, "fuel", 0.0D);
        record.fuelFluid = string(object, "fuel_fluid", "");
        record.fuelFluidMod = string(object, "fuel_fluid_mod", "");
        record.damage = doubleValue(object, "damage", 0.0D);
        record.locked = bool(object, "locked", false);
        record.mtsData = string(object, "mts_data", "");
        record.createdAt = longValue(object, "created_at", 0L);
        record.updatedAt = longValue(object, "updated_at", 0L);
        record.lastSpawnedAt = longValue(object, "last_spawned_at", 0L);
        record.lastStoredAt = longValue(object, "last_stored_at", 0L);
        record.characterUid = string(object, "character_uid", "");
        // JSON null and blank entries in the access lists are dropped.
        for (JsonElement element : array(object, "access_character_uids")) {
            if (!element.isJsonNull()) {
                String value = element.getAsString();
                if (!value.isBlank()) {
                    record.accessCharacterUids.add(value);
                }
            }
        }
        for (JsonElement element : array(object, "access_account_uuids")) {
            if (!element.isJsonNull()) {
                String value = element.getAsString();
                if (!value.isBlank()) {
                    record.accessAccountUuids.add(UUID.fromString(value));
                }
            }
        }
        record.normalize();
        return record;
    }

    /**
     * Null UUIDs are written as empty strings, which uuidOrNull reads back as null, so they
     * round-trip. Keys mirror those in readVehicle.
     */
    private JsonObject writeVehicle(VehicleRecord record) {
        JsonObject object = new JsonObject();
        object.addProperty("vehicle_id", record.vehicleId.toString());
        object.addProperty("owner_account_uuid", string(record.ownerAccountUuid));
        object.addProperty("owner_character_uuid", string(record.ownerCharacterUuid));
        object.addProperty("owner_character_dni_id", record.ownerCharacterDniId);
        object.addProperty("owner_character_slot", record.ownerCharacterSlot);
        object.addProperty("owner_name", record.ownerName);
        object.addProperty("owner_character_display_name", record.ownerCharacterDisplayName);
        object.addProperty("plate", record.plate);
        object.addProperty("key_uuid", string(record.keyUuid));
        object.addProperty("pack_id", record.packId);
        object.addProperty("system_name", record.systemName);
        object.addProperty("sub_name", record.subName);
        object.addProperty("vehicle_type", record.vehicleType);
        object.addProperty("model_permission", record.modelPermission);
        object.addProperty("type_permission", record.typePermission);
        object.addProperty("state", record.state.name());
        object.addProperty("garage_id", record.garageId);
        object.addProperty("world", record.world);
        object.addProperty("x", record.x);
        object.addProperty("y", record.y);
        object.addProperty("z", record.z);
        object.addProperty("yaw", record.yaw);
        object.addProperty("pitch", record.pitch);
        object.addProperty("fuel", record.fuel);
        object.addProperty("fuel_fluid", record.fuelFluid);
        object.addProperty("fuel_fluid_mod", record.fuelFluidMod);
        object.addProperty("damage", record.damage);
        object.addProperty("locked", record.locked);
        object.addProperty("mts_data", record.mtsData);
        object.addProperty("created_at", record.createdAt);
        object.addProperty("updated_at", record.updatedAt);
        object.addProperty("last_spawned_at", record.lastSpawnedAt);
        object.addProperty("last_stored_at", record.lastStoredAt);
        object.addProperty("character_uid", record.characterUid);
        JsonArray accessCharacters = new JsonArray();
        record.accessCharacterUids.forEach(accessCharacters::add);
        object.add("access_character_uids", accessCharacters);
        JsonArray accessAccounts = new JsonArray();
        record.accessAccountUuids.stream().map(UUID::toString).forEach(accessAccounts::add);
        object.add("access_account_uuids", accessAccounts);
        return object;
    }

    /**
     * Returns the child object. A missing or non-object value is replaced by a new empty object
     * attached to root, so edits to the result always land in root.
     */
    private static JsonObject object(JsonObject root, String key) {
        JsonElement element = root.get(key);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        JsonObject object = new JsonObject();
        root.add(key, object);
        return object;
    }

    /**
     * Array counterpart of object, with the same replace-and-attach behaviour.
     */
    private static JsonArray array(JsonObject root, String key) {
        JsonElement element = root.get(key);
        if (element != null && element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        JsonArray array = new JsonArray();
        root.add(key, array);
        return array;
    }

    private static String string(UUID uuid) {
        return uuid == null ? "" : uuid.toString();
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        // A missing key or JSON null yields the fallback; any other value goes through Gson's
        // getAsString, and its exceptions reach the caller.
        return element == null || element.isJsonNull() ? fallback : element.getAsString();
    }

    /**
     * Unlike uuidOrNull, a blank or missing value is an error here; UUID.fromString also throws
     * for malformed text.
     */
    private static UUID uuid(JsonObject object, String key) {
        String value = string(object, key, "");
        if (value.isBlank()) {
            throw new IllegalArgumentException("Missing required UUID: " + key);
        }
        return UUID.fromString(value);
    }

    private static UUID uuidOrNull(JsonObject object, String key) {
        String value = string(object, key, "");
        return value.isBlank() ? null : UUID.fromString(value);
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsInt();
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsLong();
    }

    private static double doubleValue(JsonObject object, String key, double fallback) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsDouble();
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
    }

    /**
     * Names must match constants exactly, including case; an unmatched name yields the fallback.
     */
    private static <T extends Enum<T>> T enumValue(Class<T> type, String value, T fallback) {
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    @FunctionalInterface
    private interface IoRunnable {
        void run() throws IOException;
    }

    /**
     * Unchecked wrapper, so I/O failures can complete a CompletableFuture exceptionally.
     */
    public static final class RepositoryException extends RuntimeException {
        public RepositoryException(Throwable cause) {
            super(cause);
        }
    }
}
