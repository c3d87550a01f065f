/*
 * Builds request URLs against one of three base endpoints. The master endpoint comes straight from
 * ClientConfig. The metadata and content endpoints come from a shared EndpointsCache, which is
 * refilled by running the get-account-endpoint operation whenever it is empty or expired.
 * EndpointRequest objects, created through masterRequest or metadataRequest, collect query
 * parameters and resolve their base only when buildUrl is called.
 */
package com.amazon.cloud.request;

import com.amazon.cloud.config.ClientConfig;
import com.amazon.cloud.config.ConfigProvider;
import com.amazon.cloud.config.Endpoints;
import com.amazon.cloud.config.EndpointsCache;
import com.amazon.cloud.exception.CloudDriveException;
import com.amazon.cloud.metadata.AccountEndpointRequest;
import com.amazon.cloud.metadata.AccountEndpointResult;
import com.amazon.cloud.metadata.ListRequest;

class EndpointResolver {

    private final ClientConfig config;
    private final EndpointsCache endpointsCache;
    private final OperationFactory operations;

    EndpointResolver(ClientConfig config,
                     ConfigProvider configProvider,
                     OperationFactory operations) {
        this.config = config;
        this.endpointsCache = configProvider.getEndpointsCache();
        this.operations = operations;
    }

    EndpointRequest masterRequest(String path) {
        // Type 1 selects the master endpoint in buildUrl.
        return new EndpointRequest(1, path);
    }

    EndpointRequest metadataRequest(String path) {
        // Type 2 falls to the default branch, the metadata endpoint.
        return new EndpointRequest(2, path);
    }

    /**
     * Synchronized on this resolver, so callers that find the cache empty or expired run the
     * endpoint lookup one at a time. If the lookup throws, nothing is stored and the exception
     * propagates out of buildUrl.
     */
    private synchronized Endpoints resolveEndpoints() throws CloudDriveException, InterruptedException {
        Endpoints endpoints = endpointsCache.getEndpoints();
        if (endpoints == null || endpointsCache.cacheHasExpired()) {
            AccountEndpointResult result = (AccountEndpointResult)
                    operations.newGetAccountEndpointOperation(new AccountEndpointRequest()).call();
            endpoints = new Endpoints(result.getMetadataUrl(),
                    result.getContentUrl());
            endpointsCache.setEndpoints(endpoints);
        }
        return endpoints;
    }

    class EndpointRequest {

        // 1 = master endpoint, 3 = content endpoint, any other value = metadata endpoint
        private final int endpointType;
        private final String path;
        private final QueryBuilder query;

        private EndpointRequest(int endpointType, String path) {
            this.endpointType = endpointType;
            this.path = path;
            this.query = new QueryBuilder();
        }

        /**
         * The base is looked up on every call, so any call may trigger a remote lookup once the
         * cache expires. The result is endpoint + path + query: path "nodes" with a filters
         * parameter gives endpoint + "nodes?filters=...".
         */
        String buildUrl() throws CloudDriveException, InterruptedException {
            String endpoint;
            switch (endpointType) {
                case 1:
                    endpoint = config.getMasterEndpoint();
                    break;
                case 3:
                    endpoint = resolveEndpoints().getContentEndpoint();
                    break;
                default:
                    endpoint = resolveEndpoints().getMetaDataEndpoint();
            }
            return query.appendTo(endpoint + path);
        }

        void addListOptions(ListRequest listRequest) {
            query.addListOptions(listRequest);
        }

        void addParam(String param, Boolean value) {
            query.addParam(param, value);
        }

        void addParam(String param, String value) {
            query.addParam(param, value);
        }
    }
}
