/*
 * Holds the SQL for the local store. DataManager's helper opens the file named NAME at VERSION,
 * runs each CREATE statement in order on a new file, and on upgrade runs the UPGRADES list for
 * each version step. DataManager reads and writes these columns by name, so renaming a column
 * means changing both files.
 */
package data

/**
 * The local store's tables. A new version adds its statements to UPGRADES.
 */
internal object Schema {
    /**
     * The open helper and the backup both use this file name, so the backup copy carries the
     * store's own name.
     */
    const val NAME = "planit.db"
    /**
     * Raising this makes onUpgrade run UPGRADES[v - 1] for each v from the old version up to the
     * new one minus one. Going from 1 to 2 reads UPGRADES[0], so each step needs its list.
     */
    const val VERSION = 1

    /**
     * marker_key is UNIQUE, so inserting a second marker with a key that is already stored makes
     * save throw. plans.id has no AUTOINCREMENT because savePlan supplies it, and a row whose id
     * equals its uuid is a plan.
     */
    val CREATE = listOf(
        """CREATE TABLE markers (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            marker_key TEXT NOT NULL UNIQUE,
            object_id TEXT,
            latitude REAL NOT NULL,
            longitude REAL NOT NULL,
            name TEXT,
            description TEXT,
            icon INTEGER NOT NULL DEFAULT 0,
            show_name INTEGER NOT NULL DEFAULT 0,
            locked INTEGER NOT NULL DEFAULT 0,
            visible INTEGER NOT NULL DEFAULT 1,
            height REAL NOT NULL DEFAULT 0,
            height_above_ground REAL NOT NULL DEFAULT 0,
            use_absolute_elevation INTEGER NOT NULL DEFAULT 0,
            model_scale REAL NOT NULL DEFAULT 0,
            model_text TEXT,
            model_material TEXT,
            model_texture TEXT,
            model_visible INTEGER NOT NULL DEFAULT 0,
            model_offset REAL NOT NULL DEFAULT 0,
            model_width REAL NOT NULL DEFAULT 0,
            model_height REAL NOT NULL DEFAULT 0,
            shape TEXT,
            first_rating INTEGER NOT NULL DEFAULT 0,
            second_rating INTEGER NOT NULL DEFAULT 0,
            third_rating INTEGER NOT NULL DEFAULT 0,
            fourth_rating INTEGER NOT NULL DEFAULT 0,
            fifth_rating INTEGER NOT NULL DEFAULT 0,
            sixth_rating INTEGER NOT NULL DEFAULT 0,
            revision INTEGER NOT NULL DEFAULT 0,
            nsfw INTEGER NOT NULL DEFAULT 0,
            copyrighted INTEGER NOT NULL DEFAULT 0,
            comment_private INTEGER NOT NULL DEFAULT 0,
            tags TEXT,
            public INTEGER NOT NULL DEFAULT 0,
            approved INTEGER NOT NULL DEFAULT 1,
            author TEXT,
            photos TEXT,
            priority INTEGER NOT NULL DEFAULT 0,
            secondary_priority INTEGER NOT NULL DEFAULT 0,
            diameter REAL NOT NULL DEFAULT 0
        )""",
        "CREATE INDEX markers_position ON markers (latitude, longitude)",
        """CREATE TABLE plans (
            id INTEGER PRIMARY KEY,
            uuid INTEGER NOT NULL,
            name TEXT,
            type INTEGER NOT NULL DEFAULT 0,
            modified INTEGER NOT NULL DEFAULT 0,
            enabled INTEGER NOT NULL DEFAULT 1,
            content TEXT,
            options TEXT,
            latitude REAL,
            longitude REAL,
            camera_latitude REAL,
            camera_longitude REAL,
            scene_latitude REAL,
            scene_longitude REAL
        )""",
        "CREATE INDEX plans_uuid ON plans (uuid)",
        "CREATE INDEX plans_position ON plans (latitude, longitude)",
        """CREATE TABLE elevation_cache (
            slot INTEGER NOT NULL,
            point TEXT NOT NULL,
            elevation REAL NOT NULL,
            PRIMARY KEY (slot, point)
        )"""
    )

    /** Statements that bring a store of version (index + 1) to the next version. */
    val UPGRADES = listOf<List<String>>()
}
