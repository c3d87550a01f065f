// Stand-in for Login with Amazon (not served by any registry).
// authorization.a.c_2 = AuthzConstants: the keys of the result bundles.
package com.amazon.identity.auth.device.authorization.a;

public final class c_2 {

    private c_2() {
    }

    /** Keys of a result bundle; B is the key. */
    public enum a_2 {
        TOKEN("com.amazon.identity.auth.device.authorization.token"),
        PROFILE("com.amazon.identity.auth.device.authorization.profile");

        public final String B;

        a_2(String key) {
            B = key;
        }
    }

    /** Keys of the profile bundle; e is the key. */
    public enum c_3 {
        NAME("name"),
        EMAIL("email"),
        USER_ID("user_id");

        public final String e;

        c_3(String key) {
            e = key;
        }
    }
}
