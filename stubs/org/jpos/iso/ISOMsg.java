/*
 * Stand-in for jPOS's org.jpos.iso.ISOMsg (jPOS may not be used here): an MTI and numbered
 * fields held as text, with only the members this project calls.
 */
package org.jpos.iso;

import java.util.Map;
import java.util.TreeMap;

public class ISOMsg {

    private String mti;

    private final Map<Integer, String> fields = new TreeMap<>();

    public ISOMsg(String mti) {
        this.mti = mti;
    }

    public String getMTI() {
        return mti;
    }

    /** Turns a request MTI into its response, 0200 into 0210 and so on. */
    public void setResponseMTI() {
        // Raises the third digit of any MTI, so 0210 becomes 0220 in this stub. jPOS throws on a
        // message that is not a request.
        mti = mti.substring(0, 2) + (char) (mti.charAt(2) + 1) + mti.substring(3);
    }

    public void set(int field, String value) {
        fields.put(field, value);
    }

    /** The field's text, or null when the message lacks it. */
    public String getString(int field) {
        return fields.get(field);
    }

    /** The fields present, in field order. */
    public Map<Integer, String> getFields() {
        return fields;
    }
}
