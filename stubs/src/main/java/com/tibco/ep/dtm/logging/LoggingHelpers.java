// Stand-in for the node runtime's logging helpers, on slf4j.
package com.tibco.ep.dtm.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Writes the node's audit log and its errors. */
public final class LoggingHelpers {
    private static final Logger AUDIT = LoggerFactory.getLogger("audit");

    private LoggingHelpers() {
    }

    /** @param message A line of the audit log */
    public static void audit(String message) {
        AUDIT.info(message);
    }

    /** Log a failure with its stack trace. */
    public static void error(Logger logger, Throwable throwable) {
        logger.error(throwableToString(throwable, false, null), throwable);
    }

    /**
     * @param throwable The failure
     * @param withStackTrace Whether its stack trace follows its text
     * @param prefix What goes before it, or null
     * @return The failure as text
     */
    public static String throwableToString(Throwable throwable, boolean withStackTrace,
            String prefix) {
        StringWriter text = new StringWriter();
        text.append(prefix == null ? "" : prefix);
        if (withStackTrace) {
            throwable.printStackTrace(new PrintWriter(text));
        } else {
            text.append(throwable.toString());
        }
        return text.toString();
    }
}
