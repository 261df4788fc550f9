/*
 * Holds an IPv4 address as four octet values plus a port, and turns it into a display string, an
 * 8-byte wire form or a java.net.InetAddress. Equality is decided on the wire form, while the hash
 * is built from the stored ints.
 */
package com.cisco.saf.Attributes;

import com.cisco.saf.Utility;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Address {

	private int _first;
	private int _second;
	private int _third;
	private int _fourth;
	private int _port;

	public Address(int first, int second, int third, int fourth, int port) {
		this._first = first;
		this._second = second;
		this._third = third;
		this._fourth = fourth;
		this._port = port;
	}

	/**
	 * Reads the first four bytes of the array, and masking with 0xff turns signed bytes back into
	 * 0..255, so (byte)0xC0 is stored as 192.
	 */
	public Address(byte[] address, int port) {
		this._first = address[0] & 0xff;
		this._second = address[1] & 0xff;
		this._third = address[2] & 0xff;
		this._fourth = address[3] & 0xff;
		this._port = port;
	}
	
	@Override
	public String toString() {
		return (0xff&_first)+"."+(0xff&_second)+"."+(0xff&_third)+"."+(0xff&_fourth)+":"+_port;
	}

	public byte[] getBytes() {
		byte[] bytes = new byte[8];
		bytes[1] = 0x01; // code for IPV4.
		System.arraycopy(Utility.integerToTwoBytes(_port), 0, bytes, 2, 2);
		bytes[4] = Utility.integerToOneByte(_first);
		bytes[5] = Utility.integerToOneByte(_second);
		bytes[6] = Utility.integerToOneByte(_third);
		bytes[7] = Utility.integerToOneByte(_fourth);

		return bytes;
	}

	public InetAddress getInetAddress() throws UnknownHostException {
		byte[] bytes = new byte[4];
		bytes[0] = Utility.integerToOneByte(_first);
		bytes[1] = Utility.integerToOneByte(_second);
		bytes[2] = Utility.integerToOneByte(_third);
		bytes[3] = Utility.integerToOneByte(_fourth);

		return InetAddress.getByAddress(bytes);
	}

	public int getPort() {
		return this._port;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof Address) {
			byte[] tempBytes = getBytes();
			byte[] objBytes = ((Address) obj).getBytes();
			for (int i = 0; i < tempBytes.length; i++) {
				if (tempBytes[i] != objBytes[i]) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 43 * hash + this._first;
		hash = 43 * hash + this._second;
		hash = 43 * hash + this._third;
		hash = 43 * hash + this._fourth;
		hash = 43 * hash + this._port;
		return hash;
	}
}
