package com.cisco.saf;

/**
 * Event listener that gets fired when there is a state change in the service.
 */
public interface ServiceStateChangeListener {

    /**
     * Call back when the service's state changes.
     * 
     * @param service
     *            the instance for which the state was changed
     * @param state
     *            new service state
     */
    public void serviceStateChanged(Service service, Service.State state);
}
