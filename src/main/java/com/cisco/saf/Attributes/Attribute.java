package com.cisco.saf.Attributes;

import com.cisco.saf.Utility;

/**
 * Wire form of an attribute: a 2-byte type at offset 0, a 2-byte length at offset 2, and the value
 * from offset 4.
 */
public abstract class Attribute {
	public static final int ATTRIBUTE_TYPE_OFFSET = 0;
	public final static int ATTRIBUTE_TYPE_SIZE = 2;
	public final static int ATTRIBUTE_LENGTH_SIZE = 2;
	public final static int ATTRIBUTE_LENGTH_OFFSET = ATTRIBUTE_TYPE_OFFSET + ATTRIBUTE_TYPE_SIZE;
	public final static int ATTRIBUTE_VALUE_OFFSET = ATTRIBUTE_LENGTH_OFFSET + ATTRIBUTE_LENGTH_SIZE;
	
	protected AttributeType _type;

	/**
	 * setValue runs from this constructor, before subclass field initializers. A subclass field
	 * given an initializer would overwrite what setValue stored, so subclass fields here have
	 * none.
	 */
	protected Attribute(AttributeType type, byte[] value) {
		setType(type);
		setValue(value);
	}

	public AttributeType getType() {
		return _type;
	}

	public final void setType(AttributeType type) {
		_type = type;
	}

	/**
	 * Builds a byte array of the object.
	 *
	 * Includes the type, length and value.
	 *
	 * @return byte [] representation of the object.
	 */
	public abstract byte[] getBytes();

	/**
	 * Size of the value, including any padding.
	 *
	 * @return Length of the value in bytes.
	 */
	public abstract int getLength();

	public abstract void setValue(String value);

	public abstract void setValue(int value);

	/**
	 * The byte [] provided is the value bytes only, not the type or length
	 * bytes. If you need to know the type or length, parse the original message
	 * bytes.
	 *
	 * @param value - byte array of the value.
	 */
	public abstract void setValue(byte[] value);

	public abstract String getStringValue();

	public abstract int getIntValue();

	public static Attribute getAttribute(AttributeType attributeType, String value) {
		// Uses the platform default charset.
		return getAttribute(attributeType, value.getBytes());
	}

	public static Attribute getAttribute(AttributeType attributeType, int value) {
		// The int travels as a four-byte value.
		return getAttribute(attributeType, Utility.integerToFourBytes(value));
	}

	/**
	 * Takes a message array obtained from network, type, and length bytes
	 removed.
	 *
	 * @param attributeType - type of the attribute to create.
	 * @param value - value bytes of the attribute.
	 *
	 * @return the created SAF-RP attribute.
	 */
	public static Attribute getAttribute(AttributeType attributeType, byte[] value) {
		// A null type, or a type with no case below, falls through to the null return.
		if (attributeType != null) {
			switch (attributeType) {
				case UserName:
				case Realm:
				case ClientName:
				case ClientLabel:
					return new StringAttribute(attributeType, value);
	
				case ServiceData:
				case MessageIntegrity:
				case Nonce:
					return new ByteArrayAttribute(attributeType, value);
	
				case ClientHandle:
				case ProtocolVersion:
				case PageSize:
				case Keepalive:
				case ServiceProtocol:
				case ServiceVersion:
				case SubscriptionID:
				case ServiceRemovedReason:
					return new IntAttribute(attributeType, value);
	
				case ServiceIdentity:
					return new ServiceIdentityAttribute(attributeType, value);
	
				case ServiceTransportAddress:
					return new TransportAddressAttribute(attributeType, value);
	
				case ServiceFlags:
					return new ServiceFlagsAttribute(attributeType, value);
	
				case ServiceMetrics:
					return new ServiceMetricsAttribute(attributeType, value);
	
				case ErrorCode:
					return new ErrorAttribute(attributeType, value);
			}
		}

		System.out.println("Unkown attribute " + attributeType);
		return null;
	}

	/**
	 * Extracts the type, length, and value from a SAF message and 
	 * returns an Attribute. Allows an array and offset in the array
	 * to be passed because the messages read from the buffers come
	 * both ways.
	 *
	 * @param message - byte buffer from the SAFRP message.
	 * @param offset - position of the attribute in the buffer.
	 *
	 * @return the created attribute, or null if the type is unknown or the
	 * attribute does not fit in the buffer.
	 */
	public static Attribute getAttribute(byte[] message, int offset) {
		// Rejects the call unless the 4-byte type and length header fits at offset. Example: for a
		// 10-byte message the offset can be at most 6.
		if (message == null || offset < 0 || offset > message.length - ATTRIBUTE_VALUE_OFFSET) {
			return null;
		}

		byte[] type = new byte[ATTRIBUTE_TYPE_SIZE];
		System.arraycopy(message, ATTRIBUTE_TYPE_OFFSET+offset, type, 0, ATTRIBUTE_TYPE_SIZE);
		int theType = Utility.twoBytesToInteger(type);

		byte[] length = new byte[ATTRIBUTE_LENGTH_SIZE];
		System.arraycopy(message, ATTRIBUTE_LENGTH_OFFSET+offset, length, 0, ATTRIBUTE_LENGTH_SIZE);
		int valueLength = Utility.twoBytesToInteger(length);
		// The declared value length must fit in what follows the header. Example: length 10,
		// offset 2 allows at most 4 value bytes.
		if (valueLength < 0 || valueLength > message.length - ATTRIBUTE_VALUE_OFFSET - offset) {
			return null;
		}

		// The value is copied, so the returned attribute does not share the message buffer.
		byte[] value = new byte[valueLength];
		System.arraycopy(message, ATTRIBUTE_VALUE_OFFSET+offset, value, 0, valueLength);

		// An unknown type code gives null here, and so a null result.
		AttributeType attributeType = AttributeType.lookup(theType);
		return getAttribute(attributeType, value);
	}
}
