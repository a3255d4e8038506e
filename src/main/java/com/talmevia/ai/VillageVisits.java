/*
 * Persists villages and records which player has been shown which village, using SQLite syntax
 * such as INSERT OR IGNORE. resolve maps a position to a village row in three steps: it reuses a
 * row keyed by a map point of interest, else the closest row of the same world and environment
 * within 96 units, else it inserts a new row. found also inserts rows through save, and nearest
 * searches every environment in a world. presented and markPresented read and write the visit
 * table, whose composite key holds one record per player and village.
 */
package com.talmevia.ai;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.UUID;

/** Stable village identities and first-visit records. */
public final class VillageVisits {
    /**
     * Only horizontal coordinates are kept, so no height is stored for a village.
     */
    public record Village(String id, String world, String environment, double x, double z) {}

    private VillageVisits() {}

    /**
     * Every statement uses IF NOT EXISTS, so running this on each start is harmless. The (player,
     * village) primary key is what lets markPresented report whether a visit is new.
     */
    static void initialize(Connection db) throws SQLException {
        try (Statement s = db.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS villages(id TEXT PRIMARY KEY,world TEXT NOT NULL,environment TEXT NOT NULL,x REAL NOT NULL,z REAL NOT NULL)");
            // Serves the lookup by world and environment in resolve.
            s.execute("CREATE INDEX IF NOT EXISTS villages_world ON villages(world,environment)");
            s.execute("CREATE TABLE IF NOT EXISTS village_visits(player TEXT NOT NULL,village TEXT NOT NULL,presented_at INTEGER NOT NULL,PRIMARY KEY(player,village))");
        }
    }

    /**
     * Null gives false. Otherwise the check ignores case: any id containing "village" is accepted,
     * as is any of three exact ids, so "ENV_Zone1_Kweebec" lowercases to a match.
     */
    static boolean villageEnvironment(String env) {
        if (env == null) return false;
        String value = env.toLowerCase(Locale.ROOT);
        return value.contains("village") || value.equals("env_zone2_feran")
            || value.equals("env_zone1_kweebec") || value.equals("env_zone3_kweebec");
    }

    static Village resolve(Connection db, String world, String env, double x, double z,
                           String poiId, double poiX, double poiZ) throws SQLException {
        if (!villageEnvironment(env)) return null;
        // A point-of-interest id is world + ":poi:" + poiId, so the same point always maps to the
        // same row wherever the player stands. The row found this way keeps its stored
        // environment, which may differ from env.
        if (poiId != null) {
            try (PreparedStatement ps = db.prepareStatement("SELECT * FROM villages WHERE id=?")) {
                ps.setString(1, world + ":poi:" + poiId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return new Village(rs.getString("id"), world,
                        rs.getString("environment"), rs.getDouble("x"), rs.getDouble("z"));
                }
            }
        }
        Village nearest = null;
        // This is the squared 96-unit radius; comparing squared distances avoids a square root.
        double best = 96 * 96;
        try (PreparedStatement ps = db.prepareStatement(
            "SELECT * FROM villages WHERE world=? AND environment=?")) {
            ps.setString(1, world); ps.setString(2, env);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // When a point of interest is known, other rows keyed to a point of interest
                    // are skipped so a neighbouring one is not reused. Rows with random UUID ids,
                    // or ids given to found, can still match.
                    if (poiId != null && rs.getString("id").contains(":poi:")) continue;
                    double dx = rs.getDouble("x") - x, dz = rs.getDouble("z") - z;
                    double distance = dx * dx + dz * dz;
                    // With <= a tie goes to the later row, and a row exactly at the edge still
                    // counts: dx=96, dz=0 gives 9216, which equals best.
                    if (distance <= best) {
                        best = distance;
                        nearest = new Village(rs.getString("id"), world, env,
                            rs.getDouble("x"), rs.getDouble("z"));
                    }
                }
            }
        }
        // If nothing matched, a row is created. It is centred on the point of interest when one
        // was given, else on the caller's position under a random UUID.
        if (nearest != null) return nearest;
        return save(db, poiId != null
            ? new Village(world + ":poi:" + poiId, world, env, poiX, poiZ)
            : new Village(UUID.randomUUID().toString(), world, env, x, z));
    }

    /**
     * INSERT OR IGNORE leaves an existing row with the same id untouched, but the passed-in record
     * is returned anyway, so its coordinates may differ from what is stored.
     */
    private static Village save(Connection db, Village village) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(
            "INSERT OR IGNORE INTO villages VALUES(?,?,?,?,?)")) {
            ps.setString(1, village.id()); ps.setString(2, village.world());
            ps.setString(3, village.environment()); ps.setDouble(4, village.x());
            ps.setDouble(5, village.z()); ps.executeUpdate();
        }
        return village;
    }

    static Village nearest(Connection db, String world, double x, double z, int maxDistance) throws SQLException {
        // maxDistance is cast to double before squaring, so large values cannot overflow int. Zero
        // accepts only an exact position, and a negative value acts like its absolute value.
        Village best = null; double distance = (double) maxDistance * maxDistance;
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM villages WHERE world=?")) {
            ps.setString(1, world);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    double d = Math.pow(rs.getDouble("x") - x, 2) + Math.pow(rs.getDouble("z") - z, 2);
                    if (d <= distance) {
                        distance = d; best = new Village(rs.getString("id"), world,
                            rs.getString("environment"), rs.getDouble("x"), rs.getDouble("z"));
                    }
                }
            }
        }
        return best;
    }

    static Village found(Connection db, String id, String world, String env, double x, double z) throws SQLException {
        // Uses the same culture check as resolve, but throws instead of returning null. The
        // caller's id is stored as given.
        if (!villageEnvironment(env)) throw new IllegalArgumentException("Unsupported settlement culture");
        return save(db, new Village(id, world, env, x, z));
    }

    static boolean presented(Connection db, String player, String village) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT 1 FROM village_visits WHERE player=? AND village=?")) {
            ps.setString(1, player); ps.setString(2, village);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        }
    }

    /**
     * Returns true only when a row was inserted. A repeat for the same pair is ignored by the
     * primary key and returns false.
     */
    static boolean markPresented(Connection db, String player, String village) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("INSERT OR IGNORE INTO village_visits VALUES(?,?,?)")) {
            ps.setString(1, player); ps.setString(2, village);
            ps.setLong(3, System.currentTimeMillis());
            return ps.executeUpdate() == 1;
        }
    }
}
