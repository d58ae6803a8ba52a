// Stand-in for the platform's logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void error(Throwable e);

    void error(String message, Throwable e);

    void error(String format, Object... args);
}
