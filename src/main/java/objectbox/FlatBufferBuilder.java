/*
 * Assembles a model as a flat binary buffer. createString starts an entity, addProperty opens a
 * property on it, and EntityBuilder.finish writes the entity table. toByteArray then writes the
 * top-level model table named "default" around all finished entities. Strings and vectors are
 * written before the table that refers to them, and each table is ended before the next one
 * begins, so calls must follow that sequence. Optional id entries at each level are written only
 * when they have been set.
 */
package objectbox;

import java.util.ArrayList;
import java.util.List;

import flatbuf.BufferBuilder;
import model.EntityTable;
import model.IdEntry;
import model.ModelTable;
import model.PropertyTable;

public class FlatBufferBuilder {

    /**
     * This one buffer receives every string, vector and table, whether from this class, an
     * EntityBuilder or a PropertyBuilder, in the order the calls happen.
     */
    final BufferBuilder builder = new BufferBuilder();
    final List offsets = new ArrayList();
    long nextId = 1;

    public byte[] toByteArray() {
        // The name string and entities vector come before ModelTable.start because the table takes
        // their offsets. An entity finished after this call is not included.
        int ent = builder.addString("default");
        int ents = createVector(offsets);
        ModelTable.start(builder);
        ModelTable.addName(builder, ent);
        ModelTable.addVersion(builder, 2);
        ModelTable.addRevision(builder, 1);
        ModelTable.addEntities(builder, ents);
        // Each of the three top-level id entries is written only if its setter ran; a null int
        // half leaves the field out.
        if (intProp1 != null) {
            int prop1 = IdEntry.create(builder, intProp1, longProp1);
            ModelTable.addProp1(builder, prop1);
        }
        if (intProp2 != null) {
            int prop2 = IdEntry.create(builder, intProp2, longProp2);
            ModelTable.addProp2(builder, prop2);
        }
        if (intProp3 != null) {
            int prop3 = IdEntry.create(builder, intProp3, longProp3);
            ModelTable.addProp3(builder, prop3);
        }
        int b = ModelTable.end(builder);
        builder.finish(b);
        return builder.toByteArray();
    }

    /**
     * Each stored offset is unboxed, so an element that is not an Integer throws
     * ClassCastException. An empty list still yields an empty vector.
     */
    int createVector(List offsets) {
        int[] data = new int[offsets.size()];
        for (int i=0;i<offsets.size();i++) data[i] = (Integer)offsets.get(i);
        return builder.addVector(data);
    }

    Integer intProp1;
    Long longProp1;
    Integer intProp2;
    Long longProp2;
    Integer intProp3;
    Long longProp3;

    public EntityBuilder createString(String schema) {
        return new EntityBuilder(schema);
    }

    public FlatBufferBuilder setProp1(int intValue, long longValue) {
        intProp1 = intValue;
        longProp1 = longValue;
        return this;
    }

    public FlatBufferBuilder setProp2(int intValue, long longValue) {
        intProp2 = intValue;
        longProp2 = longValue;
        return this;
    }

    public FlatBufferBuilder setProp3(int intValue, long longValue) {
        intProp3 = intValue;
        longProp3 = longValue;
        return this;
    }

    /**
     * At most one PropertyBuilder is open at a time. Starting another property, or finishing the
     * entity, ends the open one first, so property tables are written one after another into the
     * shared buffer.
     */
    public class EntityBuilder {
        final String name;
        final List propertyOffsets = new ArrayList();
        final List listOffsets = new ArrayList();
        Integer intProp1;
        Long longProp1;
        Integer intProp2;
        Integer intProp3;
        Long longProp2;
        boolean finished;

        PropertyBuilder propertyBuilder;

        EntityBuilder(String name) {
            this.name = name;
        }

        private void checkNotFinished() {
            if (finished) throw new IllegalStateException("Already finished");
        }

        /**
         * Records the open property's table offset in call order and clears the reference, so each
         * property is ended only once.
         */
        void finishProperty() {
            if (propertyBuilder != null) {
                propertyOffsets.add(propertyBuilder.finish());
                propertyBuilder = null;
            }
        }

        /**
         * A second call throws IllegalStateException. For example, addProperty("a",1),
         * addProperty("b",2), finish() ends "a" when "b" starts and "b" here, giving a properties
         * vector of two offsets.
         */
        public FlatBufferBuilder finish() {
            checkNotFinished();
            finishProperty();
            finished = true;
            int name = FlatBufferBuilder.this.builder.addString(this.name);
            int props = FlatBufferBuilder.this.createVector(propertyOffsets);
            int lists = listOffsets.isEmpty() ? 0 : FlatBufferBuilder.this.createVector(listOffsets);
            EntityTable.start(FlatBufferBuilder.this.builder);
            EntityTable.addName(FlatBufferBuilder.this.builder, name);
            EntityTable.addProperties(FlatBufferBuilder.this.builder, props);
            if (lists != 0) EntityTable.addLists(FlatBufferBuilder.this.builder, lists);
            if (intProp1 != null && longProp1 != null) {
                int prop1 = IdEntry.create(FlatBufferBuilder.this.builder, intProp1, longProp1);
                EntityTable.addProp1(FlatBufferBuilder.this.builder, prop1);
            }
            // setProp2 stores into intProp3 and longProp2, so this prop2 entry carries setProp2's
            // values. intProp2 comes only from setIntProp2 and is written as a plain int.
            if (intProp3 != null) {
                int prop2 = IdEntry.create(FlatBufferBuilder.this.builder, intProp3, longProp2);
                EntityTable.addProp2(FlatBufferBuilder.this.builder, prop2);
            }
            if (intProp2 != null) {
                EntityTable.addIntProp2(FlatBufferBuilder.this.builder, intProp2);
            }
            // Appending the offset here is what puts the entity into the vector built by
            // toByteArray. Returning the outer builder lets another entity be chained.
            offsets.add(EntityTable.end(FlatBufferBuilder.this.builder));
            return FlatBufferBuilder.this;
        }

        public EntityBuilder setIntProp2(int value) {
            this.intProp2 = value;
            return this;
        }

        public EntityBuilder setProp1(int intValue, long longValue) {
            checkNotFinished();
            this.intProp1 = intValue;
            this.longProp1 = longValue;
            return this;
        }

        public EntityBuilder setProp2(int intValue, long longValue) {
            checkNotFinished();
            this.intProp3 = intValue;
            this.longProp2 = longValue;
            return this;
        }

        /**
         * The shorter overloads fill the rest with null, so addProperty("id", 5) becomes
         * addProperty("id", null, null, 5). In the three-argument form, symbol lands in the unit
         * slot and is written as the extra string.
         */
        public PropertyBuilder addProperty(String name, int sys) {
            return addProperty(name, null, sys);
        }

        public PropertyBuilder addProperty(String name, String symbol, int sys) {
            return addProperty(name, symbol, null, sys);
        }

        /**
         * Callers must not call finish on the returned PropertyBuilder themselves. finishProperty
         * would call it again, which throws IllegalStateException.
         */
        public PropertyBuilder addProperty(String name, String unit, String group, int sys) {
            checkNotFinished();
            finishProperty();
            propertyBuilder = new PropertyBuilder(name, unit, group, sys);
            return propertyBuilder;
        }
    }

    public class PropertyBuilder {
        boolean finished;
        private final int id;
        private final int nameOffset;
        private final int extraOffset;
        private final int valueOffset;
        private int flagsA;
        private int valueInt;
        private long valueLong;
        private int listInt;
        private long listLong;
        private int flags;
        private int countInt;
        private int extraInt;

        /**
         * The strings go into the buffer now, ahead of PropertyTable.start in finish, because the
         * table stores their offsets. A null unit or group leaves offset 0, which finish treats as
         * absent.
         */
        PropertyBuilder(String name, String unit, String group, int sys) {
            id = sys;
            nameOffset = FlatBufferBuilder.this.builder.addString(name);
            extraOffset = unit != null ? FlatBufferBuilder.this.builder.addString(unit) : 0;
            valueOffset = group != null ? FlatBufferBuilder.this.builder.addString(group) : 0;
        }

        private void checkNotFinished() {
            if (finished) throw new IllegalStateException("Already finished");
        }

        /**
         * Fields left at zero are omitted, and countInt is written only when positive, while id is
         * always written. For example, setValue(0, 42) adds no value entry because only valueInt
         * is tested.
         */
        public int finish() {
            checkNotFinished();
            finished = true;
            PropertyTable.start(FlatBufferBuilder.this.builder);
            PropertyTable.addName(FlatBufferBuilder.this.builder, nameOffset);
            if (extraOffset != 0) PropertyTable.addExtra(FlatBufferBuilder.this.builder, extraOffset);
            if (valueOffset != 0) PropertyTable.addGroup(FlatBufferBuilder.this.builder, valueOffset);
            if (flagsA != 0) PropertyTable.addFlagsA(FlatBufferBuilder.this.builder, flagsA);
            if (valueInt != 0) {
                int value = IdEntry.create(FlatBufferBuilder.this.builder, valueInt, valueLong);
                PropertyTable.addValue(FlatBufferBuilder.this.builder, value);
            }
            if (listInt != 0) {
                int list = IdEntry.create(FlatBufferBuilder.this.builder, listInt, listLong);
                PropertyTable.addList(FlatBufferBuilder.this.builder, list);
            }
            if (countInt > 0) {
                PropertyTable.addCount(FlatBufferBuilder.this.builder, countInt);
            }
            if (extraInt != 0) {
                PropertyTable.addExtraInt(FlatBufferBuilder.this.builder, extraInt);
            }
            PropertyTable.addId(FlatBufferBuilder.this.builder, id);
            if (flags != 0) {
                PropertyTable.addFlags(FlatBufferBuilder.this.builder, flags);
            }
            return PropertyTable.end(FlatBufferBuilder.this.builder);
        }

        public PropertyBuilder setFlags(int flags) {
            checkNotFinished();
            this.flags = flags;
            return this;
        }

        public PropertyBuilder setValue(int valueInt, long valueLong) {
            checkNotFinished();
            this.valueInt = valueInt;
            this.valueLong = valueLong;
            return this;
        }

        public PropertyBuilder setList(int listInt, long listLong) {
            checkNotFinished();
            this.listInt = listInt;
            this.listLong = listLong;
            return this;
        }
    }
}
