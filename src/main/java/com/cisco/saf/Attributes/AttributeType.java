/*
 * Maps each SAF attribute type to its 16-bit wire code, and maps a parsed code back to its type.
 */
package com.cisco.saf.Attributes;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AttributeType {
	UserName(0x0006),
	MessageIntegrity(0x0008),
	Nonce(0x0015),
	Realm(0x0014),
	ErrorCode(0x0009),

	ClientName(0x1001),
	ClientHandle(0x1002),
	ProtocolVersion(0x1003),
	PageSize(0x1004),
	ClientLabel(0x1005),
	Keepalive(0x1006),
	ServiceIdentity(0x1007),
	ServiceTransportAddress(0x1008),
	ServiceProtocol(0x1009),
	ServiceFlags(0x100A),
	ServiceVersion(0x100B),
	ServiceData(0x100C),
	ServiceMetrics(0x100D),
	SubscriptionID(0x100E),
	ServiceRemovedReason(0x100F);

	private int _code;

	AttributeType(int code) {
		_code = code;
	}

	public int getCode() {
		return _code;
	}

	/**
	 * Filled once when the enum loads. lookup returns null for any code not listed here, and
	 * Attribute.getAttribute then reports the type as unknown and returns a null attribute.
	 */
	private static final Map<Integer, AttributeType> lookup = new HashMap<Integer, AttributeType>();

	static {
		for (AttributeType attributeType : EnumSet.allOf(AttributeType.class)) {
			lookup.put(attributeType.getCode(), attributeType);
		}
	}

	public static AttributeType lookup(int code) {
		return lookup.get(code);
	}
}
