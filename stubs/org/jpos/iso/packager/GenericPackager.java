/*
 * Stand-in for jPOS's org.jpos.iso.packager.GenericPackager (jPOS may not be used here): reads
 * its file as a j8583 configuration and hands packing and unpacking on to j8583, ASCII fields
 * with a hexadecimal bitmap.
 */
package org.jpos.iso.packager;

import java.io.File;
import java.util.Map;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.ConfigParser;
import com.solab.iso8583.parse.FieldParseInfo;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOPackager;

public class GenericPackager implements ISOPackager {

    private static final String ENCODING = "ISO-8859-1";

    /** Opens the factory's field layouts, which j8583 keeps protected, to the packing side. */
    private static class Factory extends MessageFactory<IsoMessage> {

        Map<Integer, FieldParseInfo> layout(int type) {
            return parseMap.get(type);
        }
    }

    private final Factory factory = new Factory();

    /**
     * Reads the file as a j8583 configuration, unlike jPOS's GenericPackager, which reads its own
     * XML field definitions.
     */
    public GenericPackager(String file) throws ISOException {
        try {
            factory.setCharacterEncoding(ENCODING);
            ConfigParser.configureFromUrl(factory, new File(file).toURI().toURL());
        } catch (Exception e) {
            throw new ISOException("cannot read packager " + file, e);
        }
    }

    @Override
    public byte[] pack(ISOMsg m) throws ISOException {
        try {
            int type = Integer.parseInt(m.getMTI(), 16);
            Map<Integer, FieldParseInfo> layout = factory.layout(type);
            if (layout == null) {
                throw new IllegalArgumentException("no layout for MTI " + m.getMTI());
            }
            IsoMessage iso = new IsoMessage();
            iso.setType(type);
            iso.setCharacterEncoding(ENCODING);
            for (Map.Entry<Integer, String> field : m.getFields().entrySet()) {
                FieldParseInfo info = layout.get(field.getKey());
                if (info == null) {
                    throw new IllegalArgumentException("field " + field.getKey() + " not in MTI " + m.getMTI());
                }
                iso.setValue(field.getKey(), field.getValue(), info.getType(), info.getLength());
            }
            return iso.writeData();
        } catch (RuntimeException e) {
            throw new ISOException("cannot pack " + m.getMTI() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public ISOMsg unpack(byte[] b) throws ISOException {
        try {
            IsoMessage iso = factory.parseMessage(b, 0);
            ISOMsg m = new ISOMsg(String.format("%04x", iso.getType()));
            for (int i = 2; i <= 128; i++) {
                if (iso.hasField(i)) {
                    m.set(i, String.valueOf((Object) iso.getObjectValue(i)));
                }
            }
            return m;
        } catch (Exception e) {
            throw new ISOException("cannot unpack " + new String(b, 0, Math.min(4, b.length)) + ": " + e, e);
        }
    }
}
