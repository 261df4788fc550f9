/*
 * Pairs each transport with its IP protocol number (TCP 6, UDP 17). A static table, filled from
 * every constant when the enum loads, maps a number back to its transport.
 */
package com.cisco.saf.Attributes;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The transport of a service, coded by its IP protocol number.
 */
public enum TransportProtocol {
	TCP(6),
	UDP(17);

	private int _code;

	private TransportProtocol(int code) {
		_code = code;
	}

	public int getCode() {
		return _code;
	}

	private static final Map<Integer, TransportProtocol> lookup = new HashMap<Integer, TransportProtocol>();

	static {
		for (TransportProtocol protocol : EnumSet.allOf(TransportProtocol.class)) {
			lookup.put(protocol.getCode(), protocol);
		}
	}

	public static TransportProtocol lookup(int code) {
		// A number that no constant carries, such as 1, gives null.
		return lookup.get(code);
	}
}
