package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import cloudphotos.CloudPhotosServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's photos in the cloud: one local folder (albums "Trips" and "Family"), served by the cloud stand-in
 * (stubs/cloud-photos) in each service's dialect.
 */
final class CloudLibrary {
    final File folder;
    final CloudPhotosServer http;

    private CloudLibrary(File folder, CloudPhotosServer http) {
        this.folder = folder;
        this.http = http;
    }

    static CloudLibrary start() throws IOException {
        File folder = Files.createTempDirectory("cloud-photos").toFile();
        photo(new File(folder, "Trips/beach.jpg"), 1200, 800);
        photo(new File(folder, "Trips/harbour.jpg"), 1200, 900);
        photo(new File(folder, "Family/cake.jpg"), 1000, 750);
        return new CloudLibrary(folder, CloudPhotosServer.start(folder, false));
    }

    static void photo(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(file.getName().hashCode() & 0xffffff));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "jpg", file);
    }

    void stop() {
        http.stop();
    }

    /**
     * The sign-in page in the tab's web view, as the browser runs it: the page the tab loaded is fetched from
     * the stand-in (which signs the user in at once) and its redirect is handed to the web view's client.
     */
    static void signInOnWebPage(WebView web) throws IOException {
        String url = shadowOf(web).getLastLoadedUrl();
        assertNotNull("the tab opened no sign-in page", url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        String next = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : url;
        c.disconnect();
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (!client.shouldOverrideUrlLoading(web, next)) {
            client.onPageFinished(web, next);
        }
    }
}
