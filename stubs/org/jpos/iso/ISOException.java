/*
 * Stand-in for jPOS's org.jpos.iso.ISOException (jPOS may not be used here).
 */
package org.jpos.iso;

public class ISOException extends Exception {

    public ISOException(String message, Throwable cause) {
        super(message, cause);
    }
}
