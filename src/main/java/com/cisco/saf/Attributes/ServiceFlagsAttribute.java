/*
 * Holds a list of service flags, each encoded as a 2-byte index and a 2-byte value, so the value
 * is a run of 4-byte entries. Parsing builds the list from bytes, the setters and adders edit it,
 * and getBytes writes every entry in list order behind the header.
 */
package com.cisco.saf.Attributes;

import com.cisco.saf.Utility;

import java.util.ArrayList;
import java.util.List;

public class ServiceFlagsAttribute extends Attribute {

	private List<ServiceFlag> _serviceFlags;

	public ServiceFlagsAttribute(AttributeType type, byte[] value) {
		super(type, value);
	}

	@Override
	public byte[] getBytes() {
		int valueSize = getLength();

		byte[] bytes = new byte[valueSize + ATTRIBUTE_VALUE_OFFSET];
		System.arraycopy(Utility.integerToTwoBytes(getType().getCode()), 0, bytes, 0, ATTRIBUTE_TYPE_SIZE);
		System.arraycopy(Utility.integerToTwoBytes(valueSize), 0, bytes, ATTRIBUTE_LENGTH_OFFSET, ATTRIBUTE_LENGTH_SIZE);

		int parseIndex = ATTRIBUTE_VALUE_OFFSET;
		for( ServiceFlag flag : _serviceFlags ) {
			System.arraycopy(Utility.integerToTwoBytes(flag.index), 0, bytes, parseIndex, 2);
			System.arraycopy(Utility.integerToTwoBytes(flag.value), 0, bytes, parseIndex+2, 2);
			parseIndex += 4;
		}
		
		return bytes;
	}
	
	/**
	 * Copies the given list, so later changes by the caller do not reach this attribute;
	 * getServiceFlags likewise hands out a copy.
	 */
	public void setServiceFlags(List<ServiceFlag> serviceFlags ) {
		_serviceFlags = new ArrayList<ServiceFlag>(serviceFlags);
	}
	
	/**
	 * Appends to the list that setValue built during construction.
	 */
	public void addServiceFlag(ServiceFlag serviceFlag) {
		_serviceFlags.add(serviceFlag);
	}
	
	public void addServiceFlags(List<ServiceFlag> serviceFlags) {
		_serviceFlags.addAll(serviceFlags);
	}

	public List<ServiceFlag> getServiceFlags() {
		return new ArrayList<ServiceFlag>(_serviceFlags);
	}
	
	/**
	 * Returns the first flag with that index in list order, or null when none matches.
	 */
	public ServiceFlag getServiceFlag(int flagIndex) {
		for( ServiceFlag flag : _serviceFlags ) {
			if( flag.index == flagIndex ) {
				return flag;
			}
		}
		return null;
	}

	@Override
	public int getLength() {
		return _serviceFlags.size() * 4;
	}

	@Override
	public void setValue(String value) {}

	@Override
	public void setValue(int value) {}

	@Override
	public void setValue(byte[] value) {
		_serviceFlags = new ArrayList<ServiceFlag>();

		int parseIndex = 0;
		// Reads only whole 4-byte groups, so 10 value bytes yield two flags and the last 2 bytes
		// are ignored.
		while (parseIndex + 4 <= value.length) {
			byte[] index = new byte[2];
			System.arraycopy(value, parseIndex, index, 0, 2);

			byte[] theValue = new byte[2];
			System.arraycopy(value, parseIndex+2, theValue, 0, 2);
			
			_serviceFlags.add(new ServiceFlag(Utility.byteToInteger(index),Utility.byteToInteger(theValue)));
			parseIndex+=4;
		}
	}

	/**
	 * A list of flags has no single string or int form here, so these return null and -1.
	 */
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
		StringBuilder builder = new StringBuilder(_type + ":\n");

		for (ServiceFlag flag : _serviceFlags) {
			builder.append("\t").append(flag.toString()).append("\n");
		}

		return builder.toString();
	}
}
