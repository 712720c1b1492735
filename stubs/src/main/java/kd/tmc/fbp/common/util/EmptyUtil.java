// Stand-in for the treasury framework (kd.tmc.fbp.*), written for this project: emptiness checks.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {
    /** null, a blank string, an empty collection, map or array, and numeric zero are empty. */
    public static boolean isEmpty(Object o) {
        if (o == null) return true;
        if (o instanceof CharSequence) return o.toString().trim().isEmpty();
        if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
        if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
        if (o.getClass().isArray()) return Array.getLength(o) == 0;
        if (o instanceof BigDecimal) return ((BigDecimal) o).signum() == 0;
        if (o instanceof Number) return ((Number) o).doubleValue() == 0;
        return false;
    }

    public static boolean isNoEmpty(Object o) {
        return !isEmpty(o);
    }
}
