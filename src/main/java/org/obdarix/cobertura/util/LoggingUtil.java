package org.obdarix.cobertura.util;

import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggingUtil {

    /**
     * <p>
     * Print the OpenCobertura banner to standard output
     * </p>
     */
    public static void printBanner() {
        System.out.println("=== OpenCobertura line coverage agent ===");
    }

    /**
     * <p>
     * Set java.util.logging to a plain one-line format
     * </p>
     */
    public static void setLogging() {
        // Fields are date, time, level, logger name, message and throwable. SimpleFormatter reads
        // this property when it is constructed, so new formatters replace the old ones.
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %3$s - %5$s%6$s%n");
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            handler.setFormatter(new SimpleFormatter());
        }
    }
}
