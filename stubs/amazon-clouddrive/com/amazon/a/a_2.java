// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// a.a_2 = AmazonCloudDriveClient: the node listings the app uses. The account's metadata endpoint
// is looked up at the master endpoint and cached.
package com.amazon.a;

import com.amazon.cloud.config.ConfigProvider;
import com.amazon.cloud.config.EndpointsCache;
import com.amazon.cloud.exception.CloudDriveException;
import com.amazon.cloud.metadata.k;
import com.amazon.cloud.metadata.l;
import com.amazon.cloud.metadata.m;
import com.amazon.cloud.request.OperationFactory;

public class a_2 {

    private final OperationFactory operations;

    public a_2(com.amazon.a.b.a_2 account, com.amazon.a.b.b_2 config) {
        final EndpointsCache cache = new EndpointsCache();
        operations = new OperationFactory(config, new ConfigProvider() {
            @Override
            public EndpointsCache getEndpointsCache() {
                return cache;
            }
        }, account.getAuthenticationProvider());
    }

    public l listNodes(m request) throws CloudDriveException, InterruptedException {
        return operations.newListNodesOperation(request).call();
    }

    public l listChildren(k request) throws CloudDriveException, InterruptedException {
        return operations.newListChildrenOperation(request).call();
    }
}
