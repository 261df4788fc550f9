/*
 * Represents one service that the program either publishes or subscribes to, driven by a small
 * state machine running on its own thread. The public calls publish, subscribe, unPublish,
 * unSubscribe and shutdown only queue events through handleEvent, and responses, errors, timeouts
 * and connection changes arrive through the same queue. run() takes one event at a time and, based
 * on _currentState, sends a request through _client, arms the retry timer and moves to the next
 * state. Each request stores its new transaction ID so replies can be paired with
 * equalTransactionID. While subscribed, notify and withdraw requests build queue-less Service
 * copies that are added to or removed from the match list, and both listeners are told of changes.
 */
package com.cisco.saf;

import com.cisco.saf.Attributes.Address;
import com.cisco.saf.Attributes.Attribute;
import com.cisco.saf.Attributes.AttributeType;
import com.cisco.saf.Attributes.ErrorAttribute;
import com.cisco.saf.Attributes.ServiceFlag;
import com.cisco.saf.Attributes.ServiceIdentityAttribute;
import com.cisco.saf.Attributes.TransportAddressAttribute;
import com.cisco.saf.Attributes.TransportProtocol;
import com.cisco.saf.Message.Message;
import com.cisco.saf.Message.MessageClass;
import com.cisco.saf.Message.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Service implements Runnable {

	/**
	 * Also the upper bound for the random numbers drawn in generateRandomServiceInstance.
	 */
	public static final int ANY_SERVICE_ID = 0xFFFF;
	public static final int ANY_SUBSERVICE_ID = 0xFFFF;
	public static final int ANY_INSTANCE_ID = -1;

	/**
	 * Possible Service States
	 */
	public enum State {

		subscribe,
		subscribed,
		subscribing,
		subscribingWaitForConnection,
		unSubscribe,
		unSubscribing,
		unSubscribingWaitForConnection,
		unSubscribed,
		publish,
		published,
		publishing,
		publishingWaitForConnection,
		unPublish,
		unPublishing,
		unPublishingWaitForConnection,
		unPublished,
		init

	}
	private int _serviceID;
	private int _subServiceID;
	/**
	 * Always four numbers once set; written as the last 16 bytes of the service identity and
	 * compared word by word in equalServiceIdentity.
	 */
	private int[] _serviceInstance;
	private State _currentState;
	private Address _transportAddress;
	private TransportProtocol _transportProtocol;
	private int _serviceVersion;
	private byte[] _serviceData;
	private List<ServiceFlag> _serviceFlags = new ArrayList<>();
	/**
	 * Replaced by every outgoing request, so equalTransactionID only recognises the reply to the
	 * latest send.
	 */
	private byte[] _transactionID;
	/**
	 * Taken from the subscribe response; sendUnSubscribe identifies the subscription by this value
	 * rather than by the service identity.
	 */
	private int _subscriptionID;
	private Client _client;
	private ServiceStateChangeListener _listener;
	private SubscriptionMatchListener _subListener;
	/**
	 * A copy-on-write list, so getMatchingServices, findMatch and toString can iterate it from
	 * other threads while the event thread adds or removes entries without a
	 * ConcurrentModificationException.
	 */
	private List<Service> _matches = new CopyOnWriteArrayList<>();
	private final static Logger _log = Logger.getLogger(Service.class.getName());
	/**
	 * Null for Services built with createEventQueue false (the match copies), which then neither
	 * run a thread nor accept events.
	 */
	private BlockingQueue<SAFEvent> _eventQueue;
	private boolean _keepRunning;
	private Thread _eventThread;
	/**
	 * Resends still allowed for the request currently in flight; reset to Client.MAX_RETRY_COUNT
	 * each time a new request starts.
	 */
	private int _retryCount;
	/**
	 * The one pending reply timeout; setTOT cancels it before arming a new one.
	 */
	private TimerTask _tot;

	/**
	 * The timer does not act on the state itself: it queues a TOT event, so every state change
	 * stays on the event thread. A TOT that arrives after a reply has moved the state on finds no
	 * TOT case there and is dropped.
	 */
	private void setTOT(long time) {
		if (_tot != null) {
			_tot.cancel();
		}
		_tot = new TimerTask() {
			@Override
			public void run() {
				handleEvent(new SAFEvent(SAFEvent.Event.TOT));
			}
		};
		_client.scheduleTimerTask(_tot, time);
	}

	/**
	 * Identifies the subscription by the ID stored from the subscribe response, so it is only
	 * meaningful after ServiceSubscribeResponse has been handled.
	 */
	private void sendUnSubscribe() {

		Message m = new Message(_client.getConfiguration(), MessageType.ServiceUnSubscribe, MessageClass.Request);
		m.generateTransactionID();
		// Recorded before sending so a reply that arrives at once can already be matched.
		setTransactionID(m.getTransactionID());
		m.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, _client.getClientHandle()));
		m.addAttribute(Attribute.getAttribute(AttributeType.Realm, Client.REALM_VALUE));
		m.addAttribute(Attribute.getAttribute(AttributeType.SubscriptionID, getSubscriptionID()));
		_client.sendMessage(m);
	}

	private void sendSubscribe() {
		Message m = new Message(_client.getConfiguration(), MessageType.ServiceSubscribe, MessageClass.Request);
		m.generateTransactionID();
		setTransactionID(m.getTransactionID());
		m.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, _client.getClientHandle()));
		m.addAttribute(Attribute.getAttribute(AttributeType.Realm, Client.REALM_VALUE));
		m.addAttribute(Attribute.getAttribute(AttributeType.ServiceIdentity, getServiceIdentityBytes()));
		_client.sendMessage(m);
	}

	/**
	 * Carries the full description of the service. The transport address and protocol must be set
	 * beforehand, since both are dereferenced here; otherwise the exception surfaces in run's
	 * generic catch and nothing is sent.
	 */
	private void sendPublish() {
		Message m = new Message(_client.getConfiguration(), MessageType.ServicePublish, MessageClass.Request);
		m.generateTransactionID();
		setTransactionID(m.getTransactionID());
		m.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, _client.getClientHandle()));
		m.addAttribute(Attribute.getAttribute(AttributeType.Realm, Client.REALM_VALUE));
		m.addAttribute(Attribute.getAttribute(AttributeType.ServiceIdentity, getServiceIdentityBytes()));
		m.addAttribute(Attribute.getAttribute(AttributeType.ServiceTransportAddress, getTransportAddressBytes()));
		m.addAttribute(Attribute.getAttribute(AttributeType.ServiceProtocol, getTransportProtocol().getCode()));
		m.addAttribute(Attribute.getAttribute(AttributeType.ServiceVersion, getServiceVersion()));
		m.addAttribute(Attribute.getAttribute(AttributeType.ServiceData, getServiceData()));
		List<ServiceFlag> serviceFlags = getServiceFlags();
		// The flags attribute is left out entirely when there are no flags rather than sent empty.
		if (serviceFlags.size() > 0) {
			m.addAttribute(Attribute.getAttribute(AttributeType.ServiceFlags, getServiceFlagsBytes()));
		}
		_client.sendMessage(m);
	}

	private void sendUnPublish() {
		Message m = new Message(_client.getConfiguration(), MessageType.ServiceUnPublish, MessageClass.Request);
		m.generateTransactionID();
		setTransactionID(m.getTransactionID());
		m.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, _client.getClientHandle()));
		m.addAttribute(Attribute.getAttribute(AttributeType.Realm, Client.REALM_VALUE));
		m.addAttribute(Attribute.getAttribute(AttributeType.ServiceIdentity, getServiceIdentityBytes()));
		_client.sendMessage(m);
	}

	/**
	 * Echoes the incoming request's subscription ID attribute and transaction ID so the sender can
	 * pair this response with its request.
	 */
	private synchronized void respondToWithdraw(Message m) {
		Message r = new Message(_client.getConfiguration(), MessageType.ServiceWithdraw, MessageClass.Response);
		r.addAttribute(m.getAttribute(AttributeType.SubscriptionID));
		r.setTransactionID(m.getTransactionID());
		r.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, _client.getClientHandle()));
		r.addAttribute(Attribute.getAttribute(AttributeType.Realm, Client.REALM_VALUE));
		_client.sendMessage(r);
	}

	private synchronized void respondToNotify(Message m) {
		Message r = new Message(_client.getConfiguration(), MessageType.ServiceNotify, MessageClass.Response);
		r.addAttribute(m.getAttribute(AttributeType.SubscriptionID));
		r.setTransactionID(m.getTransactionID());
		r.addAttribute(Attribute.getAttribute(AttributeType.ClientHandle, _client.getClientHandle()));
		r.addAttribute(Attribute.getAttribute(AttributeType.Realm, Client.REALM_VALUE));
		_client.sendMessage(r);
	}

	/**
	 * Shutdown services smoothly.
	 */
	public void shutdown() {
		SAFEvent shutdown = new SAFEvent(SAFEvent.Event.Shutdown);
		handleEvent(shutdown);
	}

	/**
	 * Returns at once; the event is processed later, in order, by run on the event thread.
	 */
	public void handleEvent(SAFEvent event) {
		if (_eventQueue != null) {
			_eventQueue.add(event);
		} else {
			_log.log(Level.SEVERE, "THIS SERVICE {0} CAN'T HANDLE EVENTS", this.toString());
		}
	}

	@Override
	public void run() {
		if (Client.isDebug()) {
			_log.log(Level.FINE, "Event Handler Thread Started");
		}
		// Nothing else in this class clears the flag except Shutdown cases and an interrupt, which
		// end the loop after the current event.
		_keepRunning = true;
		// Notifies any listener of the starting state.
		setState(State.init);
		while (_keepRunning) {
			try {
				// Blocks until an event is queued.
				SAFEvent event = _eventQueue.take();
				SAFEvent.Event type = event.getType();
				Message m = event.getMessage();
				if (Client.isDebug()) {
					_log.log(Level.FINE, "Got event {0} in state {1}", new Object[]{event, _currentState});
				}
				// Events with no case under the current state are silently ignored, for example
				// Publish while subscribing.
				switch (_currentState) {
					case subscribing:
						switch (type) {
							case Shutdown:
								_keepRunning = false;
								break;
							case TOT:
								// Post-decrement: with MAX_RETRY_COUNT of 3 the counter goes 3, 2,
								// 1 on three resends, and the fourth timeout sees 0, so four sends
								// are made in total before giving up.
								if (_retryCount-- > 0) {
									setTOT(Client.REPLY_WAIT_TIME);
									sendSubscribe();
								} else {
									// Giving up returns to init, where a new Subscribe or Publish
									// starts over.
									setState(State.init);
								}
								break;
							case ConnectionLost:
								setState(State.subscribingWaitForConnection);
								break;
							case Error:
								// Assumes the error message carries an ErrorCode attribute; if it
								// does not, the resulting exception is caught below and the state
								// does not change.
								ErrorAttribute ea = (ErrorAttribute) m.getAttribute(AttributeType.ErrorCode);
								_log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]{m.getMessageType(), ea.getErrorCode(), ea.getErrorPhrase()});
								setState(State.init);
								break;
							case ServiceSubscribeResponse:
								// Stored for later use by sendUnSubscribe.
								setSubscriptionID(m.getAttribute(AttributeType.SubscriptionID).getIntValue());
								setState(State.subscribed);
								break;
						}
						break;

					case init:
						switch (type) {
							case Shutdown:
								_keepRunning = false;
								break;
							case Subscribe:
								// Only sends when the client is connected; otherwise it waits for
								// a Connected event to start the attempt.
								if (_client.getState() == Client.State.Connected) {
									setState(State.subscribing);
									// The retry budget is reset before the timer is armed so the
									// first TOT sees the full count.
									_retryCount = Client.MAX_RETRY_COUNT;
									setTOT(Client.REPLY_WAIT_TIME);
									sendSubscribe();
								} else {
									setState(State.subscribingWaitForConnection);
								}
								break;
							case Publish:
								if (_client.getState() == Client.State.Connected) {
									setState(State.publishing);
									_retryCount = Client.MAX_RETRY_COUNT;
									setTOT(Client.REPLY_WAIT_TIME);
									sendPublish();
								} else {
									setState(State.publishingWaitForConnection);
								}
								break;

						}
						break;
					case subscribingWaitForConnection:
						switch (type) {
							case Shutdown:
								_keepRunning = false;
								break;
							// Cancels a subscribe that never went out, without sending anything.
							case UnSubscribe:
								setState(State.init);
								break;
							// Starts the delayed subscribe with a fresh retry budget.
							case Connected:
								setState(State.subscribing);
								_retryCount = Client.MAX_RETRY_COUNT;
								setTOT(Client.REPLY_WAIT_TIME);
								sendSubscribe();
								break;
						}
						break;
					case subscribed:
						switch (type) {
							case Shutdown:
								// Sent once without waiting for the response, because the loop
								// ends after this event.
								sendUnSubscribe();
								_keepRunning = false;
								break;
							// Resubscribing from subscribed sends a new request; subscribe() has
							// already raised the version.
							case Subscribe:
								setState(State.subscribing);
								_retryCount = Client.MAX_RETRY_COUNT;
								setTOT(Client.REPLY_WAIT_TIME);
								sendSubscribe();
								break;
							case UnSubscribe:
								setState(State.unSubscribing);
								_retryCount = Client.MAX_RETRY_COUNT;
								setTOT(Client.REPLY_WAIT_TIME);
								sendUnSubscribe();
								break;

							case ServiceNotify:
								// Built without an event queue, so no thread is started for each
								// match.
								Service s = new Service(_client, false);
								// The service data is turned into bytes through a String using the
								// platform default charset.
								s.setServiceData(m.getAttribute(AttributeType.ServiceData).getStringValue().getBytes());
								ServiceIdentityAttribute sia = (ServiceIdentityAttribute) m.getAttribute(AttributeType.ServiceIdentity);
								s.setServiceID(sia.getServiceID());
								s.setSubServiceID(sia.getSubServiceID());
								s.setServiceInstance(sia.getServiceInstance());
								s.setServiceVersion(m.getAttribute(AttributeType.ServiceVersion).getIntValue());
								s.setTransactionID(m.getTransactionID());
								s.setTransportProtocol(TransportProtocol.lookup(m.getAttribute(AttributeType.ServiceProtocol).getIntValue()));
								TransportAddressAttribute aa = (TransportAddressAttribute) m.getAttribute(AttributeType.ServiceTransportAddress);
								s.setTransportAddress(aa.getAddress());
								// Replaces any stored match with the same identity, then answers
								// the notify.
								addMatch(s);
								respondToNotify(m);
								break;
							case ServiceWithdraw:
								// Only the identity fields are filled in, because removeMatch
								// finds the stored entry by identity alone.
								s = new Service(_client, false);
								s.setTransactionID(m.getTransactionID());
								sia = (ServiceIdentityAttribute) m.getAttribute(AttributeType.ServiceIdentity);
								s.setServiceID(sia.getServiceID());
								s.setSubServiceID(sia.getSubServiceID());
								s.setServiceInstance(sia.getServiceInstance());
								removeMatch(s);
								respondToWithdraw(m);
								break;
							// The match list is kept; once Connected arrives the subscribe is sent
							// again.
							case ConnectionLost:
								setState(State.subscribingWaitForConnection);
								break;
							case Error:
								ErrorAttribute ea = (ErrorAttribute) m.getAttribute(AttributeType.ErrorCode);
								_log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]{m.getMessageType(), ea.getErrorCode(), ea.getErrorPhrase()});
								setState(State.init);
								break;
						}
						break;
					case publishing:
						switch (type) {
							case Shutdown:
								_keepRunning = false;
								break;
							case TOT:
								if (_retryCount-- > 0) {
									setTOT(Client.REPLY_WAIT_TIME);
									sendPublish();
								} else {
									setState(State.init);
								}
								break;
							case ConnectionLost:
								setState(State.publishingWaitForConnection);
								break;
							case Error:
								ErrorAttribute ea = (ErrorAttribute) m.getAttribute(AttributeType.ErrorCode);
								_log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]{m.getMessageType(), ea.getErrorCode(), ea.getErrorPhrase()});
								setState(State.init);
								break;
							case ServicePublishResponse:
								setState(State.published);
								break;
						}
						break;
					case publishingWaitForConnection:
						switch (type) {
							case Shutdown:
								_keepRunning = false;
								break;
							case UnPublish:
								setState(State.init);
								break;
							case Connected:
								setState(State.publishing);
								_retryCount = Client.MAX_RETRY_COUNT;
								setTOT(Client.REPLY_WAIT_TIME);
								sendPublish();
								break;
						}
						break;
					case published:
						switch (type) {
							case Shutdown:
								// Clearing the flag before sending changes nothing, since the loop
								// only checks it after this event finishes.
								_keepRunning = false;
								sendUnPublish();
								break;
							case Publish:
								setState(State.publishing);
								_retryCount = Client.MAX_RETRY_COUNT;
								setTOT(Client.REPLY_WAIT_TIME);
								sendPublish();
								break;
							case UnPublish:
								setState(State.unPublishing);
								_retryCount = Client.MAX_RETRY_COUNT;
								setTOT(Client.REPLY_WAIT_TIME);
								sendUnPublish();
								break;
							case ConnectionLost:
								setState(State.publishingWaitForConnection);
								break;
							case Error:
								ErrorAttribute ea = (ErrorAttribute) m.getAttribute(AttributeType.ErrorCode);
								_log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]{m.getMessageType(), ea.getErrorCode(), ea.getErrorPhrase()});
								setState(State.init);
								break;
						}
						break;
					case unSubscribed:
						switch (type) {
							case Shutdown:
								_keepRunning = false;
								break;
							case Subscribe:
								setState(State.subscribing);
								_retryCount = Client.MAX_RETRY_COUNT;
								setTOT(Client.REPLY_WAIT_TIME);
								sendSubscribe();
								break;
							// After an unsubscribe completes there is nothing to restore, so a
							// lost connection just returns to init.
							case ConnectionLost:
								setState(State.init);
								break;
							case Error:
								ErrorAttribute ea = (ErrorAttribute) m.getAttribute(AttributeType.ErrorCode);
								_log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]{m.getMessageType(), ea.getErrorCode(), ea.getErrorPhrase()});
								setState(State.init);
								break;
						}
						break;
					case unPublishing:
						switch (type) {
							case Shutdown:
								_keepRunning = false;
								break;
							case TOT:
								if (_retryCount-- > 0) {
									setTOT(Client.REPLY_WAIT_TIME);
									sendUnPublish();
								} else {
									setState(State.init);
								}
								break;
							case ConnectionLost:
								setState(State.unPublishingWaitForConnection);
								break;
							case Error:
								ErrorAttribute ea = (ErrorAttribute) m.getAttribute(AttributeType.ErrorCode);
								_log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]{m.getMessageType(), ea.getErrorCode(), ea.getErrorPhrase()});
								setState(State.init);
								break;
							case ServiceUnPublishResponse:
								setState(State.unPublished);
								break;
						}
						break;
					case unPublished:
						switch (type) {
							case Shutdown:
								_keepRunning = false;
								break;
							case Publish:
								setState(State.publishing);
								_retryCount = Client.MAX_RETRY_COUNT;
								setTOT(Client.REPLY_WAIT_TIME);
								sendPublish();
								break;
							case ConnectionLost:
								setState(State.init);
								break;
							case Error:
								ErrorAttribute ea = (ErrorAttribute) m.getAttribute(AttributeType.ErrorCode);
								_log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]{m.getMessageType(), ea.getErrorCode(), ea.getErrorPhrase()});
								setState(State.init);
								break;
						}
						break;
					// Only Connected resumes the unpublish; UnPublish or Publish events are
					// ignored while waiting.
					case unPublishingWaitForConnection:
						switch (type) {
							case Shutdown:
								_keepRunning = false;
								break;
							case Connected:
								setState(State.unPublishing);
								_retryCount = Client.MAX_RETRY_COUNT;
								setTOT(Client.REPLY_WAIT_TIME);
								sendUnPublish();
								break;
						}
						break;
					case unSubscribing:
						switch (type) {
							case Shutdown:
								_keepRunning = false;
								break;
							case TOT:
								if (_retryCount-- > 0) {
									setTOT(Client.REPLY_WAIT_TIME);
									sendUnSubscribe();
								} else {
									setState(State.init);
								}
								break;
							case ConnectionLost:
								setState(State.unSubscribingWaitForConnection);
								break;
							case Error:
								ErrorAttribute ea = (ErrorAttribute) m.getAttribute(AttributeType.ErrorCode);
								_log.log(Level.SEVERE, "Got Error from {0}:{1}:{2}", new Object[]{m.getMessageType(), ea.getErrorCode(), ea.getErrorPhrase()});
								setState(State.init);
								break;
							case ServiceUnSubscribeResponse:
								setState(State.unSubscribed);
								break;
						}
						break;
					case unSubscribingWaitForConnection:
						switch (type) {
							case Shutdown:
								_keepRunning = false;
								break;
							case Connected:
								setState(State.unSubscribing);
								_retryCount = Client.MAX_RETRY_COUNT;
								setTOT(Client.REPLY_WAIT_TIME);
								sendUnSubscribe();
								break;
						}
						break;
				}
				if (Client.isDebug()) {
					_log.log(Level.FINEST, "Current State is {0}", _currentState);
				}
			} catch (InterruptedException ie) {
				_log.log(Level.SEVERE, "Interrupted in Event Handler", ie);
				_keepRunning = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Creates a full service with its own event queue and thread.
	 */
	public Service(Client client) {
		this(client, true);
	}

	/**
	 * Version starts at 1; publish and subscribe each raise it before queuing, so the first
	 * request sends version 2. The thread starts before the constructor returns, and run sets the
	 * state to init again.
	 */
	public Service(Client client, boolean createEventQueue) {
		_client = client;
		_currentState = State.init;
		setServiceVersion(1);
		if (createEventQueue) {
			_eventQueue = new LinkedBlockingQueue<>();
			_eventThread = new Thread(this);
			_eventThread.start();
		}
	}

	/**
	 * Register a listener for Service State Changes
	 *
	 * @param listener
	 */
	public void addServiceStateChangeListener(ServiceStateChangeListener listener) {
		_listener = listener;
	}

	/**
	 * Remove the Service State Change Listener
	 */
	public void removeServiceStateChangeListener() {
		_listener = null;
	}

	/**
	 * Register a listener for changes in the matching set
	 *
	 * @param listener
	 */
	public void addSubscriptionMatchListener(SubscriptionMatchListener listener) {
		_subListener = listener;
	}

	public void removeSubscriptionMatchListener() {
		_subListener = null;
	}

	/**
	 * Return a shallow copy of the list of Services that matched this Service
	 *
	 * @return
	 */
	public List<Service> getMatchingServices() {
		return new ArrayList<>(_matches);
	}

	/**
	 * The version is raised on the caller's thread and read later by sendPublish on the event
	 * thread: a new service at 1 sends 2, a second publish sends 3.
	 */
	public void publish() {
		incrementServiceVersion();
		SAFEvent event = new SAFEvent(SAFEvent.Event.Publish);
		handleEvent(event);
	}

	public void unPublish() {
		SAFEvent event = new SAFEvent(SAFEvent.Event.UnPublish);
		handleEvent(event);
	}

	/**
	 * Raises the same counter as publish before queuing the Subscribe event.
	 */
	public void subscribe() {
		incrementServiceVersion();
		SAFEvent event = new SAFEvent(SAFEvent.Event.Subscribe);
		handleEvent(event);
	}

	public void unSubscribe() {
		SAFEvent event = new SAFEvent(SAFEvent.Event.UnSubscribe);
		handleEvent(event);
	}

	/**
	 * Removing any entry with the same identity before adding keeps one entry per identity; an
	 * updated match moves to the end of the list. The listener is told serviceFound even when an
	 * entry was replaced.
	 */
	public void addMatch(Service s) {
		Service match = findMatch(s);
		if (match != null) {
			_matches.remove(match);
		}
		_matches.add(s);
		if (_subListener != null) {
			_subListener.serviceFound(this, s);
		}
	}

	/**
	 * Convenience method to find a matching Service in the Services Matching set
	 *
	 * @param s The service to find in the matching set
	 * @return The matching service.
	 */
	private Service findMatch(Service s) {
		// Returns the first entry with the same identity, or null when none matches or the list is
		// empty.
		Service match = null;
		for (Service tmp : _matches) {
			if (tmp.equalServiceIdentity(s)) {
				match = tmp;
				break;
			}
		}
		return match;
	}

	/**
	 * Remove a Service from the Matching Set
	 *
	 * @param s
	 */
	public void removeMatch(Service s) {
		// The listener receives the stored entry, which still has its data and address, not the
		// identity-only argument; nothing happens when no entry matches.
		Service match = findMatch(s);
		if (match != null) {
			_matches.remove(match);
			if (_subListener != null) {
				_subListener.serviceLost(this, match);
			}
		}
	}

	/**
	 * Get the raw byte array that represents this Service's Service Identity
	 *
	 * @return
	 */
	public byte[] getServiceIdentityBytes() {

		// Layout of the 20 bytes: service ID at 0 to 1, sub-service ID at 2 to 3, then the four
		// instance numbers at offsets 4, 8, 12 and 16. The service instance must be set first.
		byte[] t = new byte[20];
		System.arraycopy(Utility.integerToTwoBytes(_serviceID), 0, t, 0, 2);
		System.arraycopy(Utility.integerToTwoBytes(_subServiceID), 0, t, 2, 2);
		int offset = 4;
		for (int i = 0; i < 4; i++) {
			System.arraycopy(Utility.integerToFourBytes(_serviceInstance[i]), 0, t, offset, 4);
			offset += 4;
		}
		return t;
	}

	public void generateRandomServiceInstance() {
		int t[] = new int[4];
		for (int i = 0; i < 4; i++) {
			int j = 0;
			do {
				// Math.random() times 0xFFFF truncates to 0 through 65534; zero is drawn again, so
				// each number falls in 1 to 65534.
				j = (int) (Math.random() * ANY_SERVICE_ID);
			} while (j == 0);

			t[i] = j;
		}

		setServiceInstance(t);
	}

	/**
	 * Store the HSAF-ServerSide SubscriptionID that matched this Service
	 *
	 * @param id
	 */
	public void setSubscriptionID(int id) {
		_subscriptionID = id;
	}

	public int getSubscriptionID() {
		return _subscriptionID;
	}

	/**
	 * Compare all four SAF Service Identity numbers against this Service
	 *
	 * @param s The service to compare to
	 * @return
	 */
	public boolean equalServiceIdentity(Service s) {
		// Service ID and sub-service ID are checked first, then all four instance numbers; both
		// services need their instance set.
		if (_serviceID != s.getServiceID()
				|| _subServiceID != s.getSubServiceID()) {
			return false;
		}

		int[] t = s.getServiceInstance();
		for (int i = 0; i < 4; i++) {
			if (t[i] != _serviceInstance[i]) {
				return false;
			}
		}
		return true;
	}

	public void setTransactionID(byte[] transactionID) {
		this._transactionID = transactionID;
	}

	public boolean equalSubscriptionID(int id) {
		return _subscriptionID == id;
	}

	public boolean equalTransactionID(byte[] id) {
		// Null on either side counts as no match rather than raising an exception.
		if (id == null || _transactionID == null) {
			return false;
		}

		boolean equal = true;
		// Only the first four bytes are compared; later bytes of the transaction IDs do not affect
		// the result.
		for (int i = 0; i < 4; i++) {
			if (id[i] != _transactionID[i]) {
				equal = false;
				break;
			}
		}
		return equal;
	}

	public byte[] getTransportAddressBytes() {
		return _transportAddress.getBytes();
	}

	/**
	 * The listener runs on the thread that calls this, which is the event thread for every call
	 * inside run.
	 */
	public void setState(State s) {
		_currentState = s;
		if (_listener != null) {
			_listener.serviceStateChanged(this, _currentState);
		}
	}

	public State getState() {
		return _currentState;
	}

	public void setTransportAddress(Address addr) {
		_transportAddress = addr;
	}

	public Address getTransportAddress() {
		return _transportAddress;
	}

	public TransportProtocol getTransportProtocol() {
		return _transportProtocol;
	}

	public void setTransportProtocol(TransportProtocol transportProtocol) {
		_transportProtocol = transportProtocol;
	}

	private void setServiceVersion(int v) {
		_serviceVersion = v;
	}

	/**
	 * Private; only publish and subscribe change the version after construction.
	 */
	private void incrementServiceVersion() {
		++_serviceVersion;
	}

	private int getServiceVersion() {
		return _serviceVersion;
	}

	/**
	 * Store the Service Data
	 *
	 * @param data
	 */
	public void setServiceData(byte[] data) {
		_serviceData = data;
	}

	public byte[] getServiceData() {
		return _serviceData;
	}

	public void addServiceFlag(ServiceFlag sf) {
		_serviceFlags.add(sf);
	}

	public void setServiceFlags(List<ServiceFlag> serviceFlags) {
		// Stores a copy, so later changes to the caller's list do not alter the flags that get
		// sent.
		_serviceFlags = new ArrayList<>(serviceFlags);
	}

	public List<ServiceFlag> getServiceFlags() {
		// Returns a copy, so callers cannot add flags through it; use addServiceFlag instead.
		return new ArrayList<>(_serviceFlags);
	}

	public byte[] getServiceFlagsBytes() {
		// Four bytes per flag, index in the first two and value in the last two: with three flags
		// the result is 12 bytes and the second flag starts at offset 4.
		byte[] t = new byte[_serviceFlags.size() * 4];
		int offset = 0;
		for (ServiceFlag sf : _serviceFlags) {
			System.arraycopy(Utility.integerToTwoBytes(sf.index), 0, t, offset, 2);
			System.arraycopy(Utility.integerToTwoBytes(sf.value), 0, t, offset + 2, 2);
			offset += 4;
		}
		return t;
	}

	public void setServiceID(int serviceID) {
		this._serviceID = serviceID;
	}

	public void setSubServiceID(int subServiceID) {
		this._subServiceID = subServiceID;
	}

	public void setServiceInstance(int[] serviceInstance) {
		// Reads the first four elements, ignoring any extra; the array passed in must have at
		// least four.
		this.setServiceInstance(serviceInstance[0], serviceInstance[1], serviceInstance[2], serviceInstance[3]);
	}

	public void setServiceInstance(int e0, int e1, int e2, int e3) {
		// A fresh array is stored, so later changes to the caller's values do not reach this
		// service.
		_serviceInstance = new int[4];
		_serviceInstance[0] = e0;
		_serviceInstance[1] = e1;
		_serviceInstance[2] = e2;
		_serviceInstance[3] = e3;
	}

	public int getServiceID() {
		return _serviceID;
	}

	public int getSubServiceID() {
		return _subServiceID;
	}

	public int[] getServiceInstance() {
		// Returns a copy so callers cannot alter the stored identity.
		int[] t = new int[4];
		System.arraycopy(_serviceInstance, 0, t, 0, 4);
		return t;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();

		s.append("Service:\n");
		// The %02X format prints hex padded to at least two digits, so a service ID of 10 appears
		// as 0A.
		s.append("\tService ID: ").append(String.format("%1$02X", _serviceID)).append(".").append(String.format("%1$02X", _subServiceID));
		s.append("(").append(String.format("%1$02X", _serviceInstance[0])).append(".");
		s.append(String.format("%1$02X", _serviceInstance[1])).append(".");
		s.append(String.format("%1$02X", _serviceInstance[2])).append(".");
		s.append(String.format("%1$02X", _serviceInstance[3])).append(")\n");
		s.append("\tVersion: ").append(_serviceVersion).append("\n");
		if (_transportProtocol != null) {
			s.append("\tTransport Protocol: ").append(_transportProtocol).append("\n");
		}
		if (_transportAddress != null) {
			s.append("\tTransport Address: ").append(_transportAddress).append("\n");
		}
		for (ServiceFlag sf : _serviceFlags) {
			s.append("\tService Flag: ").append(sf.toString()).append("\n");
		}
		s.append("\tState: ").append(_currentState).append("\n");
		if (_transactionID != null) {
			s.append("\tTransactionID: ").append(String.format("%1$02X", _transactionID[0])).append(".").append(String.format("%1$02X", _transactionID[1])).append(".").append(String.format("%1$02X", _transactionID[2])).append(".").append(String.format("%1$02X", _transactionID[3])).append("\n");
		}
		// The subscription ID and matches are shown only while subscribed; each match appends its
		// own full toString.
		if (_currentState == State.subscribed) {
			s.append("\tSubscriptionID: ").append(String.format("%1$02X\n", _subscriptionID));
			if (this._matches.size() > 0) {
				s.append("\tMatching Services:\n");
				s.append("\t------------------\n");
				for (Service sx : _matches) {
					s.append(sx.toString());
				}
			}
		}
		if (_serviceData != null) {
			s.append("\tService Data Size: ").append(_serviceData.length).append("\n");
			// The service data bytes are decoded with the platform default charset for display.
			s.append("\t\t").append(new String(_serviceData)).append("\n");
		}
		return s.toString();

	}
}
