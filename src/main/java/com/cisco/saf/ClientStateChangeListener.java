package com.cisco.saf;

/**
 * Event listener that gets fired when there is a state change in the client.
 */
public interface ClientStateChangeListener {

    /**
     * Call back when the client's state changes.
     * 
     * @param client
     *            the instance for which the state was changed
     * @param state
     *            new client state
     */
    public void clientStateChanged(Client client, Client.State state);
}
