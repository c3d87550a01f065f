// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
package com.amazon.cloud.config;

public interface ConfigProvider {

    EndpointsCache getEndpointsCache();
}
