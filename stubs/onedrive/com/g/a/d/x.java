// Stand-in for the OneDrive SDK for Android (obfuscated as com.g.a.*; not served by any registry).
// d.x = OneDriveClient, d.x.a_2 = its Builder. loginAndBuildClient signs in through the stand-in
// authenticator and gives a client whose drive is the local folder of LocalDrive.
package com.g.a.d;

import android.app.Activity;

import com.g.a.a.f;
import com.g.a.b.c_2;
import com.g.a.c.b_2;
import com.g.a.c.e;

public class x implements k {
    private final e mConfig;
    private final LocalDrive mDrive;

    x(e config, LocalDrive drive) {
        mConfig = config;
        mDrive = drive;
    }

    @Override
    public f getAuthenticator() {
        return mConfig.getAuthenticator();
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(mDrive, mConfig.getExecutors());
    }

    public static class a_2 {
        private e mConfig;

        public a_2 fromConfig(e config) {
            mConfig = config;
            return this;
        }

        public void loginAndBuildClient(final Activity activity, final c_2<k> callback) {
            final e config = mConfig;
            final f authenticator = config.getAuthenticator();
            authenticator.init(config.getExecutors(), config.getHttpProvider(), activity, config.getLogger());
            final LocalDrive drive = new LocalDrive(LocalDrive.rootFolder(activity));
            authenticator.login(activity, new c_2<com.g.a.a.c_2>() {
                @Override
                public void success(com.g.a.a.c_2 result) {
                    callback.success(new x(config, drive));
                }

                @Override
                public void failure(b_2 ex) {
                    callback.failure(ex);
                }
            });
        }
    }
}
