package com.cisco.saf;

import com.cisco.saf.Message.Message;

/**
 * Each SAFEvent is assigned a certain type defined in the {@link Event}
 * enumeration.
 * Every message/reply received is posted to the library event handler as an
 * event by the receiver thread of the client instance.
 */
public class SAFEvent {

    /**
     * Kind of event, driving the switch in Client.run.
     */
    private Event _type;
    /**
     * Null for internal events such as TOT, Shutdown and Connected; set for events that carry a
     * message received from the forwarder.
     */
    private Message _message;

    public static enum Event {

        Unknown,
        TOT,
        Request,
        Error,
        Shutdown,
        ClientRegisterResponse,
        ServicePublishResponse,
        ServiceUnPublishResponse,
        ServiceSubscribeResponse,
        ServiceUnSubscribeResponse,
        ServiceNotify,
        ServicePublishRevoke,
        ClientRegisterRevoke,
        ServiceWithdraw,
        UpdateServices,
        ConnectionLost,
        Connected,
        Publish,
        Subscribe,
        UnPublish,
        UnSubscribe
    }

    @Override
    public String toString() {
        if (_message != null) {
            // Only the message type is printed, so the message contents are not logged.
            return "Event: " + _type + " Message: " + _message.getMessageType();
        }
        return "Event: " + _type;
    }

    public SAFEvent() {
        _type = Event.Unknown;
    }

    public SAFEvent(Event type) {
        _type = type;
    }

    public SAFEvent(Event type, Message message) {
        _type = type;
        _message = message;
    }

    public Event getType() {
        return _type;
    }

    public Message getMessage() {
        return _message;
    }
}
