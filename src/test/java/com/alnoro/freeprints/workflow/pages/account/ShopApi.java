/*
 * Static helpers that drive the shop server's HTTP API directly, as another client of the shop
 * would, to set up accounts, addresses and paid orders before a test opens the app's screens. They
 * also read back the state file the shop saves. post sends URL-encoded forms and multipart sends
 * fields plus one file. Both go through open, which posts to /api/?_method=<method> on the shop's
 * base host, and read, which parses the whole reply as one JSON object. placeOrder chains an
 * upload and a gzipped cart checkout, with card charges switched on for that checkout only. Setup
 * helpers assert a true result, so a failed setup stops the test with the shop's full answer.
 */
package com.alnoro.freeprints.workflow.pages.account;

import com.alnoro.freeprints.TestPurpleRainApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import shopserver.ShopServer;

import static org.junit.Assert.assertTrue;

/**
 * Test setup through the shop stand-in's own API (what another device or the web shop would do):
 * accounts and orders that the account part's screens then show.
 */
public final class ShopApi {
    /**
     * No instances: every helper is static.
     */
    private ShopApi() {
    }

    /** A customer created on the shop; returns the session key. */
    public static String createAccount(String email, String password, String first, String last) throws Exception {
        JSONObject r = post("account.create", "email", email, "password", password, "first_name", first, "last_name", last);
        // The failure message carries the shop's whole reply.
        assertTrue("account.create: " + r, r.optBoolean("result"));
        return r.getString("sessionKey");
    }

    /** An address in the customer's book, sent as the app's address form sends it (how they heard of us: 2). */
    public static JSONObject addAddress(String session, String first, String last, String addr1, String city, String zip) throws Exception {
        JSONObject r = post("customer.update_address", "_sessionKey", session, "first_name", first, "last_name", last,
                "addr1", addr1, "addr2", "", "city", city, "zip", zip, "county", "Madrid", "phone", "600111222",
                "referredFromId", "2", "country", "es");
        assertTrue("customer.update_address: " + r, r.optBoolean("result"));
        return r;
    }

    /**
     * An order of {@code prints} 4x6 prints of one uploaded photo, paid by card (the billing stand-in is switched
     * on for this call only). Returns the order id ("FP..").
     */
    public static String placeOrder(String session, String itemId, int prints, JSONObject shipTo) throws Exception {
        // The cart id is derived from the item id so the upload and the checkout refer to the same
        // cart.
        String cartId = "CART-" + itemId;
        byte[] jpeg = TestPhotos.jpeg(itemId);
        // fileSize is the exact length of the bytes sent in the file part.
        JSONObject up = multipart("prints.upload.local", new String[]{"_sessionKey", session, "fileName", itemId + ".jpg",
                "CartID", cartId, "fileSize", String.valueOf(jpeg.length), "photoCreateTime", "2024-05-01 10:00:00+0000"}, jpeg, "image/jpeg");
        assertTrue("upload: " + up, up.optBoolean("result"));
        JSONObject size = new JSONObject().put("count", prints).put("finish", "GLOSSY");
        // itemUploadTime copies the upload's "datetime" answer, tying the cart item to the
        // uploaded file; optString gives an empty string if the answer lacks it.
        JSONObject item = new JSONObject().put("itemID", itemId).put("itemUploadTime", up.optString("datetime"))
                .put("itemSource", "Local").put("sizes", new JSONObject().put("4x6", size));
        JSONObject cart = new JSONObject().put("cartID", cartId).put("cartVersion", "1.3").put("locale", "es_ES")
                .put("shippingMethod", "stdship").put("items", new JSONArray().put(item)).put("ShippingAddress", shipTo);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream z = new GZIPOutputStream(gz);
        z.write(cart.toString().getBytes(StandardCharsets.UTF_8));
        // Closing the gzip stream writes its trailer; reading the buffer before that would yield
        // an incomplete gzip body.
        z.close();
        // Card charges succeed only for this checkout; the finally block turns them off again even
        // when the checkout assertion fails.
        ShopServer.setCardChargeSucceeds(true);
        try {
            JSONObject r = multipart("prints.checkout", new String[]{"_sessionKey", session, "cartID", cartId,
                    "rdoPaymentOption", "cc", "cc_num", "4111111111111111", "cc_exp", "12/39", "cc_cvv2", "123",
                    "fileName", cartId + ".json"}, gz.toByteArray(), "application/octet-stream");
            assertTrue("checkout: " + r, r.optBoolean("result"));
            // The new order's id is read from orderInfo.orderID in the checkout answer.
            return r.getJSONObject("orderInfo").getString("orderID");
        } finally {
            ShopServer.setCardChargeSucceeds(false);
        }
    }

    public static JSONObject shipTo(String first, String last, String address1, String city, String zip) throws Exception {
        return new JSONObject().put("firstName", first).put("lastName", last).put("address1", address1).put("address2", "")
                .put("city", city).put("state", "Madrid").put("zipCode", zip).put("phone", "600111222");
    }

    /** The shop's stored state (orders, accounts, payments), as it keeps it on disk. */
    public static JSONObject shopState() throws Exception {
        // The file is read fresh on every call, so each check sees what the shop last wrote.
        java.io.File f = new java.io.File(TestPurpleRainApp.shop.dataDir(), "state.json");
        return new JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /** An order as the shop keeps it (its saved state), e.g. cancelled, cancelReason, addressId, reprints. */
    public static JSONObject savedOrder(String orderId) throws Exception {
        // getJSONObject throws if the shop has no order under that id.
        return shopState().getJSONObject("orders").getJSONObject(orderId);
    }

    public static JSONObject post(String method, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        // kv alternates name and value: ("email", "a@b", "password", "x") gives
        // email=a%40b&password=x; an odd count fails at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = open(method);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    private static JSONObject multipart(String method, String[] kv, byte[] file, String type) throws Exception {
        String b = "testboundary7f3a";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < kv.length; i += 2) {
            // Each name and value becomes its own form-data part, with CRLF line ends as multipart
            // requires.
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The file always goes last, under the part name Filedata, with the given content type.
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"f\"\r\nContent-Type: "
                + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The file bytes go in raw; only the headers and boundaries are text.
        body.write(file);
        // The closing boundary ends in "--", marking the end of the body.
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = open(method);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        return read(c);
    }

    private static HttpURLConnection open(String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + TestPurpleRainApp.shop.baseHost()
                + "/api/?_method=" + method).openConnection();
        c.setRequestMethod("POST");
        // setDoOutput lets the caller write a request body through getOutputStream.
        c.setDoOutput(true);
        return c;
    }

    private static JSONObject read(HttpURLConnection c) throws Exception {
        // getInputStream throws for an HTTP error status, so an error reply fails the test here
        // rather than being parsed.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which stops the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

}
