/*
 * Keeps an attribute value as raw bytes and writes it back as type, length and value, with the
 * value padded to a multiple of four.
 */
package com.cisco.saf.Attributes;

import com.cisco.saf.Utility;

public class ByteArrayAttribute extends Attribute {

	/**
	 * Has no initializer because the superclass constructor fills it through setValue, and that
	 * runs before this class's field initializers, so an initializer would wipe the value.
	 */
	private byte[] _value;

	public ByteArrayAttribute(AttributeType type, byte[] value) {
		super(type, value);
	}

	@Override
	public byte[] getBytes() {
		int valueSize = getLength();
		byte[] bytes = new byte[valueSize + ATTRIBUTE_VALUE_OFFSET];

		System.arraycopy(Utility.integerToTwoBytes(getType().getCode()), 0, bytes, 0, ATTRIBUTE_TYPE_SIZE);
		// The length field holds the unpadded count, while the array is sized from the padded
		// length and its pad bytes stay zero from allocation. For example, 5 value bytes give a
		// length field of 5 in a 12-byte array.
		System.arraycopy(Utility.integerToTwoBytes(_value.length), 0, bytes, ATTRIBUTE_LENGTH_OFFSET, ATTRIBUTE_LENGTH_SIZE);
		System.arraycopy(_value, 0, bytes, ATTRIBUTE_VALUE_OFFSET, _value.length);
		return bytes;
	}

	@Override
	public int getLength() {
		int length = _value.length;
		int remainder = length % 4;
		if (remainder > 0) {
			length += (4 - remainder);
		}
		return length;
	}

	@Override
	public void setValue(String value) {
		_value = value.getBytes();
	}

	@Override
	public void setValue(int value) {
		_value = Utility.integerToFourBytes(value);
	}

	@Override
	public void setValue(byte[] value) {
		this._value = new byte[value.length];
		System.arraycopy(value, 0, _value, 0, value.length);
	}

	@Override
	public String getStringValue() {
		return new String(_value);
	}

	@Override
	public int getIntValue() {
		return Utility.byteToInteger(_value);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		int colCount = 0;

		for (byte b : _value) {

			if (colCount == 0) {
				builder.append("\t");
			}

			builder.append(String.format("%1$02X", b)).append(" ");

			if (colCount % 8 == 0) {
				builder.append(" ");
			}

			if (colCount++ > 15) {
				builder.append("\n");
				colCount = 0;
			}
		}

		return _type + ":\n" + builder.toString();
	}
}
