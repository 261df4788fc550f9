/*
 * Lists the ten message types with their codes and maps a raw type field back to a type. lookup
 * masks with 0x3EEF, clearing the class bits 0x0110 and the top two bits, so 0x0107 gives
 * ServiceSubscribe, and codes outside the table give null.
 */
package com.cisco.saf.Message;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MessageType {
	ClientRegister(0x0001),
	ClientUnRegister(0x0002),
	ClientRegisterRevoke(0x0003),
	ServicePublish(0x0004),
	ServiceUnPublish(0x0005),
	ServicePublishRevoke(0x0006),
	ServiceSubscribe(0x0007),
	ServiceUnSubscribe(0x0008),
	ServiceWithdraw(0x0009),
	ServiceNotify(0x000A);	

	private int _code;

    private MessageType(int code) {
        _code = code;
    }

    public int getCode() {
        return _code;
    }
    
    public static MessageType lookup(int code) {
    	return lookup.get(code & 0x3EEF);
    }

    private static final Map<Integer,MessageType> lookup = new HashMap<Integer,MessageType>();
    static {
         for(MessageType s : EnumSet.allOf(MessageType.class)) {
             lookup.put(s.getCode(), s);
         }
    }
	
}
