// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// The client settings the requests read.
package com.amazon.cloud.config;

public interface ClientConfig {

    /** The endpoint of the account calls; metadata and content endpoints are looked up there. */
    String getMasterEndpoint();

    String getUserAgent();

    int getMaxErrorRetry();

    int getReadTimeOutMillis();
}
