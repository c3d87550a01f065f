// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// Keeps an account's endpoints for a while (the service asks clients to look them up again after
// a few days).
package com.amazon.cloud.config;

public class EndpointsCache {

    private static final long MAX_AGE_MILLIS = 3L * 24 * 60 * 60 * 1000;

    private Endpoints endpoints;
    private long storedAt;

    public synchronized Endpoints getEndpoints() {
        return endpoints;
    }

    public synchronized void setEndpoints(Endpoints endpoints) {
        this.endpoints = endpoints;
        this.storedAt = System.currentTimeMillis();
    }

    public synchronized boolean cacheHasExpired() {
        return System.currentTimeMillis() - storedAt > MAX_AGE_MILLIS;
    }
}
