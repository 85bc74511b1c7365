package model

import com.google.flatbuffers.FlatBufferBuilder

/**
 * An entity of the data model: name, the properties vector, the lists vector, two ids
 * (IdEntry) and one int, in that field order.
 */
object EntityTable {
    @JvmStatic fun start(builder: FlatBufferBuilder) = builder.startTable(6)
    @JvmStatic fun addName(builder: FlatBufferBuilder, name: Int) = builder.addOffset(0, name, 0)
    @JvmStatic fun addProperties(builder: FlatBufferBuilder, properties: Int) = builder.addOffset(1, properties, 0)
    @JvmStatic fun addLists(builder: FlatBufferBuilder, lists: Int) = builder.addOffset(2, lists, 0)
    @JvmStatic fun addProp1(builder: FlatBufferBuilder, id: Int) = builder.addStruct(3, id, 0)
    @JvmStatic fun addProp2(builder: FlatBufferBuilder, id: Int) = builder.addStruct(4, id, 0)
    @JvmStatic fun addIntProp2(builder: FlatBufferBuilder, value: Int) = builder.addInt(5, value, 0)
    @JvmStatic fun end(builder: FlatBufferBuilder): Int = builder.endTable()
}
