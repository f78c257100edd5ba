/*
 * Stand-in for jPOS's org.jpos.util.Logger (jPOS may not be used here): prints each event.
 */
package org.jpos.util;

public class Logger {

    /**
     * Prints straight to standard output, unlike jPOS, which passes the event to its logger's
     * listeners.
     */
    public static void log(LogEvent event) {
        System.out.println(event.text);
    }
}
