package com.cisco.saf;

/**
 * Callback for subscriptions; the Shell registers it for each subscribed service and prints each
 * match.
 */
public interface SubscriptionMatchListener
{
    /**
     * The callback method for when service matching the subscription filter is found
     * @param subscription - service that is being used to subscribe
     * @param match - service matching the subscription criteria
     */
    void serviceFound(Service subscription, Service match);

    /**
     * The callback method for when we lose a service matching the subscription filter
     * @param subscription - service that is being used to subscribe
     * @param match - service that matched the subscription criteria
     */
    void serviceLost(Service subscription, Service match);
}
