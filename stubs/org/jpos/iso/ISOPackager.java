/*
 * Stand-in for jPOS's org.jpos.iso.ISOPackager (jPOS may not be used here): turns a message
 * into the bytes of one frame and back.
 */
package org.jpos.iso;

public interface ISOPackager {

    byte[] pack(ISOMsg m) throws ISOException;

    ISOMsg unpack(byte[] b) throws ISOException;
}
