/*
 * Writes the data model's root table with a FlatBufferBuilder, in seven fields. Strings and the
 * entities vector are built first, and their offsets are passed in between start and end. end
 * returns the table's offset.
 */
package model

import com.google.flatbuffers.FlatBufferBuilder

/**
 * The data model table: name, version, revision, the entities vector and three ids (IdEntry),
 * in that field order.
 */
object ModelTable {
    /**
     * A scalar equal to its default of 0 is not written to the buffer, and it reads back as 0.
     */
    @JvmStatic fun start(builder: FlatBufferBuilder) = builder.startTable(7)
    @JvmStatic fun addName(builder: FlatBufferBuilder, name: Int) = builder.addOffset(0, name, 0)
    @JvmStatic fun addVersion(builder: FlatBufferBuilder, version: Int) = builder.addInt(1, version, 0)
    @JvmStatic fun addRevision(builder: FlatBufferBuilder, revision: Int) = builder.addInt(2, revision, 0)
    @JvmStatic fun addEntities(builder: FlatBufferBuilder, entities: Int) = builder.addOffset(3, entities, 0)
    /**
     * An id struct is written inline, so it must be created with IdEntry.create just before the
     * add call that stores it.
     */
    @JvmStatic fun addProp1(builder: FlatBufferBuilder, id: Int) = builder.addStruct(4, id, 0)
    @JvmStatic fun addProp2(builder: FlatBufferBuilder, id: Int) = builder.addStruct(5, id, 0)
    @JvmStatic fun addProp3(builder: FlatBufferBuilder, id: Int) = builder.addStruct(6, id, 0)
    @JvmStatic fun end(builder: FlatBufferBuilder): Int = builder.endTable()
}
