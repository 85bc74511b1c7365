/*
 * Identifies a map tile by column, row, level and sub-level, with a compact string key and value
 * equality over all four fields.
 */
package app.location

import java.util.Locale

class TileId(val column: Int, val row: Int, val level: Int, val subLevel: Int) {
    /**
     * Sets the sub-level six above the level, which is the case toKey shortens.
     */
    constructor(column: Int, row: Int, level: Int) : this(column, row, level, level + 6)

    fun toKey(): String {
        // Example: TileId(10, 3, 5) gets sub-level 11 and key "05000A0003". With sub-level 12 the
        // key gains "12". Hex fields pad to four digits but grow past 0xFFFF.
        return if ((subLevel - level) == 6) {
            String.format(Locale.ROOT, "%02d%04X%04X", level, column, row)
        } else {
            String.format(Locale.ROOT, "%02d%04X%04X%02d", level, column, row, subLevel)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val tileId = other as TileId
        return column == tileId.column && row == tileId.row && level == tileId.level && subLevel == tileId.subLevel
    }

    override fun hashCode(): Int {
        var result = column
        result = result * 31 + row
        result = result * 31 + level
        result = result * 31 + subLevel
        return result
    }

    companion object
}
