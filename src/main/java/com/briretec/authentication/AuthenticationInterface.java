/*
 * Defines the client side of the authentication service's Binder interface. asInterface turns the
 * service's IBinder into an AuthenticationInterface. It returns the same-process object when one
 * is registered under the descriptor, and otherwise wraps the binder in a Proxy. Every proxy
 * method goes through one helper. The helper writes the interface token, the optional callback
 * binder and the string arguments, sends the transaction, and rethrows any exception the service
 * reported.
 */
package com.briretec.authentication;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The authentication service of the installed cloud app (an AIDL interface): the client registers
 * its callback, then asks for a login, a logout or a session refresh.
 */
public interface AuthenticationInterface extends IInterface {

    void registerCallback(AuthenticationCallback callback) throws RemoteException;

    void login(String clientId, String clientSecret, String callbackUrl) throws RemoteException;

    void logout(String clientId, String clientSecret, String refreshToken) throws RemoteException;

    void refreshSession(String clientId, String clientSecret, String accessToken) throws RemoteException;

    /** The client side: asInterface wraps the cloud app's service. */
    abstract class AuthenticationInterfaceStub extends Binder implements AuthenticationInterface {
        static final String DESCRIPTOR = "com.briretec.authentication.AuthenticationInterface";
        /**
         * The codes follow method order from FIRST_CALL_TRANSACTION; they must match the service's
         * numbering or a call reaches the wrong method.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_logout = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_refreshSession = IBinder.FIRST_CALL_TRANSACTION + 3;

        public static AuthenticationInterface asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy.
            if (obj == null) {
                return null;
            }
            // In the same process the registered object is returned and called directly, with no
            // parcel in between.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AuthenticationInterface) {
                return (AuthenticationInterface) local;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements AuthenticationInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Packs one call: the interface token first, then the callback binder for
             * registerCallback only, then the strings in argument order, which must match the
             * order the service reads them. Flags 0 make transact wait for the reply, and
             * readException rethrows an exception the service wrote into it. Both parcels come
             * from a pool and go back in the finally block, even when transact or readException
             * throws.
             */
            private void call(int code, IBinder binder, String... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // For the other calls the binder argument is ignored, so they pass null.
                    if (code == TRANSACTION_registerCallback) {
                        data.writeStrongBinder(binder);
                    }
                    for (String arg : args) {
                        data.writeString(arg);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(AuthenticationCallback callback) throws RemoteException {
                // A null callback is sent as a null binder instead of failing here.
                call(TRANSACTION_registerCallback, callback == null ? null : callback.asBinder());
            }

            @Override
            public void login(String clientId, String clientSecret, String callbackUrl) throws RemoteException {
                call(TRANSACTION_login, null, clientId, clientSecret, callbackUrl);
            }

            @Override
            public void logout(String clientId, String clientSecret, String refreshToken) throws RemoteException {
                call(TRANSACTION_logout, null, clientId, clientSecret, refreshToken);
            }

            @Override
            public void refreshSession(String clientId, String clientSecret, String accessToken) throws RemoteException {
                call(TRANSACTION_refreshSession, null, clientId, clientSecret, accessToken);
            }
        }
    }
}
