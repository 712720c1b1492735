// Stand-in for the host platform's kd.bos.algo, written for this project.
package kd.bos.algo.util.io;

import java.util.Collection;

/** Closes without throwing. */
public final class IOUtils {
    private IOUtils() {
    }

    public static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null) c.close();
        } catch (Exception ignored) {
            // nothing to do
        }
    }

    public static void closeAllQuietly(AutoCloseable... cs) {
        if (cs != null) for (AutoCloseable c : cs) closeQuietly(c);
    }

    public static void closeAllQuietly(Collection<? extends AutoCloseable> cs) {
        if (cs != null) for (AutoCloseable c : cs) closeQuietly(c);
    }
}
