/*
 * Builds the results the Facebook and Google sign-in screens would return, and answers Graph "me"
 * requests from a test-set profile. The two static factories build intents in the shapes the SDKs
 * read back. ShadowGraphRequest replaces GraphRequest.executeAsync under Robolectric: a test sets
 * the static `me` field, and any later "me" request with a callback gets that profile on the main
 * looper. The posted callback runs only when the test lets the main looper run, for example
 * through Steps.waitFor.
 */
package com.alnoro.freeprints.workflow.pages.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * Plain stand-ins for the two identity providers, whose served SDKs (facebook-login 4.42, play-services-auth 16)
 * run unchanged: what the provider's own screen would hand back is delivered through the SDK's own result path,
 * and the provider's profile service ("me" of the Graph API) answers from here instead of the network.
 */
final class SocialSignInStandIns {
    private SocialSignInStandIns() {
    }

    /**
     * The result the SDK's login screen (FacebookActivity, started by LoginManager for request 64206) returns on
     * success: its own LoginClient.Result for the request it was started with, holding the granted token.
     */
    static Intent facebookLoginResult(Intent started, String userId) throws Exception {
        // The result is built from the request parcel the login screen was started with, so
        // `started` must be the intent LoginManager actually launched; an intent without this
        // bundle throws a NullPointerException here.
        Bundle req = started.getBundleExtra("com.facebook.LoginFragment:Request");
        Parcelable request = req.getParcelable("request");
        // The granted token expires an hour from now (3600_000 ms), was refreshed now, holds the
        // permissions email and user_photos, and declines none. Its string is derived from the
        // user id, e.g. "42" gives "fb-token-42", and the application id is read from FacebookSdk
        // so it matches the app's own setup.
        AccessToken token = new AccessToken("fb-token-" + userId, com.facebook.FacebookSdk.getApplicationId(), userId,
                Arrays.asList("email", "user_photos"), Collections.<String>emptyList(), AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3600_000L), new Date(), null);
        // LoginClient.Result and its factory are not public, so they are reached by reflection.
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        // getDeclaredMethod matches parameter types exactly, so this finds the factory only if the
        // request's runtime class is the declared parameter class.
        Method create = result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        Intent data = new Intent();
        // The factory is static, hence the null receiver; the result goes under the extra key the
        // SDK's login fragment reads.
        data.putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
        return data;
    }

    /** The result the sign-in screen of play-services-auth (request 291) returns: the signed-in account. */
    static Intent googleSignInResult(String email, String given, String family, String idToken) throws Exception {
        // The JSON mirrors the stored-account form restored below. The id is derived from the
        // email's hashCode (e.g. "g-" followed by that int, possibly negative), so the same email
        // always gives the same id.
        JSONObject a = new JSONObject();
        a.put("id", "g-" + email.hashCode());
        a.put("tokenId", idToken);
        a.put("email", email);
        a.put("displayName", given + " " + family);
        a.put("givenName", given);
        a.put("familyName", family);
        // expirationTime is in seconds, not milliseconds, and is stored as a string: now / 1000 +
        // 3600 is one hour ahead.
        a.put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        a.put("obfuscatedIdentifier", "g-" + email.hashCode());
        a.put("grantedScopes", new org.json.JSONArray(Arrays.asList("email", "profile", "openid")));
        Intent data = new Intent();
        // The SDK's own restore of a stored account (GoogleSignInAccount's JSON form).
        data.putExtra("googleSignInAccount", GoogleSignInAccount.zaa(a.toString()));
        // The success status sits next to the account so the caller reads the sign-in as
        // successful.
        data.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        return data;
    }

    /** Stand-in for the provider's profile service: the Graph "me" request answers with {@link #me}. */
    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        /**
         * Volatile so a value set by the test thread is seen by the SDK's calling thread; null
         * means "me" requests are never answered and their callbacks never run.
         */
        static volatile JSONObject me;

        /**
         * Robolectric injects the GraphRequest this shadow stands behind.
         */
        @RealObject
        private GraphRequest real;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            final GraphRequest request = real;
            // The profile is read once here, so changing `me` afterwards does not alter a reply
            // already queued.
            final JSONObject profile = me;
            // Only a "me" request with a callback gets an answer; every other request is dropped,
            // and all callers get null instead of a task.
            if (profile != null && "me".equals(request.getGraphPath()) && request.getCallback() != null) {
                // Posting to the main looper keeps the callback asynchronous, arriving after
                // executeAsync has returned, on the thread the UI code expects.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        request.getCallback().onCompleted(response(request, profile));
                    }
                });
            }
            return null;
        }

        private static GraphResponse response(GraphRequest request, JSONObject body) {
            try {
                // The GraphResponse constructor is not public; the response is built with no
                // connection, the raw body text and the parsed JSON.
                Constructor<GraphResponse> c = GraphResponse.class.getDeclaredConstructor(GraphRequest.class,
                        java.net.HttpURLConnection.class, String.class, JSONObject.class);
                c.setAccessible(true);
                return c.newInstance(request, null, body.toString(), body);
            } catch (Exception e) {
                // Any reflection failure becomes an AssertionError, so the test fails rather than
                // the callback silently not running.
                throw new AssertionError(e);
            }
        }
    }

}
