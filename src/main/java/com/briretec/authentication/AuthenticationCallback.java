/*
 * Defines the Binder callback that the authentication service reports back to. The nested stub
 * receives each incoming transaction, checks its interface token and reads the arguments in the
 * order the sender wrote them. It then calls the matching method, which a subclass implements, and
 * writes the exception header and any result into the reply parcel.
 */
package com.briretec.authentication;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback the cloud app's authentication service reports to (an AIDL interface): tokens on
 * success, account status changes, and messages the client may handle.
 */
public interface AuthenticationCallback extends IInterface {

    void onAuthenticated(String accessToken, String refreshToken) throws RemoteException;

    void onStatusChanged(boolean validAccount) throws RemoteException;

    boolean canHandle(String message) throws RemoteException;

    /** The local side of the callback, as a Binder the service calls into. */
    abstract class AuthenticationCallbackStub extends Binder implements AuthenticationCallback {
        /**
         * The interface token; every incoming call's parcel must start with this exact string or
         * enforceInterface rejects it.
         */
        static final String DESCRIPTOR = "com.briretec.authentication.AuthenticationCallback";
        /**
         * The codes are FIRST_CALL_TRANSACTION plus 0, 1 and 2; the service must number the
         * methods the same way or calls arrive at the wrong method.
         */
        static final int TRANSACTION_onAuthenticated = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_canHandle = IBinder.FIRST_CALL_TRANSACTION + 2;

        public AuthenticationCallbackStub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the platform's descriptor query without running any callback method.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onAuthenticated:
                    data.enforceInterface(DESCRIPTOR);
                    onAuthenticated(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onStatusChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // The flag travels as an int; any nonzero value counts as true.
                    onStatusChanged(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_canHandle:
                    data.enforceInterface(DESCRIPTOR);
                    boolean handled = canHandle(data.readString());
                    // The exception header must come before the result, because the caller reads
                    // the header first and then the int, 1 for true and 0 for false.
                    reply.writeNoException();
                    reply.writeInt(handled ? 1 : 0);
                    return true;
                default:
                    // Unknown codes are left to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
