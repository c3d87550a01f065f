// Stand-in for play-services-wallet (com.google.android.gms.wallet; no version served by any registry).
// A payment service: the stand-in has no wallet. A GoogleApiClient built with Wallet.API fails to
// connect with ConnectionResult.API_UNAVAILABLE, and loadFullWallet never delivers a full wallet
// (nothing is paid).
package com.google.android.gms.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Wallet {
    private static final Api.ClientKey<NoWalletClient> CLIENT_KEY = new Api.ClientKey<NoWalletClient>();

    private static final Api.AbstractClientBuilder<NoWalletClient, WalletOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<NoWalletClient, WalletOptions>() {
                @Override
                public NoWalletClient buildClient(Context context, Looper looper, ClientSettings settings, WalletOptions options,
                                                  GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                                  GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
                    // Every client is a NoWalletClient, whatever the options and callbacks,
                    // whereas play-services-wallet builds one that binds to the Google Play
                    // services wallet service.
                    return new NoWalletClient();
                }
            };

    public static final Api<WalletOptions> API = new Api<WalletOptions>("Wallet.API", CLIENT_BUILDER, CLIENT_KEY);

    private Wallet() {
    }

    public static final class Payments {
        private Payments() {
        }

        /** With no wallet there is no full wallet to load: no result comes back. */
        public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
        }
    }

    public static final class WalletOptions implements Api.ApiOptions.HasOptions {
        private final int mEnvironment;
        private final int mTheme;

        private WalletOptions(Builder builder) {
            mEnvironment = builder.mEnvironment;
            mTheme = builder.mTheme;
        }

        public static final class Builder {
            private int mEnvironment;
            private int mTheme;

            /**
             * Any value is kept here, while play-services-wallet throws IllegalArgumentException
             * for an environment or theme it does not define.
             */
            public Builder setEnvironment(int environment) {
                mEnvironment = environment;
                return this;
            }

            public Builder setTheme(int theme) {
                mTheme = theme;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(this);
            }
        }
    }

    /** The API client of a device with no wallet: every connection attempt fails. */
    static final class NoWalletClient implements Api.Client {
        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            // Reported later on the main thread, as a real client reports a failed binding.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
                }
            });
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            // False here, while a BaseGmsClient returns true.
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "";
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
