/*
 * Builds a ServiceSubscribe request that carries one attribute of each of several kinds, turns it
 * into bytes, and checks that parsing those bytes restores the type, class, transaction ID and
 * every attribute value. It also checks that header validation rejects bytes whose magic cookie,
 * class bits or top bits of the first byte have been altered. The sample message is rebuilt for
 * each test, so no test depends on another's state.
 */
package com.cisco.saf.Message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cisco.saf.Attributes.Address;
import com.cisco.saf.Attributes.Attribute;
import com.cisco.saf.Attributes.AttributeType;
import com.cisco.saf.Attributes.ErrorAttribute;
import com.cisco.saf.Attributes.SAFReasonCode;
import com.cisco.saf.Attributes.ServiceIdentityAttribute;
import com.cisco.saf.Attributes.ServiceMetricsAttribute;
import com.cisco.saf.Attributes.TransportAddressAttribute;
import com.cisco.saf.ClientConfiguration;
import com.cisco.saf.Service;

import java.util.Arrays;

import org.junit.Test;

public class MessageTest {

    /**
     * One configuration both builds the message and parses its bytes, so any settings Message
     * takes from it are the same on both sides; nothing connects to the host given here.
     */
    private final ClientConfiguration config = new ClientConfiguration("localhost", 1, "user", "secret", "label");

    private Message sample() {
        Message message = new Message(config, MessageType.ServiceSubscribe, MessageClass.Request);
        message.generateTransactionID();
        // The ErrorCode attribute starts from four zero bytes, and setError then supplies the code
        // and phrase that the round trip must keep.
        ErrorAttribute error = (ErrorAttribute) Attribute.getAttribute(AttributeType.ErrorCode, new byte[4]);
        error.setError(SAFReasonCode.SAF_UNKNOWN_SERVICE.getCode(), "Unknown service");
        message.addAttribute(error);
        message.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, 0x12345678));
        message.addAttribute(Attribute.getAttribute(AttributeType.ClientLabel, "label"));
        byte[] anyIdentity = new byte[20];
        // Every byte is 0xFF, so each identity field reads back as all ones whatever its width;
        // the test expects these to equal the ANY service, subservice and instance IDs.
        Arrays.fill(anyIdentity, (byte) 0xFF);
        message.addAttribute(Attribute.getAttribute(AttributeType.ServiceIdentity, anyIdentity));
        message.addAttribute(Attribute.getAttribute(AttributeType.ServiceTransportAddress,
                new Address(127, 0, 0, 1, 40000).getBytes()));
        // Thirty-six zero bytes give a metrics attribute with every field at zero; only
        // reliability is then set, and it must read back as 255.
        ServiceMetricsAttribute metrics = (ServiceMetricsAttribute) Attribute.getAttribute(AttributeType.ServiceMetrics, new byte[36]);
        metrics.setReliability(255);
        message.addAttribute(metrics);
        return message;
    }

    @Test
    public void messageReadsBackFromItsBytes() {
        Message sent = sample();
        byte[] bytes = sent.getBytes();

        // validateHeader returns the length of the body after the fixed header, so for a whole
        // message it gives the total length minus the header length.
        assertEquals(sent.getLength() - Message.MESSAGE_HEADER_LENGTH, Message.validateHeader(bytes));
        Message got = Message.getMessage(config, bytes);
        assertEquals(MessageType.ServiceSubscribe, got.getMessageType());
        assertEquals(MessageClass.Request, got.getMessageClass());
        assertTrue(got.equalTransactionID(sent));
        ErrorAttribute error = (ErrorAttribute) got.getAttribute(AttributeType.ErrorCode);
        assertEquals(SAFReasonCode.SAF_UNKNOWN_SERVICE.getCode(), error.getErrorCode());
        assertEquals("Unknown service", error.getErrorPhrase());
        assertEquals(0x12345678, got.getAttribute(AttributeType.ClientHandle).getIntValue());
        assertEquals("label", got.getAttribute(AttributeType.ClientLabel).getStringValue());
        ServiceIdentityAttribute identity = (ServiceIdentityAttribute) got.getAttribute(AttributeType.ServiceIdentity);
        assertEquals(Service.ANY_SERVICE_ID, identity.getServiceID());
        assertEquals(Service.ANY_SUBSERVICE_ID, identity.getSubServiceID());
        int any = Service.ANY_INSTANCE_ID;
        assertArrayEquals(new int[] { any, any, any, any }, identity.getServiceInstance());
        assertEquals(new Address(127, 0, 0, 1, 40000),
                ((TransportAddressAttribute) got.getAttribute(AttributeType.ServiceTransportAddress)).getAddress());
        assertEquals(255, ((ServiceMetricsAttribute) got.getAttribute(AttributeType.ServiceMetrics)).getReliability());
    }

    @Test
    public void validateHeaderRefusesBadHeaders() {
        // Each case alters a clone, so the untouched array stays valid for every check that
        // follows.
        byte[] bytes = sample().getBytes();

        byte[] cookie = bytes.clone();
        // Flipping the lowest bit of the cookie's fourth byte is enough for validateHeader to
        // refuse it.
        cookie[Message.MAGIC_COOKIE_OFFSET + 3] ^= 1;
        assertEquals(-1, Message.validateHeader(cookie));

        byte[] reserved = bytes.clone();
        // ORing the Reserved class code into byte 1 gives the message a reserved class, which must
        // also be refused.
        reserved[1] |= MessageClass.Reserved.getCode();
        assertEquals(-1, Message.validateHeader(reserved));

        // bit takes 0x20, 0x40 and 0x80 in turn, so each of the first byte's top three bits must
        // cause -1 on its own.
        for (int bit = 0x20; bit <= 0x80; bit <<= 1) {
            byte[] high = bytes.clone();
            high[0] |= bit;
            assertEquals(-1, Message.validateHeader(high));
        }
    }
}
