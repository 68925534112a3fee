/*
 * Forwards EclipseLink session log entries to a Log4j logger named PersistenceLogger, which is
 * created on the first entry. Each entry's message gets its parameters appended in brackets,
 * followed by any exception text, and is logged at a Log4j level chosen from the EclipseLink
 * level.
 */
package com.zenriza.analytics.datasource;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.persistence.logging.AbstractSessionLog;
import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.logging.SessionLogEntry;

public class PersistenceLogger extends AbstractSessionLog implements SessionLog {

    private Logger logger;
    
    @Override
    public void log(SessionLogEntry entry) {
        if (logger == null) {
            Activator.getDefault().getLogManager();
            logger = LogManager.getLogger("PersistenceLogger");
        }
        int level = entry.getLevel();

        StringBuilder message = new StringBuilder(entry.getMessage());
        // A null parameter array adds nothing, and null elements print as null.
        if (entry.getParameters() != null) {
            message.append(" [");
            message.append(Arrays.stream(entry.getParameters())
                .map(String::valueOf)
                .collect(Collectors.joining(",")));
            message.append("]");
        }

        // The exception text follows the closing bracket with no space, e.g. msg
        // [a,b]java.io.IOException: x.
        if (entry.getException() != null ) {
           message.append(entry.getException().toString());
        }
        // CONFIG goes to trace, and every level not listed, such as FINE, FINER and FINEST, goes
        // to debug.
        switch(level) {
            case CONFIG :
                logger.trace(message.toString());
                break;
            case INFO :
                logger.info(message.toString());
                break;
            case WARNING :
                logger.warn(message.toString());
                break;
            case SEVERE :
                logger.error(message.toString());
                break;
            default :
                logger.debug(message.toString());
                break;
        }

    }
    
}
