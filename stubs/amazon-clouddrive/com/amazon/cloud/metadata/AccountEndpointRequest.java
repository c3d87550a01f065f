// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// The request for an account's endpoints (it has no parameters).
package com.amazon.cloud.metadata;

public class AccountEndpointRequest {
}
