package flatbuf

import com.google.flatbuffers.FlatBufferBuilder

/**
 * A FlatBuffers builder, with the names objectbox.FlatBufferBuilder calls.
 */
class BufferBuilder : FlatBufferBuilder() {
    fun addString(value: String): Int = createString(value)

    /** A vector of table offsets. */
    fun addVector(offsets: IntArray): Int = createVectorOfTables(offsets)

    /** The finished buffer's bytes. */
    fun toByteArray(): ByteArray = sizedByteArray()
}
