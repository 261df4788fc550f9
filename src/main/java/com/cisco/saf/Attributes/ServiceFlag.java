/*
 * Holds a flag's index and value as public fields and prints them as "Index=i Value=v".
 */
package com.cisco.saf.Attributes;

public class ServiceFlag {

	public int index;
	public int value;

	public ServiceFlag(int index, int value) {
		this.index = index;
		this.value = value;
	}

	@Override
	public String toString() {
		return "Index=" + index + " Value=" + value;
	}
}
