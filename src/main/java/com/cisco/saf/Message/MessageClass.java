/*
 * Names the four message classes by the bits they occupy in the two-byte type field, and maps any
 * type code to its class. lookup keeps only bits 0x0110, so every code resolves: 0x0117 becomes
 * 0x0110, which is Error.
 */
package com.cisco.saf.Message;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MessageClass {
    Request(0x0000),
    Reserved(0x0010),
    Response(0x0100),
    Error(0x0110);

    private int _code;

    private MessageClass(int code) {
        _code = code;
    }

    public int getCode() {
        return _code;
    }

    public static MessageClass lookup(int code) {
        int value = code & 0x0110;
        return lookup.get(value);
    }

    private static final Map<Integer, MessageClass> lookup = new HashMap<Integer, MessageClass>();

    static {
        for (MessageClass s : EnumSet.allOf(MessageClass.class)) {
            lookup.put(s.getCode(), s);
        }
    }

}
