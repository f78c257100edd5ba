/*
 * Stand-in for jPOS's org.jpos.util.LogEvent (jPOS may not be used here): a line of text to log.
 */
package org.jpos.util;

public class LogEvent {

    final String text;

    /**
     * In jPOS the String argument is the event's tag; here it is the whole logged text.
     */
    public LogEvent(String text) {
        this.text = text;
    }
}
