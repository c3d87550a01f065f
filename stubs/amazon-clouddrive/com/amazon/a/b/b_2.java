// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// a.b.b_2 = ClientConfiguration: user agent, retries and timeout of the client's calls, and the
// master endpoint (MASTER_ENDPOINT, the SDK's host setting).
package com.amazon.a.b;

import com.amazon.cloud.config.ClientConfig;

public class b_2 implements ClientConfig {

    public static String MASTER_ENDPOINT = "https://drive.amazonaws.com/drive/v1/";

    private final String userAgent;
    private int maxErrorRetry = 0;
    private int readTimeOutMillis = 30000;

    public b_2(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    public void setReadTimeOutMillis(int readTimeOutMillis) {
        this.readTimeOutMillis = readTimeOutMillis;
    }

    @Override
    public String getMasterEndpoint() {
        return MASTER_ENDPOINT;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public int getMaxErrorRetry() {
        return maxErrorRetry;
    }

    @Override
    public int getReadTimeOutMillis() {
        return readTimeOutMillis;
    }
}
