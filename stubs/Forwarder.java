/*
 * Stand-in for the forwarder, the router's service that the client library registers with.
 * The real forwarder can't be had here, so this small working replacement does its work for one
 * user on localhost: it registers clients and answers their keepalives, keeps their publications
 * and subscriptions, and notifies each subscription of the matching services as they come and go.
 * It reads and writes messages with the project's own Message and Attribute classes.
 *
 * Start it after `mvn -B package`:
 *     java -cp target/service-client.jar stubs/Forwarder.java PORT USER PASSWORD
 */
package com.cisco.saf.stubs;

import com.cisco.saf.Attributes.Attribute;
import com.cisco.saf.Attributes.AttributeType;
import com.cisco.saf.Attributes.ErrorAttribute;
import com.cisco.saf.Attributes.SAFReasonCode;
import com.cisco.saf.Attributes.ServiceIdentityAttribute;
import com.cisco.saf.ClientConfiguration;
import com.cisco.saf.Message.Message;
import com.cisco.saf.Message.MessageClass;
import com.cisco.saf.Message.MessageType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;

public class Forwarder {

    /**
     * Milliseconds of keepalive granted at each register.
     */
    public static final int KEEPALIVE = 30 * 1000;
    /**
     * A notify or withdraw with no response is sent again after this many milliseconds, a few
     * times: the client drops one that arrives before it has stored the subscription ID.
     */
    private static final long RESEND_TIME = 200;
    private static final int RESEND_COUNT = 5;
    private static final AttributeType[] NOTIFIED = { AttributeType.ServiceIdentity, AttributeType.ServiceData,
        AttributeType.ServiceVersion, AttributeType.ServiceProtocol, AttributeType.ServiceTransportAddress };

    private final ClientConfiguration _config;
    private final ServerSocket _server;
    private final List<Connection> _connections = new ArrayList<>();
    private final Set<String> _pending = new HashSet<>();
    private final Timer _timer = new Timer("Forwarder Resend", true);
    private int _lastHandle;
    private int _lastSubscriptionID;

    public Forwarder(int port, String userName, String password) throws IOException {
        _config = new ClientConfiguration("localhost", port, userName, password, "forwarder");
        _server = new ServerSocket();
        _server.setReuseAddress(true);
        _server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        new Thread(this::accept, "Forwarder Accept").start();
    }

    public static void main(String[] args) throws IOException {
        Forwarder forwarder = new Forwarder(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Forwarder stand-in listening on localhost:" + forwarder.getPort());
    }

    public int getPort() {
        return _server.getLocalPort();
    }

    /**
     * Stops listening and drops every client connection.
     */
    public synchronized void close() throws IOException {
        _server.close();
        for (Connection connection : _connections) {
            connection._socket.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Connection connection = new Connection(_server.accept());
                synchronized (this) {
                    _connections.add(connection);
                }
                connection.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private synchronized void handle(Connection c, byte[] raw, Message m) {
        if (m.getMessageClass() != MessageClass.Request) {
            // the client's answer to a notify or withdraw
            _pending.remove(Arrays.toString(m.getTransactionID()));
            return;
        }
        System.out.println("Forwarder <- " + m.getMessageType() + " from client " + c._handle);
        Attribute handle = m.getAttribute(AttributeType.ClientHandle);
        if (handle == null && m.getMessageType() == MessageType.ClientRegister) {
            register(c, raw, m);
        } else if (handle == null || c._handle == 0 || handle.getIntValue() != c._handle) {
            c.send(error(m, SAFReasonCode.SAF_BAD_CLIENT_HANDLE));
        } else if (m.getMessageType() == MessageType.ClientRegister) {
            c.send(registered(m, c._handle));
        } else if (m.getMessageType() == MessageType.ServicePublish) {
            publish(c, m);
        } else if (m.getMessageType() == MessageType.ServiceUnPublish) {
            unpublish(c, m);
        } else if (m.getMessageType() == MessageType.ServiceSubscribe) {
            subscribe(c, m);
        } else if (m.getMessageType() == MessageType.ServiceUnSubscribe) {
            Attribute id = m.getAttribute(AttributeType.SubscriptionID);
            if (id == null || c._subscriptions.remove(id.getIntValue()) == null) {
                c.send(error(m, SAFReasonCode.SAF_UNKNOWN_SUBSCRIPTION));
            } else {
                c.send(reply(m, MessageClass.Response));
            }
        } else {
            c.send(error(m, SAFReasonCode.SAF_BAD_REQUEST));
        }
    }

    private void register(Connection c, byte[] raw, Message m) {
        Attribute user = m.getAttribute(AttributeType.UserName);
        if (user == null || !_config.userName.equals(user.getStringValue())) {
            c.send(error(m, SAFReasonCode.SAF_UNKNOWN_USERNAME));
        } else if (!integrityHolds(raw)) {
            c.send(error(m, SAFReasonCode.SAF_INTEGRITY_CHECK_FAILURE));
        } else {
            c._handle = ++_lastHandle;
            c.send(registered(m, c._handle));
        }
    }

    /**
     * The digest is HMAC-SHA1 over the message padded with zeros to a multiple of 64 bytes, with
     * its last 24 bytes, the integrity attribute, zeroed.
     */
    private boolean integrityHolds(byte[] raw) {
        byte[] padded = new byte[(raw.length + 63) / 64 * 64];
        System.arraycopy(raw, 0, padded, 0, raw.length - Message.MESSAGE_INTEGRITY_LENGTH);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(_config.signingKey);
            return Arrays.equals(mac.doFinal(padded),
                    Arrays.copyOfRange(raw, raw.length - Message.MESSAGE_INTEGRITY_DIGEST_SIZE, raw.length));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private void publish(Connection c, Message m) {
        ServiceIdentityAttribute identity = (ServiceIdentityAttribute) m.getAttribute(AttributeType.ServiceIdentity);
        c._publications.put(identity.toString(), m);
        c.send(reply(m, MessageClass.Response));
        for (Connection other : _connections) {
            for (Map.Entry<Integer, ServiceIdentityAttribute> s : other._subscriptions.entrySet()) {
                if (matches(s.getValue(), identity)) {
                    deliver(other, s.getKey(), notify(s.getKey(), m), RESEND_COUNT);
                }
            }
        }
    }

    private void unpublish(Connection c, Message m) {
        ServiceIdentityAttribute identity = (ServiceIdentityAttribute) m.getAttribute(AttributeType.ServiceIdentity);
        if (c._publications.remove(identity.toString()) == null) {
            c.send(error(m, SAFReasonCode.SAF_UNKNOWN_SERVICE));
        } else {
            c.send(reply(m, MessageClass.Response));
            withdraw(identity);
        }
    }

    private void withdraw(ServiceIdentityAttribute identity) {
        for (Connection other : _connections) {
            for (Map.Entry<Integer, ServiceIdentityAttribute> s : other._subscriptions.entrySet()) {
                if (matches(s.getValue(), identity)) {
                    Message w = new Message(_config, MessageType.ServiceWithdraw, MessageClass.Request);
                    w.generateTransactionID();
                    w.addAttribute(Attribute.getAttribute(AttributeType.SubscriptionID, s.getKey()));
                    w.addAttribute(identity);
                    deliver(other, s.getKey(), w, RESEND_COUNT);
                }
            }
        }
    }

    private void subscribe(Connection c, Message m) {
        int id = ++_lastSubscriptionID;
        ServiceIdentityAttribute filter = (ServiceIdentityAttribute) m.getAttribute(AttributeType.ServiceIdentity);
        c._subscriptions.put(id, filter);
        Message r = reply(m, MessageClass.Response);
        r.addAttribute(Attribute.getAttribute(AttributeType.SubscriptionID, id));
        c.send(r);
        for (Connection other : _connections) {
            for (Message p : other._publications.values()) {
                if (matches(filter, (ServiceIdentityAttribute) p.getAttribute(AttributeType.ServiceIdentity))) {
                    deliver(c, id, notify(id, p), RESEND_COUNT);
                }
            }
        }
    }

    /**
     * IDs match when equal or when the filter holds ANY: 0xFFFF for the service IDs, -1 for each
     * instance word.
     */
    private static boolean matches(ServiceIdentityAttribute filter, ServiceIdentityAttribute identity) {
        boolean match = matches(filter.getServiceID(), identity.getServiceID(), 0xFFFF)
                && matches(filter.getSubServiceID(), identity.getSubServiceID(), 0xFFFF);
        for (int i = 0; i < 4; i++) {
            match &= matches(filter.getServiceInstance()[i], identity.getServiceInstance()[i], -1);
        }
        return match;
    }

    private static boolean matches(int filter, int value, int any) {
        return filter == any || filter == value;
    }

    private Message notify(int subscriptionID, Message publication) {
        Message n = new Message(_config, MessageType.ServiceNotify, MessageClass.Request);
        n.generateTransactionID();
        n.addAttribute(Attribute.getAttribute(AttributeType.SubscriptionID, subscriptionID));
        for (AttributeType type : NOTIFIED) {
            n.addAttribute(publication.getAttribute(type));
        }
        return n;
    }

    /**
     * Sends a request to a subscription, and again while it has no response, the subscription
     * stands and tries are left.
     */
    private void deliver(Connection c, int subscriptionID, Message m, int tries) {
        String key = Arrays.toString(m.getTransactionID());
        if (tries == RESEND_COUNT) {
            _pending.add(key);
        }
        if (tries > 0 && _pending.contains(key) && c._subscriptions.containsKey(subscriptionID)) {
            c.send(m);
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (Forwarder.this) {
                        deliver(c, subscriptionID, m, tries - 1);
                    }
                }
            }, RESEND_TIME);
        } else {
            _pending.remove(key);
        }
    }

    private Message registered(Message request, int handle) {
        Message r = reply(request, MessageClass.Response);
        r.addAttribute(Attribute.getAttribute(AttributeType.Keepalive, KEEPALIVE));
        r.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, handle));
        return r;
    }

    private Message reply(Message request, MessageClass messageClass) {
        Message r = new Message(_config, request.getMessageType(), messageClass);
        r.setTransactionID(request.getTransactionID());
        return r;
    }

    private Message error(Message request, SAFReasonCode reason) {
        System.out.println("Forwarder -> " + reason);
        Message r = reply(request, MessageClass.Error);
        ErrorAttribute e = (ErrorAttribute) Attribute.getAttribute(AttributeType.ErrorCode, new byte[4]);
        e.setError(reason.getCode(), reason.name());
        r.addAttribute(e);
        return r;
    }

    /**
     * A closed connection takes its publications, withdrawn from the subscribers, and its
     * subscriptions with it.
     */
    private synchronized void closed(Connection c) {
        _connections.remove(c);
        for (Message p : c._publications.values()) {
            withdraw((ServiceIdentityAttribute) p.getAttribute(AttributeType.ServiceIdentity));
        }
    }

    private class Connection extends Thread {

        private final Socket _socket;
        private final Map<String, Message> _publications = new HashMap<>();
        private final Map<Integer, ServiceIdentityAttribute> _subscriptions = new HashMap<>();
        private int _handle;

        Connection(Socket socket) {
            super("Forwarder Connection");
            _socket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(_socket.getInputStream());
                while (true) {
                    byte[] header = new byte[Message.MESSAGE_HEADER_LENGTH];
                    in.readFully(header);
                    int bodyLength = Message.validateHeader(header);
                    if (bodyLength == -1) {
                        break;
                    }
                    byte[] raw = Arrays.copyOf(header, header.length + bodyLength);
                    in.readFully(raw, header.length, bodyLength);
                    handle(this, raw, Message.getMessage(_config, raw));
                }
            } catch (Exception e) {
                // the client has gone, or sent what can't be read
            }
            try {
                _socket.close();
            } catch (IOException e) {
                // already closed
            }
            closed(this);
        }

        void send(Message m) {
            try {
                OutputStream out = _socket.getOutputStream();
                out.write(m.getBytes(), 0, m.getLength());
                out.flush();
            } catch (IOException e) {
                // the connection is closing; its reader cleans up
            }
        }
    }
}
