/*
 * Carries one text value as an attribute, storing it as a String and encoding it with the platform
 * default charset. For sizing, the value is padded to a four-byte boundary, while the length field
 * that getBytes writes holds the unpadded byte count.
 */
package com.cisco.saf.Attributes;

import com.cisco.saf.Utility;

public class StringAttribute extends Attribute {
    private String _value;

    public StringAttribute(AttributeType type, byte[] value) {
        super(type, value);
    }

    public byte[] getBytes() {
        int length = getLength();
        byte[] buffer = new byte[length + ATTRIBUTE_VALUE_OFFSET];
        System.arraycopy(Utility.integerToTwoBytes(getType().getCode()), 0, buffer, ATTRIBUTE_TYPE_OFFSET, ATTRIBUTE_TYPE_SIZE);
        byte[] value = _value.getBytes();
        // The length field gets the raw byte count, not the padded getLength, and the padding
        // bytes after the text stay zero.
        System.arraycopy(Utility.integerToTwoBytes(value.length), 0, buffer, ATTRIBUTE_LENGTH_OFFSET, ATTRIBUTE_LENGTH_SIZE);

        System.arraycopy(value, 0, buffer, ATTRIBUTE_VALUE_OFFSET, value.length);

        return buffer;
    }

    public int getLength() {
        // Rounds up to a multiple of 4: a 5-byte value has remainder 1 and gives 8, while a 4-byte
        // value stays 4. This throws if no value has been set.
        int length = _value.getBytes().length;
        int remainder = length % 4;

        if (remainder > 0) {
            length += (4 - remainder);
        }

        return length;
    }

    public void setValue(String value) {
        _value = value;
    }

    public void setValue(int value) {
        _value = String.valueOf(value);
    }

    public void setValue(byte[] value) {
        _value = new String(value);
    }

    public String getStringValue() {
        return _value;
    }

    public int getIntValue() {
        // Throws NumberFormatException when the text is not a decimal int.
        return Integer.parseInt(_value);
    }

    public String toString() {
        return _type + " : " + getStringValue();
    }

}
