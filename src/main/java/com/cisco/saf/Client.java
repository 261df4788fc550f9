/*
 * Keeps one connection to a SAF forwarder per configuration and routes its traffic between the
 * forwarder and the Services created on it. The constructor starts an event thread that runs a
 * two-state machine (DisConnected, Connected). That thread takes SAFEvents one at a time from a
 * shared queue. Events reach the queue from three sources: the receiver thread that reads framed
 * messages off the socket, a Timer whose TOT tasks drive connect retries and keepalives, and
 * shutdown calls. Connecting opens the socket, starts the receiver and sends a ClientRegister
 * request; its response moves the client to Connected and sets the keepalive period. From then on,
 * Service replies and server requests are passed to the matching Service.
 */
package com.cisco.saf;

import com.cisco.saf.Attributes.Attribute;
import com.cisco.saf.Attributes.AttributeType;
import com.cisco.saf.Attributes.ErrorAttribute;
import com.cisco.saf.Message.Message;
import com.cisco.saf.Message.MessageClass;
import com.cisco.saf.Message.MessageType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a Client to the SAF Forwarder. Allows to create/destroy
 * {@link Service}.
 */
public class Client implements Runnable {

    /**
     * Null whenever no connection is open; sendConnect opens a socket only while this is null, and
     * disConnect clears it together with both streams and the receiver thread.
     */
    private Socket _s;
    private ClientConfiguration _config;
    private BufferedInputStream _bis;
    private BufferedOutputStream _bos;
    /**
     * One live Client per configuration; getInstance replaces an entry whose event loop has
     * stopped. getInstance and shutdown are synchronized, since both edit the map.
     */
    private static Map<ClientConfiguration, Client> _clients = new HashMap<ClientConfiguration, Client>();
    /**
     * Receiver thread, created anew each time sendConnect opens a socket; it reads only from that
     * socket's input stream.
     */
    private Thread _rxThread;
    private Thread _eventThread;
    /**
     * Set true by the constructor, before the event thread starts, so a getInstance call made
     * before that thread runs finds this Client live.
     */
    private boolean _keepRunning;
    /**
     * Single timer thread that runs the TOT tasks. Timer(String) makes a non-daemon thread, so it
     * stays alive until run() cancels the timer after the event loop ends.
     */
    private Timer _timer;
    /**
     * Taken from the ClientHandle attribute of the first register response and sent back in every
     * keepalive; it stays 0 until that response arrives.
     */
    private int _clientHandle;
    /**
     * Unbounded queue, so handleEvent never blocks its caller; the event thread handles events
     * strictly in arrival order.
     */
    private BlockingQueue<SAFEvent> _eventQueue;
    /**
     * Null until run() sets DisConnected. Because it starts as null, that first setState counts as
     * a change and notifies the listener.
     */
    private State _currentState;
    /**
     * Milliseconds to wait for a reply to a request before the timer fires again and the request
     * is resent.
     */
    public final static long REPLY_WAIT_TIME = 3 * 1000;
    /**
     * Delay in milliseconds before a retry after an error, or after a lost connection while
     * already disconnected.
     */
    public final static long RETRY_TIME = 50;
    /**
     * Stays -1 until the first register response, then holds half of the server's Keepalive value:
     * for example, a Keepalive of 30000 gives a 15000 ms timer. While it is not positive,
     * sendMessage does not rearm the timer.
     */
    private long _keepAliveTime = -1;
    /**
     * Errors since the last register response; reset by each response, so only errors in a row
     * count toward MAX_RETRY_COUNT.
     */
    private int _retryCount;
    /**
     * Used only for errors that arrive while Connected; errors while DisConnected just schedule
     * another connect attempt.
     */
    public final static int MAX_RETRY_COUNT = 3;
    /**
     * Services made by createService. They receive the Connected and ConnectionLost broadcasts and
     * are searched by transaction or subscription ID, where the first match wins.
     */
    private List<Service> _services = new CopyOnWriteArrayList<Service>();
    private final static Logger _log = Logger.getLogger(Client.class.getName());
    /**
     * Sent in both the initial register request and every keepalive.
     */
    private static final int PAGE_SIZE_VALUE = 10;
    /**
     * The quote characters are part of the value sent as the Realm attribute.
     */
    public static final String REALM_VALUE = "\"SAF\"";
    /**
     * Sent only in the initial register request, not in keepalives.
     */
    private static final int PROTOCOL_VERSION_VALUE = 0x00010000;
    /**
     * Holds only one listener; adding another replaces the current one.
     */
    private ClientStateChangeListener _listener;
    /**
     * Static, so it switches debug logging for every Client at once.
     */
    private static boolean _isDebug = false;
    /**
     * The one pending TOT task. setTOT cancels it before scheduling a new one, so at most one TOT
     * is ever pending.
     */
    private TimerTask _tot;

    /**
     * DisConnected lasts until a register response arrives; Connected lasts until the connection
     * is lost or the registration is revoked.
     */
    public static enum State {

        DisConnected,
        Connected
    };

    /**
     * Reached only through getInstance. No socket is opened here; the started event thread
     * schedules the first connect attempt.
     */
    private Client(ClientConfiguration config) {
        _config = config;
        if (_isDebug) {
            _log.log(Level.CONFIG, _config.toString());
        }
        _eventQueue = new LinkedBlockingQueue<SAFEvent>();
        _timer = new Timer("Request Timer");
        _keepRunning = true;
        _eventThread = new Thread(this);
        _eventThread.setName("Event Handler");
        _eventThread.start();
    }

    /**
     * Returns 0 until the first register response has been handled.
     */
    public int getClientHandle() {
        return _clientHandle;
    }

    /**
     * Can be used to enable or disable debugging. When the debug mode is
     * enabled, some high volume logs may be printed.
     * 
     * @param debug
     *            enables/disables debug mode.
     */
    public static void setDebug(boolean debug) {
        // Takes effect for log calls made after it, on every thread of every Client.
        _isDebug = debug;
    }

    /**
     * Check whether the library is in debug mode.
     * 
     * @return true if in debug mode, false otherwise.
     */
    public static boolean isDebug() {
        return _isDebug;
    }

    /**
     * Add a listener that is fired when there is a state change in the
     * {@link Client}.
     * 
     * @param listener
     *            the listener to be notified of state changes.
     */
    public void addClientStateChangeListener(ClientStateChangeListener listener) {
        // The callback runs on the event thread, inside setState and while holding this Client's
        // lock.
        _listener = listener;
    }

    /**
     * Remove the currently registered listener from receiving
     * {@link Client} state changes.
     */
    public void removeClientStateChangeListner() {
        _listener = null;
    }

    /**
     * A SAF Client initialized by this method can be used to instantiate SAF
     * {@link Service}s.
     * 
     * @param forwarder
     *            provide the ip address of the SAF Forwarder.
     * @param forwarderPort
     *            provide the port number to connect the forwarder
     * @param userName
     *            provide the SAF user name eg:foo
     * @param password
     *            the password to be used with this user name.
     * @param clientLabel
     *            the label to be associated with this client.
     * @return a client instance that can be used to create services.
     */
    public static synchronized Client getInstance(String forwarder, int forwarderPort,
            String userName, String password, String clientLabel) {
        // Equal configurations, compared on all five arguments, map to the same Client.
        ClientConfiguration config = new ClientConfiguration(forwarder,
                forwarderPort, userName, password, clientLabel);
        Client instance = _clients.get(config);
        if (instance == null) {
            if (_isDebug) {
                _log.log(Level.FINE,
                        "Creating a new Client Instance for '{'{0}'}'", config);
            }
            instance = new Client(config);
            _clients.put(config, instance);
        } else if (!instance._keepRunning) {
            instance = new Client(config);
            _clients.put(config, instance);
            if (_isDebug) {
                _log.log(Level.FINE,
                        "Creating a new Client Instance for '{'{0}'}'", config);
            }
        } else {
            if (_isDebug) {
                _log.log(Level.FINE,
                        "Returing existing Client Instance for '{'{0}'}'",
                        config);
            }
        }
        return instance;
    }

    /**
     * Creates a proxy to ask the server to create service instances for
     * publications and subscriptions.
     * 
     * @return An instance to handle services.
     */
    public Service createService() {
        // The Service keeps this Client so that it can send its own requests through sendMessage.
        Service service = new Service(this);
        // _services is copied on write, so the event and receiver threads iterate it safely.
        _services.add(service);
        return service;
    }

    /**
     * Once a {@link Service} handle is destroyed, it cannot be reused. Once
     * {@link Service} handles are destroyed, all publications and subscriptions
     * under the instance are also invalidated.
     * 
     * @param service
     *            instance to be destroyed.
     */
    public void destroyService(Service service) {
        // Once removed, replies carrying this Service's IDs match no Service and are dropped by
        // the receiver.
        service.shutdown();
        _services.remove(service);
    }

    /**
     * Handle a received Event.
     * 
     * @param event
     *            the event received.
     */
    public void handleEvent(SAFEvent event) {
        // Can be called from any thread, including the receiver thread, timer tasks and Services.
        _eventQueue.add(event);
    }

    public ClientConfiguration getConfiguration() {
        return _config;
    }

    /**
     * Synchronized so that writes from the event thread and from Services do not interleave bytes
     * on the stream. Any failure is printed and swallowed, so the caller gets no signal. Once a
     * keepalive is known, every send restarts the keepalive timer, so keepalives go out only after
     * the link has been idle for that long.
     */
    public synchronized void sendMessage(Message message) {
        try {
            if (_isDebug) {
                _log.log(Level.FINER, "TX->{0}", message.toString());
            }
            _bos.write(message.getBytes(), 0, message.getLength());
            _bos.flush();
            if (_keepAliveTime > 0) {
                setTOT(_keepAliveTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that cancelling the old task and scheduling the new one happen together;
     * purge drops cancelled tasks from the timer's queue.
     */
    private synchronized void setTOT(long time) {
        if (_tot != null) {
            _tot.cancel();
            _timer.purge();
        }
        _tot = new TimerTask() {

            @Override
            public void run() {
                // The task only posts an event, so all socket work triggered by timers runs on the
                // event thread.
                SAFEvent tot = new SAFEvent(SAFEvent.Event.TOT);
                _eventQueue.offer(tot);
            }
        };
        scheduleTimerTask(_tot, time);
    }

    /**
     * Used by the library to schedule timer tasks.
     * In normal operation, currently there is no use case for it to be invoked
     * from outside the library.
     * 
     * @param task
     *            the task to be scheduled.
     * @param time
     *            delay in milliseconds before the task is run.
     */
    public void scheduleTimerTask(TimerTask task, long time) {
        // Timer.schedule throws IllegalStateException once the timer is cancelled, which happens
        // after the event loop ends, and IllegalArgumentException for a negative delay.
        _timer.schedule(task, time);
    }

    /**
     * Linear scan of the current list; returns null when no Service matches, and the caller then
     * drops the message.
     */
    private Service findServiceBySubscriptionID(int subscriptionID) {
        for (Service service : _services) {
            if (service.equalSubscriptionID(subscriptionID)) {
                return service;
            }
        }
        return null;
    }

    private Service findServiceByTransactionID(byte[] transactionID) {
        for (Service service : _services) {
            if (service.equalTransactionID(transactionID)) {
                return service;
            }
        }
        return null;
    }

    /**
     * The listener is called only on a real change; setting the same state again is silent.
     */
    private synchronized void setState(State newState) {
        if (_currentState != newState) {
            _currentState = newState;
            if (_listener != null) {
                _listener.clientStateChanged(this, newState);
            }
        }
    }

    /**
     * Returns null until the event thread has run its first step.
     */
    public State getState() {
        return _currentState;
    }

    /**
     * Once an event is received, appropriate actions are performed like sending
     * the event to all services, scheduling the TOT etc.
     */
    @Override
    public void run() {
        if (_isDebug) {
            _log.log(Level.FINE, "Event Handler Thread Started");
        }
        // Notifies the listener once at startup, because the state moves from null to
        // DisConnected.
        setState(State.DisConnected);
        // The first TOT fires after 5 ms and starts the first connect attempt.
        setTOT(5);
        SAFEvent event;
        while (_keepRunning) {
            try {
                // Blocks until an event arrives; an interrupt lands in the InterruptedException
                // handler below and ends the loop.
                event = _eventQueue.take();
                Message message = event.getMessage();
                SAFEvent.Event type = event.getType();
                if (_isDebug) {
                    _log.log(Level.FINE, "Got SAFEvent {0} in state {1}",
                            new Object[] { event, _currentState });
                }
                // Any event type not listed under the current state is ignored, for example a
                // ClientRegisterRevoke that arrives while DisConnected.
                switch (_currentState) {
                    case DisConnected:
                        switch (type) {
                            case ConnectionLost:
                                // Clears any half-open socket so that the next TOT, after
                                // RETRY_TIME, opens a new one.
                                disConnect();
                                setTOT(RETRY_TIME);
                                break;
                            case Shutdown:
                                _keepRunning = false;
                                break;
                            case TOT:
                                // Opens the socket if none exists, then sends a register request.
                                // If connecting fails, sendConnect clears the socket fields, and
                                // the REPLY_WAIT_TIME timer set on the next line brings another
                                // attempt.
                                sendConnect();
                                // Must follow sendConnect: sendMessage may have armed the
                                // keepalive timer from an earlier session, and this call replaces
                                // it with the reply wait.
                                setTOT(REPLY_WAIT_TIME);
                                break;
                            case ClientRegisterResponse:
                                setState(State.Connected);
                                _retryCount = 0;
                                // Halved so that a keepalive goes out well inside the server's
                                // period; for example, 30000 becomes 15000.
                                _keepAliveTime = message.getAttribute(
                                        AttributeType.Keepalive).getIntValue() / 2;
                                _clientHandle = message.getAttribute(
                                        AttributeType.ClientHandle).getIntValue();
                                if (_isDebug) {
                                    _log.log(Level.FINER,
                                            "Got Reply to ClientRegister, keepAlive is {0} and clientHandle is {1}",
                                            new Object[] {
                                                    (_keepAliveTime * 2),
                                                    _clientHandle });
                                }
                                // Each Service gets its own Connected event through its
                                // handleEvent.
                                for (Service service : _services) {
                                    service.handleEvent(new SAFEvent(
                                            SAFEvent.Event.Connected));
                                }
                                // Replaces the reply-wait timer, so the register request is not
                                // resent; the next TOT, now in Connected, sends a keepalive.
                                setTOT(_keepAliveTime);
                                break;
                            case Error:
                                // The error is logged, and another connect attempt follows after
                                // RETRY_TIME, with no limit on attempts.
                                ErrorAttribute errorAttribute = (ErrorAttribute) message.getAttribute(AttributeType.ErrorCode);
                                _log.log(Level.SEVERE,
                                        "Got Error from {0}:{1}:{2}",
                                        new Object[] {
                                            message.getMessageType(),
                                            errorAttribute.getErrorCode(),
                                            errorAttribute.getErrorPhrase() });
                                setTOT(RETRY_TIME);
                                break;
                        }
                        break;
                    case Connected:
                        switch (type) {
                            case ConnectionLost:
                            case ClientRegisterRevoke:
                                // The socket is torn down before the state changes and before
                                // Services are told, so they never see Connected over a closed
                                // socket.
                                disConnect();
                                setState(State.DisConnected);
                                for (Service service : _services) {
                                    service.handleEvent(new SAFEvent(
                                            SAFEvent.Event.ConnectionLost));
                                }
                                // Reconnect after 20 ms; that TOT is handled in DisConnected,
                                // which calls sendConnect.
                                setTOT(20);
                                break;
                            case Shutdown:
                                // The loop ends here; the cleanup after the loop closes the socket
                                // and cancels the timer.
                                _keepRunning = false;
                                break;
                            case TOT:
                                // Send Keep Alive
                                sendKeepalive();
                                // If no reply arrives within REPLY_WAIT_TIME, the next TOT sends
                                // another keepalive.
                                setTOT(REPLY_WAIT_TIME);
                                break;
                            case ClientRegisterResponse:
                                // The keepalive period is not re-read from this response; it keeps
                                // the value set by the first register response of this Client.
                                _retryCount = 0;
                                if (_isDebug) {
                                    _log.log(Level.FINER,
                                            "Setting keepalive to {0}",
                                            _keepAliveTime);
                                }
                                setTOT(_keepAliveTime);
                                break;
                            case Error:
                                ErrorAttribute errorAttribute = (ErrorAttribute) message.getAttribute(AttributeType.ErrorCode);
                                _log.log(Level.SEVERE,
                                        "Got Error from {0}:{1}:{2}",
                                        new Object[] {
                                            message.getMessageType(),
                                            errorAttribute.getErrorCode(),
                                            errorAttribute.getErrorPhrase() });
                                // Post-increment: the connection is dropped only when the count
                                // before the increment exceeds 3, that is, on the fifth error in a
                                // row.
                                if (_retryCount++ > Client.MAX_RETRY_COUNT) {
                                    // Goes through the queue, so it is handled after events
                                    // already waiting, by the ConnectionLost case above;
                                    // _retryCount is reset only by the next register response.
                                    this.handleEvent(new SAFEvent(
                                            SAFEvent.Event.ConnectionLost));
                                } else {
                                    // Tries the keepalive again after 50 ms.
                                    setTOT(RETRY_TIME);
                                }
                                break;
                        }
                        break;
                }
                if (_isDebug) {
                    _log.log(Level.FINEST, "Current State is {0}",
                            _currentState);
                }
            } catch (InterruptedException ex) {
                // Ends the loop; the cleanup after the loop still runs.
                _log.log(Level.SEVERE, "Interrupted in Event Handler", ex);
                _keepRunning = false;
            } catch (Exception ex) {
                // Any other failure, such as a message missing an expected attribute, skips only
                // that event; the loop goes on.
                ex.printStackTrace();
            }
        }
        // Runs once the loop ends, from a Shutdown event or an interrupt, so the socket, receiver
        // thread and timer thread are released.
        disConnect();
        // Stops the timer thread; from now on scheduleTimerTask throws.
        _timer.cancel();
    }

    /**
     * A keepalive is a ClientRegister request that carries the existing client handle; the reply
     * comes back as a ClientRegisterResponse event.
     */
    private void sendKeepalive() {
        Message message = new Message(_config, MessageType.ClientRegister,
                MessageClass.Request);
        // Each keepalive gets a fresh transaction ID.
        message.generateTransactionID();
        message.addAttribute(Attribute.getAttribute(
                AttributeType.ClientHandle, _clientHandle));
        message.addAttribute(Attribute.getAttribute(AttributeType.PageSize,
                Client.PAGE_SIZE_VALUE));
        message.addAttribute(Attribute.getAttribute(AttributeType.Realm,
                Client.REALM_VALUE));
        sendMessage(message);
    }

    private void sendConnect() {
        try {
            // A register resent on the same connection reuses the open socket; only the first
            // attempt after a disconnect opens a new one.
            if (_s == null) {
                if (_isDebug) {
                    _log.log(Level.FINE,
                            "Connecting to socket '{'{0}:{1}'}'",
                            new Object[] {
                                _config.forwarder,
                                _config.forwarderPort });
                }
                // Connects in a blocking call on the event thread; a failure lands in this
                // method's catch block.
                _s = new Socket(_config.forwarder, _config.forwarderPort);
                _bis = new BufferedInputStream(_s.getInputStream());
                _bos = new BufferedOutputStream(_s.getOutputStream());
                if (_isDebug) {
                    _log.log(Level.FINER, "IO Streams established");
                }
                // The receiver reads only its own socket's stream, so once disConnect closes it the
                // thread ends, even if _bis has been cleared or replaced by then.
                final BufferedInputStream bis = _bis;
                _rxThread = new Thread() {

                    @Override
                    public void run() {
                        if (_isDebug) {
                            _log.log(Level.FINE, "Receiver Thread Started");
                        }
                        int index, remaining, read, bodyLength;
                        // Ends only by return, on end of stream or an IOException; the
                        // _keepRunning check happens only between messages.
                        while (_keepRunning) {
                            try {
                                // room for the header, the largest body and trailing bytes
                                byte[] reply = new byte[16555];
                                // Reads exactly one header first, looping because a single read
                                // may return fewer bytes than asked.
                                remaining = Message.MESSAGE_HEADER_LENGTH;
                                index = 0;
                                while (remaining > 0) {
                                    // Partial reads are appended at index until the requested
                                    // count is reached.
                                    read = bis.read(reply, index, remaining);
                                    if (read == -1) {
                                        _log.log(Level.WARNING,
                                                "RX Header-> Read returned -1");
                                        handleEvent(new SAFEvent(
                                                SAFEvent.Event.ConnectionLost));
                                        return;
                                    }
                                    remaining = remaining - read;
                                    index = index + read;
                                }
                                // A result of -1 drops this header and goes back to reading a new
                                // header from the next byte of the stream.
                                bodyLength = Message.validateHeader(reply);
                                if (bodyLength != -1) {
                                    // The body is stored right after the header in the same
                                    // buffer, so getMessage receives the whole message.
                                    remaining = bodyLength;
                                    while (remaining > 0) {
                                        read = bis.read(reply, index, remaining);
                                        if (read == -1) {
                                            _log.log(
                                                    Level.WARNING,
                                                    "RX Body-> Read returned -1");
                                            handleEvent(new SAFEvent(
                                                    SAFEvent.Event.ConnectionLost));
                                            return;
                                        }
                                        remaining = remaining - read;
                                        index = index + read;
                                    }
                                    // A null result is only logged; reading continues with the
                                    // next message.
                                    Message response = Message.getMessage(_config, reply);
                                    if (response == null) {
                                        if (_isDebug) {
                                            _log.log(Level.FINER,
                                                    "RX-> got empty message");
                                        }
                                    } else {
                                        if (_isDebug) {
                                            _log.log(Level.FINER, "RX->{0}",
                                                    response.toString());
                                        }
                                        byte[] tID;
                                        Service service;
                                        // Register replies and revokes go to this Client's queue.
                                        // Replies to Service requests are routed by transaction
                                        // ID, and server-initiated Service requests by the
                                        // SubscriptionID attribute. Anything with no match is
                                        // dropped.
                                        switch (response.getMessageClass()) {
                                            // A ClientRegister error feeds the client state
                                            // machine; errors for any other type go to the Service
                                            // that sent the request.
                                            case Error:
                                                switch (response.getMessageType()) {
                                                    case ClientRegister:
                                                        handleEvent(new SAFEvent(
                                                                SAFEvent.Event.Error,
                                                                response));
                                                        break;
                                                    default:
                                                        tID = response.getTransactionID();
                                                        service = Client.this.findServiceByTransactionID(tID);
                                                        if (service != null) {
                                                            service.handleEvent(new SAFEvent(
                                                                    SAFEvent.Event.Error,
                                                                    response));
                                                        }
                                                        break;
                                                }
                                                break;
                                            case Response:
                                                switch (response.getMessageType()) {
                                                    case ServicePublish:
                                                        tID = response.getTransactionID();
                                                        service = Client.this.findServiceByTransactionID(tID);
                                                        if (service != null) {
                                                            service.handleEvent(new SAFEvent(
                                                                    SAFEvent.Event.ServicePublishResponse,
                                                                    response));
                                                        }
                                                        break;
                                                    case ServiceSubscribe:
                                                        tID = response.getTransactionID();
                                                        service = Client.this.findServiceByTransactionID(tID);
                                                        if (service != null) {
                                                            service.handleEvent(new SAFEvent(
                                                                    SAFEvent.Event.ServiceSubscribeResponse,
                                                                    response));
                                                        }
                                                        break;
                                                    case ServiceUnPublish:
                                                        tID = response.getTransactionID();
                                                        service = Client.this.findServiceByTransactionID(tID);
                                                        if (service != null) {
                                                            service.handleEvent(new SAFEvent(
                                                                    SAFEvent.Event.ServiceUnPublishResponse,
                                                                    response));
                                                        }
                                                        break;
                                                    case ServiceUnSubscribe:
                                                        tID = response.getTransactionID();
                                                        service = Client.this.findServiceByTransactionID(tID);
                                                        if (service != null) {
                                                            service.handleEvent(new SAFEvent(
                                                                    SAFEvent.Event.ServiceUnSubscribeResponse,
                                                                    response));
                                                        }
                                                        break;
                                                    case ClientRegister:
                                                        handleEvent(new SAFEvent(
                                                                SAFEvent.Event.ClientRegisterResponse,
                                                                response));
                                                        break;
                                                }
                                                break;

                                            case Request:
                                                switch (response.getMessageType()) {
                                                    case ClientRegisterRevoke:
                                                        handleEvent(new SAFEvent(
                                                                SAFEvent.Event.ClientRegisterRevoke,
                                                                response));
                                                        break;
                                                    case ServiceNotify:
                                                        // Routed by the SubscriptionID attribute, not by
                                                        // transaction ID, because the server started this
                                                        // request.
                                                        service = Client.this.findServiceBySubscriptionID(response.getAttribute(
                                                                AttributeType.SubscriptionID)
                                                                .getIntValue());
                                                        if (service != null) {
                                                            service.handleEvent(new SAFEvent(
                                                                    SAFEvent.Event.ServiceNotify,
                                                                    response));
                                                        }
                                                        break;
                                                    case ServicePublishRevoke:
                                                        service = Client.this.findServiceBySubscriptionID(response.getAttribute(
                                                                AttributeType.SubscriptionID)
                                                                .getIntValue());
                                                        if (service != null) {
                                                            service.handleEvent(new SAFEvent(
                                                                    SAFEvent.Event.ServicePublishRevoke,
                                                                    response));
                                                        }
                                                        break;
                                                    case ServiceWithdraw:
                                                        service = Client.this.findServiceBySubscriptionID(response.getAttribute(
                                                                AttributeType.SubscriptionID)
                                                                .getIntValue());
                                                        if (service != null) {
                                                            service.handleEvent(new SAFEvent(
                                                                    SAFEvent.Event.ServiceWithdraw,
                                                                    response));
                                                        }
                                                        break;
                                                }
                                                break;
                                        }
                                    }
                                }
                            } catch (IOException e1) {
                                // socket has closed, end thread
                                handleEvent(new SAFEvent(
                                        SAFEvent.Event.ConnectionLost));
                                return;
                            } catch (Exception e2) {
                                // Other failures skip the current message, and the loop reads the
                                // next one.
                                e2.printStackTrace();
                            }
                        }
                    }
                };
                _rxThread.setName("SAF Receiver");
                // Started before the register request is sent, so the reply cannot arrive with no
                // reader.
                _rxThread.start();
            }
            // A new register request is built on every attempt, each with a fresh transaction ID.
            Message message = new Message(_config, MessageType.ClientRegister,
                    MessageClass.Request);
            message.generateTransactionID();
            // Socket.getInetAddress gives the remote address, so the ClientName ends with the
            // forwarder's IP address.
            message.addAttribute(Attribute.getAttribute(AttributeType.ClientName,
                    "Cisco/JavaClient/1.0/"
                            + _s.getInetAddress().getHostAddress()));
            message.addAttribute(Attribute.getAttribute(AttributeType.Realm,
                    Client.REALM_VALUE));
            message.addAttribute(Attribute.getAttribute(
                    AttributeType.ProtocolVersion, PROTOCOL_VERSION_VALUE));
            message.addAttribute(Attribute.getAttribute(AttributeType.PageSize,
                    PAGE_SIZE_VALUE));
            // Label and user name come from the configuration; the password is not sent as an
            // attribute here.
            message.addAttribute(Attribute.getAttribute(
                    AttributeType.ClientLabel, _config.clientLabel));
            message.addAttribute(Attribute.getAttribute(AttributeType.UserName,
                    _config.userName));
            sendMessage(message);
        } catch (Exception e) {
            _log.log(Level.SEVERE, "Failed to connect to forwarder", e);
            // Clearing these lets the next TOT attempt open a fresh socket instead of reusing a
            // failed one.
            _s = null;
            _bis = null;
            _bos = null;
        }
    }

    /**
     * Closing the streams makes the receiver's blocked read fail, and the receiver then posts a
     * ConnectionLost event to the queue.
     */
    private void disConnect() {
        try {
            if (_s != null) {
                _log.log(Level.WARNING, "Disconnecting from forwarder socket");
                _rxThread.interrupt();
                _bis.close();
                _bos.close();
                _s.close();
            }
        } catch (Exception e) {
            _log.log(Level.SEVERE, "Failed to disconnect from forwarder socket",
                    e);
        }
        // Cleared even when closing failed, so the next sendConnect always opens a new socket.
        _rxThread = null;
        _bos = null;
        _bis = null;
        _s = null;
    }

    @Override
    public String toString() {
        // The configuration's toString masks the password.
        return "Client {" + _config + "}";
    }

    /**
     * Not required in normal usage.
     * Created to allow tools/utilities to shutdown threads after usage.
     * 
     * @param client
     *            the client to be shut down.
     */
    public void shutDown(Client client) {
        // Acts on the argument, not on this instance, and leaves the map entry in place;
        // getInstance replaces that entry only after the loop has handled Shutdown.
        if (_isDebug) {
            _log.log(Level.FINE, "Shutting Down '{'{0}'}'", client);
        }
        SAFEvent event = new SAFEvent(SAFEvent.Event.Shutdown);
        client.handleEvent(event);
    }

    /**
     * Not required in normal usage.
     * Created to allow tools/utilities to shutdown threads after usage.
     */
    public static synchronized void shutdown() {
        _log.log(Level.WARNING, "Shutting Down....");
        // Iterates over a copy because entries are removed from the map inside the loop.
        for (Client client : new ArrayList<Client>(_clients.values())) {
            if (_isDebug) {
                _log.log(Level.FINE, "Shutting Down '{'{0}'}'", client);
            }
            // Removed first, so a getInstance call made before the old loop handles Shutdown
            // already gets a fresh Client.
            _clients.remove(client.getConfiguration());
            SAFEvent event = new SAFEvent(SAFEvent.Event.Shutdown);
            // Shutdown is queued behind pending events, so those are still handled before the loop
            // ends.
            client.handleEvent(event);
        }
    }
}
