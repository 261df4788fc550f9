/*
 * Holds a single 32-bit integer attribute, read from and written as a fixed 4-byte value.
 */
package com.cisco.saf.Attributes;

import com.cisco.saf.Utility;

public class IntAttribute extends Attribute {

	private int _value;

	public IntAttribute(AttributeType type, byte[] value) {
		super(type, value);
	}

	@Override
	public byte[] getBytes() {
		// The result is always 8 bytes: a 2-byte type, a length field of 4, then the 4-byte value.
		byte[] bytes = new byte[8];

		System.arraycopy(Utility.integerToTwoBytes(getType().getCode()), 0, bytes, 0, ATTRIBUTE_TYPE_SIZE);
		System.arraycopy(Utility.integerToTwoBytes(4), 0, bytes, ATTRIBUTE_LENGTH_OFFSET, ATTRIBUTE_LENGTH_SIZE);
		System.arraycopy(Utility.integerToFourBytes(_value), 0, bytes, ATTRIBUTE_VALUE_OFFSET, 4);

		return bytes;
	}

	@Override
	public int getLength() {
		return 4;
	}

	@Override
	public void setValue(String value) {
		// Non-numeric text makes Integer.parseInt throw NumberFormatException, and the old value
		// is then left in place.
		_value = Integer.parseInt(value);
	}

	@Override
	public void setValue(int value) {
		_value = value;
	}

	@Override
	public void setValue(byte[] value) {
		_value = Utility.byteToInteger(value);
	}

	@Override
	public String getStringValue() {
		return String.valueOf(_value);
	}

	@Override
	public int getIntValue() {
		return _value;
	}

	@Override
	public String toString() {
		return _type + ": " + getStringValue();
	}
}
