/*
 * Represents a transport-address attribute whose value is always 8 bytes. setValue builds an
 * Address from a port and four address bytes, and getBytes writes the header followed by the first
 * 8 bytes of that Address's byte form.
 */
package com.cisco.saf.Attributes;

import com.cisco.saf.Utility;

public class TransportAddressAttribute extends Attribute {
    private Address _address;

    public TransportAddressAttribute(AttributeType type, byte[] value) {
        super(type, value);
    }

    public byte[] getBytes() {
        int length = getLength();
        byte[] buffer = new byte[length + ATTRIBUTE_VALUE_OFFSET];
        System.arraycopy(Utility.integerToTwoBytes(getType().getCode()), 0, buffer, ATTRIBUTE_TYPE_OFFSET, ATTRIBUTE_TYPE_SIZE);
        System.arraycopy(Utility.integerToTwoBytes(length), 0, buffer, ATTRIBUTE_LENGTH_OFFSET, ATTRIBUTE_LENGTH_SIZE);

        // Exactly 8 bytes are copied, so _address must be set and its getBytes must return at
        // least 8 bytes, or this throws.
        System.arraycopy(_address.getBytes(), 0, buffer, ATTRIBUTE_VALUE_OFFSET, length);

        return buffer;
    }

    public void setAddress(Address value) {
        _address = value;
    }

    public Address getAddress() {
        return _address;
    }

    public int getLength() {
        return 8;
    }

    public void setValue(String value) {
    }

    public void setValue(int value) {
    }

    public void setValue(byte[] value) {
        // Null or short input leaves the previous address in place.
        if (value == null || value.length < 8) {
            return;
        }
        byte[] portBytes = new byte[2];
        // Value bytes 0 and 1 are not read; the port comes from bytes 2 and 3 and the address from
        // bytes 4 to 7.
        System.arraycopy(value, 2, portBytes, 0, 2);
        int port = Utility.byteToInteger(portBytes);

        byte[] addressBytes = new byte[4];
        System.arraycopy(value, 4, addressBytes, 0, 4);
        _address = new Address(addressBytes, port);
    }

    public String getStringValue() {
        return null;
    }

    public int getIntValue() {
        return -1;
    }

    public String toString() {
        return _type + " : " + _address.toString();
    }

}
