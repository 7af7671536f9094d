// Stand-in for the platform: a logger writing through slf4j.
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warn(String msg, Object... args) {
        logger.warn(msg, args);
    }

    public void error(Throwable e) {
        logger.error(String.valueOf(e), e);
    }

    public void error(String msg, Throwable e) {
        logger.error(msg, e);
    }

    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }
}
