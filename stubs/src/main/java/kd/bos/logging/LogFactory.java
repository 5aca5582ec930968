/*
 * Stand-in for the platform's log factory: loggers over java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        final Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                log(Level.INFO, message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                log(Level.WARNING, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                log(Level.SEVERE, message, args);
            }

            @Override
            public void error(String message, Throwable error) {
                logger.log(Level.SEVERE, message, error);
            }

            private void log(Level level, String message, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = message.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    text.append(message, from, at).append(arg);
                    from = at + 2;
                }
                logger.log(level, text.append(message.substring(from)).toString());
            }
        };
    }
}
