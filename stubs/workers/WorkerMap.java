// Stand-in for the library map of Workers that kinds 15 and 18 notify.
package workers;

import java.util.LinkedHashMap;

public final class WorkerMap extends LinkedHashMap<Object, Object> {
}
