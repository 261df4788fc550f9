/*
 * Holds a service identity made of a 2-byte service ID, a 2-byte sub-service ID and four 32-bit
 * instance words, 20 value bytes in all. setValue(byte[]) decodes them at construction, and
 * getBytes writes them back in the same order behind the type and length header.
 */
package com.cisco.saf.Attributes;

import com.cisco.saf.Utility;

public class ServiceIdentityAttribute extends Attribute {

	private int _serviceID;
	private int _subServiceID;
	/**
	 * setValue(byte[]) creates this as a 4-entry array. setService copies into that same array,
	 * and getServiceInstance returns it directly, so a caller who changes it changes this
	 * attribute.
	 */
	private int[] _serviceInstance;

	public ServiceIdentityAttribute(AttributeType type, byte[] value) {
		super(type, value);
	}

	@Override
	public byte[] getBytes() {
		int valueSize = getLength();

		byte[] bytes = new byte[valueSize + ATTRIBUTE_VALUE_OFFSET];
		System.arraycopy(Utility.integerToTwoBytes(getType().getCode()), 0, bytes, 0, ATTRIBUTE_TYPE_SIZE);
		System.arraycopy(Utility.integerToTwoBytes(valueSize), 0, bytes, ATTRIBUTE_LENGTH_OFFSET, ATTRIBUTE_LENGTH_SIZE);

		System.arraycopy(Utility.integerToTwoBytes(_serviceID), 0, bytes, ATTRIBUTE_VALUE_OFFSET, 2);
		System.arraycopy(Utility.integerToTwoBytes(_subServiceID), 0, bytes, ATTRIBUTE_VALUE_OFFSET+2, 2);
		int parseIndex = ATTRIBUTE_VALUE_OFFSET + 4;
		for( int i = 0; i < 4; i++ ) {
			System.arraycopy(Utility.integerToFourBytes(_serviceInstance[i]), 0, bytes, parseIndex, 4);
			parseIndex += 4;
		}

		return bytes;
	}

	/**
	 * instance may hold at most 4 entries. A shorter array overwrites only the leading entries and
	 * keeps the rest.
	 */
	public void setService( int genericServiceID, int subServiceID, int[] instance ) {
		_serviceID = genericServiceID;
		_subServiceID = subServiceID;
		System.arraycopy(instance, 0, _serviceInstance, 0, instance.length);
	}

	public int getServiceID() {
		return _serviceID;
	}
	
	public int getSubServiceID() {
		return _subServiceID;
	}
	
	public int[] getServiceInstance() {
		return _serviceInstance;
	}

	@Override
	public int getLength() {
		return 2+2+16;
	}

	@Override
	public void setValue(String value) {}

	@Override
	public void setValue(int value) {}

	@Override
	public void setValue(byte[] value) {
		// value must hold at least 20 bytes: the IDs sit at offsets 0 and 2, and the instance
		// words at 4, 8, 12 and 16.
		byte[] bytes = new byte[2];
		System.arraycopy(value, 0, bytes, 0, 2);
		_serviceID = Utility.twoBytesToInteger(bytes);

		bytes = new byte[2];
		System.arraycopy(value, 2, bytes, 0, 2);
		_subServiceID = Utility.twoBytesToInteger(bytes);
		_serviceInstance = new int[4];
		int parseIndex = 4;
		for(int i=0; i<4; i++) {
			byte[] instance = new byte[4];
			System.arraycopy(value,parseIndex,instance,0,4);
			_serviceInstance[i] = Utility.fourBytesToInteger(instance);
			parseIndex += 4;
		}
	}

	@Override
	public String getStringValue() {
		return null;
	}

	@Override
	public int getIntValue() {
		return -1;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(_type).append(": ").append("ID=").append(_serviceID).append(" SubID=").append(_subServiceID).append(" Instance=").append(_serviceInstance[0]).append(".").append(_serviceInstance[1]).append(".").append(_serviceInstance[2]).append(".").append(_serviceInstance[3]).toString();
	}
}
