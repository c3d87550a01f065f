// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// The metadata and content endpoints of an account.
package com.amazon.cloud.config;

public class Endpoints {

    private final String metaDataEndpoint;
    private final String contentEndpoint;

    public Endpoints(String metaDataEndpoint, String contentEndpoint) {
        this.metaDataEndpoint = metaDataEndpoint;
        this.contentEndpoint = contentEndpoint;
    }

    public String getMetaDataEndpoint() {
        return metaDataEndpoint;
    }

    public String getContentEndpoint() {
        return contentEndpoint;
    }
}
