/*
 * Builds, encodes and decodes messages made of a fixed 20-byte header (type, body length, magic
 * cookie, 12-byte transaction ID), then a list of attributes and a trailing HMAC-SHA1
 * message-integrity attribute. Outgoing messages are put together with the constructor,
 * setTransactionID or generateTransactionID, and addAttribute. getBytes then serializes them,
 * sizing the buffer from getLength and signing it with the configuration's signing key. Incoming
 * bytes can be checked with validateHeader and parsed by getMessage, which relies on
 * Attribute.getAttribute to decode each attribute in turn. MessageType and MessageClass codes
 * share the two-byte type field and are combined with bitwise OR.
 */
package com.cisco.saf.Message;

import com.cisco.saf.Attributes.Attribute;
import com.cisco.saf.Attributes.AttributeType;
import com.cisco.saf.ClientConfiguration;
import com.cisco.saf.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;

public class Message {

	public static final int MESSAGE_HEADER_LENGTH = 20;
	public static final int ATTRIBUTE_HEADER_SIZE = 4;
	public static final int MESSAGE_INTEGRITY_DIGEST_SIZE = 20;
	/**
	 * The integrity attribute's 4-byte header plus its 20-byte digest.
	 */
	public static final int MESSAGE_INTEGRITY_LENGTH = 24;
	public static final int TYPE_OFFSET = 0;
	public static final int TYPE_SIZE = 2;
	public static final int LENGTH_OFFSET = 2;
	public static final int LENGTH_SIZE = 2;
	public static final int MAGIC_COOKIE_OFFSET = 4;
	public static final int MAGIC_COOKIE_SIZE = 4;
	public static final int TRANSACTION_ID_OFFSET = 8;
	public static final int TRANSACTION_ID_SIZE = 12;		
	/**
	 * Compared byte for byte by validateHeader and getMessage, and copied into every encoded
	 * header.
	 */
	public static final byte [] MAGIC_COOKIE = {0x7F, 0x5A, (byte)0x9b, (byte)0xC7};
		
	private MessageType _messageType;
	/**
	 * Holds 12 zero bytes until it is set or generated.
	 */
	private byte[] _transactionID = new byte[TRANSACTION_ID_SIZE];
	private List<Attribute> _attributes = new ArrayList<Attribute>();
	private MessageClass _messageClass;
	private ClientConfiguration _configuration;
	
	public Message(ClientConfiguration configuration, MessageType messageType, MessageClass messageClass) {
		setMessageType(messageType);
		setMessageClass(messageClass);
		setConfiguration(configuration);		
	}
	
	/**
	 * Returns the body length from the header if the first 8 bytes pass every check, and -1
	 * otherwise; only those 8 bytes are read, so the rest of the buffer need not be present.
	 */
	public static int validateHeader(byte[] buffer) {
		//
		// Validate the header.
		//
		if (buffer == null || buffer.length < Message.MAGIC_COOKIE_OFFSET + Message.MAGIC_COOKIE_SIZE) {
			return -1;
		}
		// The top three bits of the first byte must be zero, so any first byte of 0x20 or above is
		// rejected.
		if ((buffer[0] & 0xE0) != 0) {
			// we currently restrict the header to be 00.. these high order bits
			// must be zero//
			return -1;
		}

		// the message type must be correct//
		byte[] typeBytes = new byte[Message.TYPE_SIZE];
		System.arraycopy(buffer, Message.TYPE_OFFSET, typeBytes, 0, Message.TYPE_SIZE);
		int code = Utility.twoBytesToInteger(typeBytes);
		// MessageType.lookup masks off the class bits first, so a code of 0x0104 is accepted as
		// ServicePublish.
		switch (MessageType.lookup(code)) {
		case ClientRegister:
		case ClientUnRegister:
		case ClientRegisterRevoke:
		case ServicePublish:
		case ServiceUnPublish:
		case ServicePublishRevoke:
		case ServiceSubscribe:
		case ServiceUnSubscribe:
		case ServiceWithdraw:
		case ServiceNotify:
			// valid message type.. good to go//
			break;
		default:
			return -1;
		}

		// The message class must be valid//
		if (MessageClass.lookup(code) == MessageClass.Reserved) {
			return -1;
		}

		// extract the length//
		byte[] lengthBytes = new byte[Message.LENGTH_SIZE];
		System.arraycopy(buffer, Message.LENGTH_OFFSET, lengthBytes, 0, Message.LENGTH_SIZE);
		int length = Utility.twoBytesToInteger(lengthBytes);

		// Valid Magic cookie?//
		byte[] magicCookie = new byte[Message.MAGIC_COOKIE_SIZE];
		System.arraycopy(buffer, Message.MAGIC_COOKIE_OFFSET, magicCookie, 0, Message.MAGIC_COOKIE_SIZE);
		for (int i = 0; i < Message.MAGIC_COOKIE_SIZE; i++) {
			if (magicCookie[i] != Message.MAGIC_COOKIE[i]) {
				return -1;
			}
		}

		// A zero length is refused as well, while every message built by getBytes carries at least
		// the 24-byte integrity attribute.
		if (length > 0) {
			return length;
		} else {
			return -1;
		}

	}

	public final void setConfiguration(ClientConfiguration messageConfig) {
		_configuration = messageConfig;
	}
	
	public ClientConfiguration getConfiguration() {
		return _configuration;
	}
	
	public final void setMessageClass(MessageClass messageClass) {
		_messageClass = messageClass;
	}
	
	public MessageClass getMessageClass() {
		return _messageClass;
	}

	public final void setMessageType(MessageType messageType) {
		_messageType = messageType;
	}

	public MessageType getMessageType() {
		return _messageType;
	}
	
	public void setTransactionID(byte[] transactionID) {
        // Copies the first 12 bytes into the existing array, and a shorter argument throws.
        System.arraycopy(transactionID, 0, _transactionID, 0, TRANSACTION_ID_SIZE);
	}
	
	/**
	 * Each of the 12 bytes gets Math.random() * 255 truncated, a value from 0 to 254 stored as a
	 * signed byte.
	 */
	public void generateTransactionID() {
		for (int i=0; i<TRANSACTION_ID_SIZE; i++) {
			_transactionID[i] = (byte)(Math.random() * 255);
		}
	}
	
	public byte[] getTransactionID() {
		// Returns the internal array itself, so a caller that changes it changes this message's
		// ID.
		return _transactionID;
	}
	
	/**
	 * Compares all 12 bytes, and the other message must not be null.
	 */
	public boolean equalTransactionID(Message otherMessage) {
		byte[] otherTransactionID = otherMessage.getTransactionID();
		for (int i=0; i<TRANSACTION_ID_SIZE; i++) {
			if (otherTransactionID[i] != _transactionID[i]) {
				return false;
			}
		}
		return true;
	}
	
	public void addAttribute(Attribute newAttribute) {
		// A null attribute is reported on standard output and dropped, so the list never holds
		// null.
		if (newAttribute != null) {
			_attributes.add(newAttribute);
		} else {
			System.out.println("Attempt to add null attribute");
		}
	}
	
	public Attribute getAttribute(AttributeType type) {
		for (Attribute attribute : _attributes) {
			// Matches by numeric code and returns the first of any duplicates, or null when none
			// match.
			if (attribute.getType().getCode() == type.getCode()) {
				return attribute;
			}
		}
		
		return null;
	}
	
	public byte[] getBytes() {
		// The allocation is rounded up to a multiple of 64 with zero padding: a 56-byte message
		// gets a 64-byte buffer, and 128 stays 128.
		int length = getLength();
		byte[] buffer;
		int remainder = length % 64;
		if (remainder > 0) {
        	buffer = new byte[length + (64 - remainder)];
        } else {
        	buffer = new byte[length];
        }
		

		System.arraycopy(Utility.integerToTwoBytes(getMessageType().getCode() | getMessageClass().getCode()), 0, buffer, Message.TYPE_OFFSET, Message.TYPE_SIZE);
		// The length field leaves out the 20-byte header and the 64-byte padding but includes the
		// integrity attribute, so 56 bytes give 36.
		System.arraycopy(Utility.integerToTwoBytes(length - Message.MESSAGE_HEADER_LENGTH), 0, buffer, Message.LENGTH_OFFSET, Message.LENGTH_SIZE);
		System.arraycopy(Message.MAGIC_COOKIE, 0, buffer, Message.MAGIC_COOKIE_OFFSET, Message.MAGIC_COOKIE_SIZE);
		System.arraycopy(_transactionID, 0, buffer, Message.TRANSACTION_ID_OFFSET, Message.TRANSACTION_ID_SIZE);
		
		// Attributes are laid end to end from byte 20 in list order, each taking the whole array
		// its getBytes returns.
		int lastCount = Message.MESSAGE_HEADER_LENGTH;
		for (Attribute attr : _attributes) {
			byte[] tmp = attr.getBytes();
			System.arraycopy(tmp, 0, buffer, lastCount, tmp.length);
			lastCount += tmp.length;
		}

		try {
    		// The digest covers the entire padded buffer while the integrity slot is still zero.
    		// It is written 4 bytes past lastCount, and only afterwards is the integrity type and
    		// length header filled in at lastCount.
    		Mac sha1Mac = Mac.getInstance("HmacSHA1");
    		sha1Mac.init(getConfiguration().signingKey);
    		sha1Mac.update(buffer);
    		sha1Mac.doFinal(buffer, lastCount + Message.ATTRIBUTE_HEADER_SIZE);
		
    		System.arraycopy(Utility.integerToTwoBytes(AttributeType.MessageIntegrity.getCode()), 0, buffer, lastCount + Message.TYPE_OFFSET, Message.TYPE_SIZE);
    		System.arraycopy(Utility.integerToTwoBytes(Message.MESSAGE_INTEGRITY_DIGEST_SIZE), 0, buffer, lastCount + Message.LENGTH_OFFSET, Message.LENGTH_SIZE);

    	} catch (Exception e) {
    		// On any exception, such as a missing algorithm, an unusable key or a null
    		// configuration, the error is logged and the buffer is still returned.
    		Logger.getLogger(Message.class.getName()).log(Level.SEVERE, "Can't find HmacSHA1 runtime routine.", e);
    	}	

		return buffer;	
	}
	
	public int getLength() { 
		// Adds the header, then each attribute's value length and 4-byte header, then the 24-byte
		// integrity attribute: one attribute of length 8 gives 20 + 12 + 24 = 56.
		int length = Message.MESSAGE_HEADER_LENGTH;
		for (Attribute attribute : _attributes) {
			length += attribute.getLength();
			length += Message.ATTRIBUTE_HEADER_SIZE;
		}
		
		length += Message.MESSAGE_INTEGRITY_LENGTH;
		return length;
	}
		
	public static Message getMessage(ClientConfiguration configuration, byte[] buffer) {		
		// Returns null for a missing or short buffer and for a wrong magic cookie, but an unknown
		// type code still yields a message whose type is null.
		if (buffer == null || buffer.length < Message.MESSAGE_HEADER_LENGTH) {
			Logger.getLogger(Message.class.getName()).log(Level.WARNING, "Message is shorter than the message header");
			return null;
		}
        byte[] typeBytes = new byte[Message.TYPE_SIZE];
		System.arraycopy(buffer, Message.TYPE_OFFSET, typeBytes, 0, Message.TYPE_SIZE);
		int code = Utility.twoBytesToInteger(typeBytes);
		
        Message message = new Message(configuration, MessageType.lookup(code), MessageClass.lookup(code));
					
		byte[] lengthBytes = new byte[Message.LENGTH_SIZE];
		System.arraycopy(buffer, Message.LENGTH_OFFSET, lengthBytes, 0, Message.LENGTH_SIZE);
		int messageLength = Utility.twoBytesToInteger(lengthBytes);
		
		byte[] transactionID = new byte[Message.TRANSACTION_ID_SIZE];
		System.arraycopy(buffer, Message.TRANSACTION_ID_OFFSET, transactionID, 0, Message.TRANSACTION_ID_SIZE);
		message.setTransactionID(transactionID);
		
		byte[] magicCookie = new byte[Message.MAGIC_COOKIE_SIZE];
		System.arraycopy(buffer, Message.MAGIC_COOKIE_OFFSET, magicCookie, 0, Message.MAGIC_COOKIE_SIZE);
		for (int i=0; i<Message.MAGIC_COOKIE_SIZE; i++) {
			if (magicCookie[i] != Message.MAGIC_COOKIE[i]) {
				Logger.getLogger(Message.class.getName()).log(Level.WARNING, "Message has the wrong magic cookie '{'{0}:{1}:{2}:{3}'}'", new Object[]{magicCookie[0], magicCookie[1], magicCookie[2], magicCookie[3]});
				return null;
			}
		}
						
		int messageOffset = Message.MESSAGE_HEADER_LENGTH;
		// The loop ends once the offset reaches the header's length value, or when fewer than 4
		// bytes remain for an attribute header.
		while (messageOffset < messageLength && messageOffset + Message.ATTRIBUTE_HEADER_SIZE <= buffer.length) {
			Attribute attribute = Attribute.getAttribute(buffer, messageOffset);
			if (attribute != null) {
				message.addAttribute(attribute);
				// Steps by the attribute's own getLength, so a string attribute advances by its
				// padded length.
				messageOffset += attribute.getLength() + Message.ATTRIBUTE_HEADER_SIZE;
			} else {
				// Just skip this attribute as it is not valid
				// but go to next attribute if it is there.
				System.out.println("Attribute is null");
				// Skipping only the 4-byte header means the bytes after a rejected attribute's
				// header are read next as a new attribute header.
				messageOffset += Message.ATTRIBUTE_HEADER_SIZE;
			}
		}
		
		return message;
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder("Message : " + _messageType + " " + _messageClass + "\n");
		// Shows only the first four transaction ID bytes, as two-digit hex joined by dots, for
		// example 0A.FF.01.7C.
		buffer.append("\t" + "TransactionID :" + String.format("%1$02X", _transactionID[0]) + "." + String.format("%1$02X", _transactionID[1]) + "." + String.format("%1$02X", _transactionID[2]) + "." + String.format("%1$02X", _transactionID[3]) + "\n");
		
		buffer.append("\tAttributes:\n");
		for (Attribute attribute : _attributes) {
			buffer.append("\t\t" + attribute.toString() + "\n");
		}
		
		return buffer.toString();
	}
}
