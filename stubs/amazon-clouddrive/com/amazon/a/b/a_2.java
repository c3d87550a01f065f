// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// a.b.a_2 = AccountConfiguration: how the client authenticates the account.
package com.amazon.a.b;

import com.amazon.cloud.request.OperationFactory;

public class a_2 {

    private final OperationFactory.TokenProvider authenticationProvider;

    public a_2(OperationFactory.TokenProvider authenticationProvider) {
        this.authenticationProvider = authenticationProvider;
    }

    public OperationFactory.TokenProvider getAuthenticationProvider() {
        return authenticationProvider;
    }
}
