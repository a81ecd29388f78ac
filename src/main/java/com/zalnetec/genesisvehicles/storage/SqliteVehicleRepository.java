/*
 * Stores vehicles, their keys and an action history in one SQLite file through JDBC, and returns
 * each result as a CompletableFuture. All work runs on a single daemon thread, so database
 * operations run one at a time in the order they were submitted. Each operation opens its own
 * connection and closes it when done. initialize() must complete before any other call, because it
 * loads the driver and creates the tables and indexes. Reads build lists row by row with
 * readVehicle or inline mapping, writes are upserts or inserts, failures end the future with
 * RepositoryException, and close() stops the executor from accepting new work.
 */
package com.zalnetec.genesisvehicles.storage;

import com.zalnetec.genesisvehicles.api.KeyType;
import com.zalnetec.genesisvehicles.api.VehicleRecord;
import com.zalnetec.genesisvehicles.api.VehicleState;
import com.zalnetec.genesisvehicles.keys.KeyRecord;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public final class SqliteVehicleRepository implements VehicleRepository {
    private final Path databasePath;
    private final Logger logger;
    /**
     * With one worker thread, tasks never overlap, so there is no concurrent access to the file
     * from this repository. The thread is a daemon so it does not keep the JVM alive, and the
     * fixed name makes it easy to find in thread dumps.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GenesisVehicles-SQLite");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Stores only the path and logger; no file or driver work happens until initialize() runs.
     */
    public SqliteVehicleRepository(Path databasePath, Logger logger) {
        this.databasePath = databasePath;
        this.logger = logger;
    }

    @Override
    public CompletableFuture<Void> initialize() {
        return runAsync(() -> {
            try {
                // Loading the class registers the driver with DriverManager so open() can resolve
                // "jdbc:sqlite:" URLs. A missing driver is turned into SQLException so runAsync
                // logs it and wraps it like any other database failure.
                Class.forName("org.sqlite.JDBC");
            } catch (ClassNotFoundException ex) {
                throw new SQLException("SQLite JDBC driver is not available in the runtime classpath.", ex);
            }
            try (Connection connection = open(); Statement statement = connection.createStatement()) {
                // SQLite stores WAL mode in the database file itself. synchronous=NORMAL is a
                // per-connection setting, so it applies only to this setup connection and not to
                // the connections open() makes later.
                statement.executeUpdate("PRAGMA journal_mode=WAL");
                statement.executeUpdate("PRAGMA synchronous=NORMAL");
                // IF NOT EXISTS makes repeated initialization harmless, but it also leaves an
                // existing table unchanged. Editing this column list therefore does not alter
                // databases that were already created.
                statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS vehicles (
                      vehicle_id TEXT PRIMARY KEY,
                      owner_account_uuid TEXT,
                      owner_character_uuid TEXT,
                      owner_character_dni_id TEXT NOT NULL DEFAULT '',
                      owner_character_slot INTEGER NOT NULL DEFAULT 0,
                      owner_name TEXT NOT NULL DEFAULT '',
                      owner_character_display_name TEXT NOT NULL DEFAULT '',
                      plate TEXT NOT NULL DEFAULT '',
                      key_uuid TEXT,
                      pack_id TEXT NOT NULL DEFAULT '',
                      system_name TEXT NOT NULL DEFAULT '',
                      sub_name TEXT NOT NULL DEFAULT '',
                      vehicle_type TEXT NOT NULL DEFAULT 'civil',
                      model_permission TEXT NOT NULL DEFAULT '',
                      type_permission TEXT NOT NULL DEFAULT '',
                      state TEXT NOT NULL DEFAULT 'GARAGE',
                      garage_id TEXT NOT NULL DEFAULT '',
                      world TEXT NOT NULL DEFAULT '',
                      x REAL NOT NULL DEFAULT 0,
                      y REAL NOT NULL DEFAULT 0,
                      z REAL NOT NULL DEFAULT 0,
                      yaw REAL NOT NULL DEFAULT 0,
                      pitch REAL NOT NULL DEFAULT 0,
                      fuel REAL NOT NULL DEFAULT 0,
                      damage REAL NOT NULL DEFAULT 0,
                      locked INTEGER NOT NULL DEFAULT 0,
                      created_at INTEGER NOT NULL DEFAULT 0,
                      updated_at INTEGER NOT NULL DEFAULT 0,
                      last_spawned_at INTEGER NOT NULL DEFAULT 0,
                      last_stored_at INTEGER NOT NULL DEFAULT 0,
                      character_uid TEXT NOT NULL DEFAULT ''
                    )
                    """);
                // The partial unique index allows any number of vehicles with an empty plate but
                // only one row per non-empty plate. A second vehicle saved with plate "AB12" makes
                // saveVehicle fail with SQLException, because its ON CONFLICT clause covers only
                // vehicle_id.
                statement.executeUpdate("CREATE UNIQUE INDEX IF NOT EXISTS idx_vehicles_plate ON vehicles(plate) WHERE plate <> ''");
                statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_vehicles_owner ON vehicles(owner_account_uuid)");
                statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_vehicles_character_uuid ON vehicles(owner_character_uuid)");
                statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_vehicles_character_uid ON vehicles(character_uid)");
                statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS vehicle_keys (
                      key_uuid TEXT PRIMARY KEY,
                      vehicle_id TEXT NOT NULL,
                      key_type TEXT NOT NULL,
                      valid INTEGER NOT NULL DEFAULT 1,
                      created_at INTEGER NOT NULL,
                      FOREIGN KEY(vehicle_id) REFERENCES vehicles(vehicle_id)
                    )
                    """);
                // Serves the WHERE vehicle_id = ? lookup in invalidateKeys.
                statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_vehicle_keys_vehicle ON vehicle_keys(vehicle_id)");
                statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS vehicle_transfers (
                      id INTEGER PRIMARY KEY AUTOINCREMENT,
                      vehicle_id TEXT NOT NULL,
                      old_owner_account_uuid TEXT,
                      old_owner_character_uuid TEXT,
                      new_owner_account_uuid TEXT,
                      new_owner_character_uuid TEXT,
                      created_at INTEGER NOT NULL
                    )
                    """);
                // vehicle_id is nullable here because log() accepts a null vehicle id and stores
                // it as NULL.
                statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS vehicle_history (
                      id INTEGER PRIMARY KEY AUTOINCREMENT,
                      vehicle_id TEXT,
                      action TEXT NOT NULL,
                      actor TEXT NOT NULL DEFAULT '',
                      message TEXT NOT NULL DEFAULT '',
                      created_at INTEGER NOT NULL
                    )
                    """);
            }
        });
    }

    @Override
    public CompletableFuture<List<VehicleRecord>> loadVehicles() {
        // Uses supplyAsync directly rather than runAsync, so an SQLException is wrapped but not
        // logged here. Because rows are mapped inside the same try block, one bad row, such as a
        // malformed UUID or an unknown state, fails the whole load instead of being skipped.
        return CompletableFuture.supplyAsync(() -> {
            List<VehicleRecord> records = new ArrayList<>();
            try (Connection connection = open(); PreparedStatement statement = connection.prepareStatement("SELECT * FROM vehicles"); ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    records.add(readVehicle(rs));
                }
                return records;
            } catch (SQLException ex) {
                throw new RepositoryException(ex);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<KeyRecord>> loadValidKeys() {
        return CompletableFuture.supplyAsync(() -> {
            List<KeyRecord> keys = new ArrayList<>();
            // Only rows with valid = 1 are selected, which is why the KeyRecord below is built
            // with true. key_type must hold a KeyType constant name exactly as saveKey writes it
            // with name().
            try (Connection connection = open(); PreparedStatement statement = connection.prepareStatement("SELECT * FROM vehicle_keys WHERE valid = 1"); ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    keys.add(new KeyRecord(
                        UUID.fromString(rs.getString("key_uuid")),
                        UUID.fromString(rs.getString("vehicle_id")),
                        KeyType.valueOf(rs.getString("key_type")),
                        true,
                        rs.getLong("created_at")
                    ));
                }
                return keys;
            } catch (SQLException ex) {
                throw new RepositoryException(ex);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> saveVehicle(VehicleRecord record) {
        // The copy is taken and normalized on the calling thread before the task is queued. The
        // executor thread then works from copy instead of the caller's reference, and normalize()
        // is called on copy rather than on record.
        VehicleRecord copy = record.copy();
        copy.normalize();
        return runAsync(() -> {
            // created_at is missing from the UPDATE SET list, so on a repeat save the stored
            // creation time is kept. For example, a vehicle first saved with createdAt 100 and
            // later saved with createdAt 200 still reads back 100. Every other column is replaced
            // by the new values.
            try (Connection connection = open(); PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO vehicles (
                  vehicle_id, owner_account_uuid, owner_character_uuid, owner_character_dni_id, owner_character_slot,
                  owner_name, owner_character_display_name, plate, key_uuid, pack_id, system_name, sub_name,
                  vehicle_type, model_permission, type_permission, state, garage_id, world, x, y, z, yaw, pitch,
                  fuel, damage, locked, created_at, updated_at, last_spawned_at, last_stored_at, character_uid
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(vehicle_id) DO UPDATE SET
                  owner_account_uuid=excluded.owner_account_uuid,
                  owner_character_uuid=excluded.owner_character_uuid,
                  owner_character_dni_id=excluded.owner_character_dni_id,
                  owner_character_slot=excluded.owner_character_slot,
                  owner_name=excluded.owner_name,
                  owner_character_display_name=excluded.owner_character_display_name,
                  plate=excluded.plate,
                  key_uuid=excluded.key_uuid,
                  pack_id=excluded.pack_id,
                  system_name=excluded.system_name,
                  sub_name=excluded.sub_name,
                  vehicle_type=excluded.vehicle_type,
                  model_permission=excluded.model_permission,
                  type_permission=excluded.type_permission,
                  state=excluded.state,
                  garage_id=excluded.garage_id,
                  world=excluded.world,
                  x=excluded.x,
                  y=excluded.y,
                  z=excluded.z,
                  yaw=excluded.yaw,
                  pitch=excluded.pitch,
                  fuel=excluded.fuel,
                  damage=excluded.damage,
                  locked=excluded.locked,
                  updated_at=excluded.updated_at,
                  last_spawned_at=excluded.last_spawned_at,
                  last_stored_at=excluded.last_stored_at,
                  character_uid=excluded.character_uid
                """)) {
                // writeVehicle binds the 31 placeholders in the same order as the column list
                // above.
                writeVehicle(statement, copy);
                statement.executeUpdate();
            }
        });
    }

    @Override
    public CompletableFuture<Void> saveKey(KeyRecord record) {
        return runAsync(() -> {
            // The upsert keeps the first created_at for a key and overwrites the vehicle, type and
            // validity.
            try (Connection connection = open(); PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO vehicle_keys (key_uuid, vehicle_id, key_type, valid, created_at)
                VALUES (?, ?, ?, ?, ?)
                ON CONFLICT(key_uuid) DO UPDATE SET
                  vehicle_id=excluded.vehicle_id,
                  key_type=excluded.key_type,
                  valid=excluded.valid
                """)) {
                statement.setString(1, record.keyUuid().toString());
                statement.setString(2, record.vehicleId().toString());
                statement.setString(3, record.type().name());
                // Validity is stored as 1 or 0, matching the valid = 1 filter in loadValidKeys.
                statement.setInt(4, record.valid() ? 1 : 0);
                statement.setLong(5, record.createdAt());
                statement.executeUpdate();
            }
        });
    }

    @Override
    public CompletableFuture<Void> invalidateKeys(UUID vehicleId) {
        return runAsync(() -> {
            // Keys are marked invalid rather than deleted, so loadValidKeys stops returning them
            // while their rows stay in the table. A vehicle with no keys updates zero rows, and
            // that is not an error.
            try (Connection connection = open(); PreparedStatement statement = connection.prepareStatement("UPDATE vehicle_keys SET valid = 0 WHERE vehicle_id = ?")) {
                statement.setString(1, vehicleId.toString());
                statement.executeUpdate();
            }
        });
    }

    @Override
    public CompletableFuture<Void> log(UUID vehicleId, String action, String actor, String message) {
        return runAsync(() -> {
            try (Connection connection = open(); PreparedStatement statement = connection.prepareStatement("INSERT INTO vehicle_history (vehicle_id, action, actor, message, created_at) VALUES (?, ?, ?, ?, ?)")) {
                // A null vehicle id is stored as SQL NULL, while null actor and message become
                // empty strings to meet the NOT NULL columns.
                statement.setString(1, vehicleId == null ? null : vehicleId.toString());
                statement.setString(2, action);
                statement.setString(3, actor == null ? "" : actor);
                statement.setString(4, message == null ? "" : message);
                // The timestamp is taken when the task runs on the executor thread, which can be
                // later than the log() call if other work is queued ahead of it.
                statement.setLong(5, System.currentTimeMillis());
                statement.executeUpdate();
            }
        });
    }

    @Override
    public void close() {
        // shutdown() lets tasks already queued finish but does not wait for them. Later calls fail
        // immediately with RejectedExecutionException from CompletableFuture, and because the
        // thread is a daemon, queued work may not run if the JVM exits first.
        executor.shutdown();
    }

    private Connection open() throws SQLException {
        // Every call returns a new connection that the caller closes with try-with-resources.
        // toAbsolutePath() resolves a relative path against the working directory each time it is
        // called.
        return DriverManager.getConnection("jdbc:sqlite:" + databasePath.toAbsolutePath());
    }

    /**
     * Adapts SqlRunnable to the executor: an SQLException is logged once and then rethrown as
     * RepositoryException, which ends the future exceptionally. Other runtime exceptions pass
     * through without being logged.
     */
    private CompletableFuture<Void> runAsync(SqlRunnable runnable) {
        return CompletableFuture.runAsync(() -> {
            try {
                runnable.run();
            } catch (SQLException ex) {
                logger.error("Genesis Vehicles SQLite operation failed", ex);
                throw new RepositoryException(ex);
            }
        }, executor);
    }

    /**
     * Maps one row of the current cursor position to a new record. vehicle_id must be a valid
     * UUID, and state must match a VehicleState constant name as written by writeVehicle, or the
     * read throws IllegalArgumentException. normalize() is called only after every field has been
     * set.
     */
    private static VehicleRecord readVehicle(ResultSet rs) throws SQLException {
        VehicleRecord record = new VehicleRecord();
        record.vehicleId = UUID.fromString(rs.getString("vehicle_id"));
        record.ownerAccountUuid = uuidOrNull(rs.getString("owner_account_uuid"));
        record.ownerCharacterUuid = uuidOrNull(rs.getString("owner_character_uuid"));
        record.ownerCharacterDniId = rs.getString("owner_character_dni_id");
        record.ownerCharacterSlot = rs.getInt("owner_character_slot");
        record.ownerName = rs.getString("owner_name");
        record.ownerCharacterDisplayName = rs.getString("owner_character_display_name");
        record.plate = rs.getString("plate");
        record.keyUuid = uuidOrNull(rs.getString("key_uuid"));
        record.packId = rs.getString("pack_id");
        record.systemName = rs.getString("system_name");
        record.subName = rs.getString("sub_name");
        record.vehicleType = rs.getString("vehicle_type");
        record.modelPermission = rs.getString("model_permission");
        record.typePermission = rs.getString("type_permission");
        record.state = VehicleState.valueOf(rs.getString("state"));
        record.garageId = rs.getString("garage_id");
        record.world = rs.getString("world");
        record.x = rs.getDouble("x");
        record.y = rs.getDouble("y");
        record.z = rs.getDouble("z");
        // yaw and pitch are stored as REAL but read back as float, so a stored value can lose
        // precision compared with the double in the column.
        record.yaw = rs.getFloat("yaw");
        record.pitch = rs.getFloat("pitch");
        record.fuel = rs.getDouble("fuel");
        record.damage = rs.getDouble("damage");
        // Only exactly 1 counts as locked; writeVehicle writes only 1 or 0.
        record.locked = rs.getInt("locked") == 1;
        record.createdAt = rs.getLong("created_at");
        record.updatedAt = rs.getLong("updated_at");
        record.lastSpawnedAt = rs.getLong("last_spawned_at");
        record.lastStoredAt = rs.getLong("last_stored_at");
        record.characterUid = rs.getString("character_uid");
        record.normalize();
        return record;
    }

    /**
     * Parameter indexes 1 to 31 must match the column order in saveVehicle's INSERT. Adding a
     * column means updating the CREATE TABLE, that INSERT with its placeholders and SET list, this
     * method and readVehicle together.
     */
    private static void writeVehicle(PreparedStatement statement, VehicleRecord record) throws SQLException {
        statement.setString(1, record.vehicleId.toString());
        statement.setString(2, stringOrNull(record.ownerAccountUuid));
        statement.setString(3, stringOrNull(record.ownerCharacterUuid));
        statement.setString(4, record.ownerCharacterDniId);
        statement.setInt(5, record.ownerCharacterSlot);
        statement.setString(6, record.ownerName);
        statement.setString(7, record.ownerCharacterDisplayName);
        statement.setString(8, record.plate);
        statement.setString(9, stringOrNull(record.keyUuid));
        statement.setString(10, record.packId);
        statement.setString(11, record.systemName);
        statement.setString(12, record.subName);
        statement.setString(13, record.vehicleType);
        statement.setString(14, record.modelPermission);
        statement.setString(15, record.typePermission);
        statement.setString(16, record.state.name());
        statement.setString(17, record.garageId);
        statement.setString(18, record.world);
        statement.setDouble(19, record.x);
        statement.setDouble(20, record.y);
        statement.setDouble(21, record.z);
        statement.setFloat(22, record.yaw);
        statement.setFloat(23, record.pitch);
        statement.setDouble(24, record.fuel);
        statement.setDouble(25, record.damage);
        statement.setInt(26, record.locked ? 1 : 0);
        statement.setLong(27, record.createdAt);
        statement.setLong(28, record.updatedAt);
        statement.setLong(29, record.lastSpawnedAt);
        statement.setLong(30, record.lastStoredAt);
        statement.setString(31, record.characterUid);
    }

    /**
     * Null or blank text gives null, so an empty string in a nullable UUID column reads back as no
     * UUID. Any other text that is not a UUID, such as "abc", throws IllegalArgumentException.
     */
    private static UUID uuidOrNull(String value) {
        return value == null || value.isBlank() ? null : UUID.fromString(value);
    }

    /**
     * A null UUID is bound as SQL NULL, which the owner and key_uuid columns allow.
     */
    private static String stringOrNull(UUID uuid) {
        return uuid == null ? null : uuid.toString();
    }

    @FunctionalInterface
    private interface SqlRunnable {
        void run() throws SQLException;
    }

    /**
     * Unchecked so it can leave the executor lambdas. The original SQLException is kept as the
     * cause, and join() on a failed future delivers it wrapped in CompletionException.
     */
    public static final class RepositoryException extends RuntimeException {
        public RepositoryException(Throwable cause) {
            super(cause);
        }
    }
}
