package com.alnoro.freeprints;

import com.alnoro.freeprints.tools.AppPreferences;

import java.io.File;
import java.nio.file.Files;

import shopserver.ShopServer;

/**
 * The app as the tests start it (robolectric.properties): the shop stand-in runs on loopback, and before the
 * app's own start-up the stored server setting ("dev_server", as the dev screen writes it) points at it.
 */
public class TestPurpleRainApp extends PurpleRainApp {
    public static ShopServer shop;

    @Override
    public void onCreate() {
        try {
            if (shop == null) {
                File data = Files.createTempDirectory("shop").toFile();
                shop = ShopServer.start(data);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Robolectric lets every bindService succeed without ever connecting; the Facebook SDK then waits forever
        // for the ad-id service and holds two AsyncTask threads per start. As on a phone without it: unbindable.
        org.robolectric.Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        AppPreferences.instance().putString("dev_server",
                "{\"SERVER_KIND\":\"STAGE\",\"SERVER_HOST\":\"" + shop.baseHost() + "\"}");
        super.onCreate();
    }
}
