/*
 * Holds an error attribute whose value is a 4-byte error code followed by the phrase bytes.
 * setValue(byte[]) splits incoming bytes into those two fields, and getBytes joins them again
 * behind the type and length header.
 */
package com.cisco.saf.Attributes;

import com.cisco.saf.Utility;

public class ErrorAttribute extends Attribute {

	private String _errorPhrase;
	private int _errorCode;

	public ErrorAttribute(AttributeType type, byte[] value) {
		super(type, value);
	}

	@Override
	public byte[] getBytes() {
		int valueSize = getLength();

		byte[] bytes = new byte[valueSize + ATTRIBUTE_VALUE_OFFSET];
		System.arraycopy(Utility.integerToTwoBytes(getType().getCode()), 0, bytes, 0, ATTRIBUTE_TYPE_SIZE);
		byte[] phrase = _errorPhrase.getBytes();
		// The length field counts the code plus the unpadded phrase. For the phrase "Bad" it is 7,
		// while getLength pads to 8, so the array is 12 bytes with one zero pad byte at the end.
		System.arraycopy(Utility.integerToTwoBytes(4 + phrase.length), 0, bytes, ATTRIBUTE_LENGTH_OFFSET, ATTRIBUTE_LENGTH_SIZE);

		System.arraycopy(Utility.integerToFourBytes(_errorCode), 0, bytes, ATTRIBUTE_VALUE_OFFSET, 4);
		System.arraycopy(phrase, 0, bytes, ATTRIBUTE_VALUE_OFFSET + 4, phrase.length);

		return bytes;
	}

	@Override
	public int getLength() {
		int length = 4 + _errorPhrase.getBytes().length;
		int remainder = length % 4;
		if (remainder > 0) {
			length += (4 - remainder);
		}
		return length;
	}

	public void setError(int errorCode, String errorPhrase) {
		_errorCode = errorCode;
		_errorPhrase = errorPhrase;
	}

	public String getErrorPhrase() {
		return _errorPhrase;
	}

	public int getErrorCode() {
		return _errorCode;
	}

	/**
	 * Only the phrase changes here and the code keeps its earlier value; the int overload below
	 * stores the number as phrase text.
	 */
	@Override
	public void setValue(String value) {
		_errorPhrase = value;
	}

	@Override
	public void setValue(int value) {
		_errorPhrase = String.valueOf(value);
	}

	@Override
	public void setValue(byte[] value) {
		// Needs at least 4 value bytes, because with fewer the copy or the phrase array size
		// fails.
		byte[] errorCode = new byte[4];
		System.arraycopy(value, 0, errorCode, 0, 4);
		_errorCode = Utility.fourBytesToInteger(errorCode);

		byte[] errorPhrase = new byte[value.length - 4];
		System.arraycopy(value, 4, errorPhrase, 0, errorPhrase.length);

		_errorPhrase = new String(errorPhrase);
	}

	@Override
	public String getStringValue() {
		return _errorPhrase;
	}

	@Override
	public int getIntValue() {
		return _errorCode;
	}

	@Override
	public String toString() {
		return _type + ": Error Code: " + _errorCode + " Phrase: " + _errorPhrase;
	}
}
