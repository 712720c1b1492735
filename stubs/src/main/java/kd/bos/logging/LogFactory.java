// Stand-in for the host platform (kd.bos.*), written for this project: gives loggers (DESIGN.md section 5).
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
