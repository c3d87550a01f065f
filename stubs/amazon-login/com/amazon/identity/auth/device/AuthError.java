// Stand-in for Login with Amazon (not served by any registry): the error of a failed sign-in call.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {

    public AuthError(String message) {
        super(message);
    }
}
