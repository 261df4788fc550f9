/*
 * Holds the routing metrics of a service as twelve int fields and converts them to and from a
 * fixed-size attribute encoding. setValue(byte[]) fills the fields from a raw value array, and the
 * setters let callers change them. getBytes writes the type, the length and every field into a new
 * array, which Message.getBytes copies into an outgoing message. The value part always reports 36
 * bytes, whatever the fields hold.
 */
package com.cisco.saf.Attributes;

import com.cisco.saf.Utility;

public class ServiceMetricsAttribute extends Attribute {
    /**
     * On the wire, the autonomous system, source protocol and status flags take two bytes each,
     * delay through routerID take four bytes each, and the last three fields take one byte each.
     */
    private int _autonomousSystem;
    private int _sourceProtocol;
    private int _statusFlags;
    private int _delay;
    private int _bandwidth;
    private int _MTU;
    private int _hopcount;
    private int _tag;
    private int _routerID;
    private int _reliability;
    private int _load;
    private int _opaqueFlags;

    public ServiceMetricsAttribute(AttributeType type, byte[] value) {
        super(type, value);
    }

    public byte[] getBytes() {
        int length = getLength();
        // The buffer holds the attribute header plus the fixed 36-byte value, and any byte not
        // written below stays zero.
        byte[] buffer = new byte[length + ATTRIBUTE_VALUE_OFFSET];

        System.arraycopy(Utility.integerToTwoBytes(getType().getCode()), 0, buffer, ATTRIBUTE_TYPE_OFFSET, ATTRIBUTE_TYPE_SIZE);
        System.arraycopy(Utility.integerToTwoBytes(length), 0, buffer, ATTRIBUTE_LENGTH_OFFSET, ATTRIBUTE_LENGTH_SIZE);

        // Field positions here are absolute buffer indices, each four more than the value offset
        // that setValue reads: the autonomous system at value byte 0 lands at buffer byte 4.
        System.arraycopy(Utility.integerToTwoBytes(_autonomousSystem), 0, buffer, 4, 2);
        System.arraycopy(Utility.integerToTwoBytes(_sourceProtocol), 0, buffer, 6, 2);
        System.arraycopy(Utility.integerToTwoBytes(_statusFlags), 0, buffer, 8, 2);
        // Reserved...
        System.arraycopy(Utility.integerToFourBytes(_delay), 0, buffer, 12, 4);
        System.arraycopy(Utility.integerToFourBytes(_bandwidth), 0, buffer, 16, 4);
        System.arraycopy(Utility.integerToFourBytes(_MTU), 0, buffer, 20, 4);
        System.arraycopy(Utility.integerToFourBytes(_hopcount), 0, buffer, 24, 4);
        System.arraycopy(Utility.integerToFourBytes(_tag), 0, buffer, 28, 4);
        System.arraycopy(Utility.integerToFourBytes(_routerID), 0, buffer, 32, 4);
        // Reliability, load and opaque flags take one byte each, at buffer bytes 36, 37 and 38.
        System.arraycopy(Utility.integerToOneByteArray(_reliability), 0, buffer, 36, 1);
        System.arraycopy(Utility.integerToOneByteArray(_load), 0, buffer, 37, 1);
        System.arraycopy(Utility.integerToOneByteArray(_opaqueFlags), 0, buffer, 38, 1);

        return buffer;
    }

    public void setAutonomousSystem(int value) {
        _autonomousSystem = value;
    }

    public int getAutonomousSystem() {
        return _autonomousSystem;
    }

    public void setSourceProtocol(int value) {
        _sourceProtocol = value;
    }

    public int getSourceProtocol() {
        return _sourceProtocol;
    }

    public void setStatusFlags(int value) {
        _statusFlags = value;
    }

    public int getStatusFlags() {
        return _statusFlags;
    }

    public void setDelay(int value) {
        _delay = value;
    }

    public int getDalay() {
        return _delay;
    }

    public void setBandwidth(int value) {
        _bandwidth = value;
    }

    public int getBandwidth() {
        return _bandwidth;
    }

    public void setMTU(int value) {
        _MTU = value;
    }

    public int getMTU() {
        return _MTU;
    }

    public void setHopcount(int value) {
        _hopcount = value;
    }

    public int getHopcount() {
        return _hopcount;
    }

    public void setTag(int value) {
        _tag = value;
    }

    public int getTag() {
        return _tag;
    }

    public void setRouterID(int value) {
        _routerID = value;
    }

    public int getRouterID() {
        return _routerID;
    }

    public void setReliability(int value) {
        _reliability = value;
    }

    public int getReliability() {
        return _reliability;
    }

    public void setLoad(int value) {
        _load = value;
    }

    public int getLoad() {
        return _load;
    }

    public void setOpaqueFlags(int value) {
        _opaqueFlags = value;
    }

    public int getOpaqueFlags() {
        return _opaqueFlags;
    }


    public int getLength() {
        // The size is fixed regardless of field values; Message.getLength uses it to size the
        // message and Message.getMessage uses it to step past this attribute.
        return 36;
    }

    /**
     * Metrics have no string or single-int form, so these two overloads leave every field
     * unchanged.
     */
    public void setValue(String value) {
    }

    public void setValue(int value) {
    }

    public void setValue(byte[] value) {
        // Null input, or input shorter than 35 bytes, leaves all fields at their previous values
        // instead of being partly parsed.
        if (value == null || value.length < 35) {
            return;
        }
        // The same two-byte scratch array is reused for the three short fields, then replaced by a
        // four-byte one for the six long fields.
        byte[] tempArray = new byte[2];

        System.arraycopy(value, 0, tempArray, 0, 2);
        _autonomousSystem = Utility.byteToInteger(tempArray);

        System.arraycopy(value, 2, tempArray, 0, 2);
        _sourceProtocol = Utility.byteToInteger(tempArray);

        System.arraycopy(value, 4, tempArray, 0, 2);
        _statusFlags = Utility.byteToInteger(tempArray);

        // Value bytes 6 and 7 are skipped, matching the reserved gap that getBytes leaves.
        tempArray = new byte[4];
        System.arraycopy(value, 8, tempArray, 0, 4);
        _delay = Utility.byteToInteger(tempArray);

        System.arraycopy(value, 12, tempArray, 0, 4);
        _bandwidth = Utility.byteToInteger(tempArray);

        System.arraycopy(value, 16, tempArray, 0, 4);
        _MTU = Utility.byteToInteger(tempArray);

        System.arraycopy(value, 20, tempArray, 0, 4);
        _hopcount = Utility.byteToInteger(tempArray);

        System.arraycopy(value, 24, tempArray, 0, 4);
        _tag = Utility.byteToInteger(tempArray);

        System.arraycopy(value, 28, tempArray, 0, 4);
        _routerID = Utility.byteToInteger(tempArray);

        // Masking with 0xFF reads each single byte as 0 to 255, so a stored byte of -1 becomes
        // 255.
        _reliability = value[32] & 0xFF;
        _load = value[33] & 0xFF;
        _opaqueFlags = value[34] & 0xFF;
    }

    /**
     * This attribute has no text or int form: it returns null here and -1 from getIntValue.
     */
    public String getStringValue() {
        return null;
    }

    public int getIntValue() {
        return -1;
    }
}
