// Stand-in for the host platform (kd.bos.*), written for this project: a logger writing to standard error. warn and
// error always print; info and debug only with -Dkd.log.info=true. "{}" marks are replaced by the arguments.
package kd.bos.logging;

public class Log {
    private static final boolean INFO = Boolean.getBoolean("kd.log.info");
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String msg, Object... args) {
        if (INFO) print("DEBUG", msg, args);
    }

    public void info(String msg, Object... args) {
        if (INFO) print("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        print("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        print("ERROR", msg, args);
    }

    private void print(String level, String msg, Object... args) {
        StringBuilder b = new StringBuilder(String.valueOf(msg));
        Throwable t = null;
        for (Object a : args) {
            int i = b.indexOf("{}");
            if (i >= 0) b.replace(i, i + 2, String.valueOf(a));
            else if (a instanceof Throwable) t = (Throwable) a;
        }
        System.err.println("[" + level + "] " + name + " - " + b);
        if (t != null) t.printStackTrace();
    }
}
