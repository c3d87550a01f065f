// Stand-in for Login with Amazon (not served by any registry).
// authorization.a.a_2 = AmazonAuthorizationManager. Sign-in is not rebuilt: authorize() grants the
// asked scopes at once to a local account and issues a token; getToken() returns it while it is
// granted, clearAuthorizationState() forgets it. Results arrive on a worker thread, as they do
// from the real service.
package com.amazon.identity.auth.device.authorization.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

import java.util.UUID;

public class a_2 {

    private static final String PREFS = "amazon_authorization";
    private static final String KEY_TOKEN = "token";

    /** The account the stand-in signs in. */
    public static String PROFILE_NAME = "Test User";
    public static String PROFILE_EMAIL = "user@example.com";
    public static String PROFILE_USER_ID = "amzn-user-1";

    private final Context context;

    public a_2(Context context, Bundle options) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void post(Runnable task) {
        new Thread(task, "amazon-authorization").start();
    }

    /**
     * This method never calls onError or onCancel, since no sign-in page is shown. In Login with
     * Amazon, a user who backs out of sign-in reaches onCancel. Scopes and options are ignored,
     * and each call replaces the stored token with a new one.
     */
    public void authorize(final String[] scopes, Bundle options, final b_2 listener) {
        post(new Runnable() {
            @Override
            public void run() {
                String token = "Atza|" + UUID.randomUUID().toString();
                prefs().edit().putString(KEY_TOKEN, token).commit();
                Bundle result = new Bundle();
                result.putString(c_2.a_2.TOKEN.B, token);
                listener.onSuccess(result);
            }
        });
    }

    public void getToken(String[] scopes, final com.amazon.identity.auth.device.e.a_2 listener) {
        post(new Runnable() {
            @Override
            public void run() {
                Bundle result = new Bundle();
                result.putString(c_2.a_2.TOKEN.B, prefs().getString(KEY_TOKEN, null));
                listener.onSuccess(result);
            }
        });
    }

    public void getProfile(final com.amazon.identity.auth.device.e.a_2 listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (prefs().getString(KEY_TOKEN, null) == null) {
                    listener.onError(new AuthError("Not authorized"));
                    return;
                }
                Bundle profile = new Bundle();
                profile.putString(c_2.c_3.NAME.e, PROFILE_NAME);
                profile.putString(c_2.c_3.EMAIL.e, PROFILE_EMAIL);
                profile.putString(c_2.c_3.USER_ID.e, PROFILE_USER_ID);
                Bundle result = new Bundle();
                result.putBundle(c_2.a_2.PROFILE.B, profile);
                listener.onSuccess(result);
            }
        });
    }

    public void clearAuthorizationState(final com.amazon.identity.auth.device.e.a_2 listener) {
        post(new Runnable() {
            @Override
            public void run() {
                prefs().edit().remove(KEY_TOKEN).commit();
                listener.onSuccess(new Bundle());
            }
        });
    }
}
