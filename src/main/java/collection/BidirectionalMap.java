/*
 * Extends a raw HashMap with a second map from each value back to its key. Entries stay in step
 * through put, which putAll and clone also go through, and through remove and clear.
 */
package collection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class BidirectionalMap extends HashMap {

    private final Map reverseMap = new HashMap();

    @Override
    public BidirectionalMap clone() {
        BidirectionalMap map = new BidirectionalMap();
        Map m = (Map)super.clone();
        map.putAll(m);
        return map;
    }

    @Override
    public void clear() {
        super.clear();
        reverseMap.clear();
    }

    @Override
    public Object put(Object key, Object value) {
        // For example, put("a",1) then put("a",2) returns 1. Because reverseMap maps 1 to "a",
        // that entry is dropped and 2 then maps to "a". An old value whose reverse entry points at
        // another key is kept.
        Object old = super.put(key, value);
        if (Objects.equals(reverseMap.get(old), key)) {
            reverseMap.remove(old);
        }
        reverseMap.put(value, key);
        return old;
    }

    @Override
    public void putAll(Map map) {
        for (Object element : map.entrySet()) {
            Map.Entry entry = (Map.Entry) element;
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Object remove(Object key) {
        Object value = super.remove(key);
        // A Collection value also drops a reverse entry for each of its elements, as well as the
        // one for the collection itself.
        if (value instanceof Collection) {
            Collection c = (Collection)value;
            for (Object col : c) {
                reverseMap.remove(col);
            }
            reverseMap.remove(c);
        } else {
            reverseMap.remove(value);
        }
        return value;
    }
}
