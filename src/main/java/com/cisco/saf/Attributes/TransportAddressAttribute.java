package com.cisco.saf.Attributes;

import com.cisco.saf.Utility;

public class TransportAddressAttribute extends Attribute {
    private Address _address;

    public TransportAddressAttribute(AttributeType type, byte[] value) {
        super(type, value);
    }

    public byte[] getBytes() {
        int length = getLength();
        byte[] buffer = new byte[length + 4];
        System.arraycopy(Utility.integerToTwoBytes(getType().getCode()), 0, buffer, 0, 2);
        System.arraycopy(Utility.integerToTwoBytes(length), 0, buffer, 2, 2);

        System.arraycopy(_address.getBytes(), 0, buffer, 4, 8);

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
        if (value == null || value.length < 8) {
            return;
        }
        byte[] temp2 = new byte[2];
        System.arraycopy(value, 2, temp2, 0, 2);
        int port = Utility.byteToInteger(temp2);

        byte[] temp = new byte[4];
        System.arraycopy(value, 4, temp, 0, 4);
        _address = new Address(temp, port);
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
