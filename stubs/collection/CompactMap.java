// Stand-in for androidx.collection's SimpleArrayMap: a plain map.
package collection;

import java.util.HashMap;

public final class CompactMap extends HashMap<Object, Object> {
    public CompactMap(int capacity) {
        super(capacity);
    }
}
