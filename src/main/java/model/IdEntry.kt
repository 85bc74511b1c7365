package model

import com.google.flatbuffers.FlatBufferBuilder

/**
 * An id of the data model: the struct (id: uint32, uid: uint64), 16 bytes, written inline in the
 * table being built.
 */
object IdEntry {
    @JvmStatic
    fun create(builder: FlatBufferBuilder, id: Int, uid: Long): Int {
        builder.prep(8, 16)
        builder.putLong(uid)
        builder.pad(4)
        builder.putInt(id)
        return builder.offset()
    }
}
