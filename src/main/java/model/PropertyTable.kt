package model

import com.google.flatbuffers.FlatBufferBuilder

/**
 * A property of an entity: name, extra and group strings, flags, two ids (IdEntry), count, an
 * extra int, its id and its flags, in that field order.
 */
object PropertyTable {
    @JvmStatic fun start(builder: FlatBufferBuilder) = builder.startTable(10)
    @JvmStatic fun addName(builder: FlatBufferBuilder, name: Int) = builder.addOffset(0, name, 0)
    @JvmStatic fun addExtra(builder: FlatBufferBuilder, extra: Int) = builder.addOffset(1, extra, 0)
    @JvmStatic fun addGroup(builder: FlatBufferBuilder, group: Int) = builder.addOffset(2, group, 0)
    @JvmStatic fun addFlagsA(builder: FlatBufferBuilder, flags: Int) = builder.addInt(3, flags, 0)
    @JvmStatic fun addValue(builder: FlatBufferBuilder, id: Int) = builder.addStruct(4, id, 0)
    @JvmStatic fun addList(builder: FlatBufferBuilder, id: Int) = builder.addStruct(5, id, 0)
    @JvmStatic fun addCount(builder: FlatBufferBuilder, count: Int) = builder.addInt(6, count, 0)
    @JvmStatic fun addExtraInt(builder: FlatBufferBuilder, value: Int) = builder.addInt(7, value, 0)
    @JvmStatic fun addId(builder: FlatBufferBuilder, id: Int) = builder.addInt(8, id, 0)
    @JvmStatic fun addFlags(builder: FlatBufferBuilder, flags: Int) = builder.addInt(9, flags, 0)
    @JvmStatic fun end(builder: FlatBufferBuilder): Int = builder.endTable()
}
