// Stand-in for the kd.bos host: a logger
package kd.bos.logging;

public interface Log {
    void info(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
