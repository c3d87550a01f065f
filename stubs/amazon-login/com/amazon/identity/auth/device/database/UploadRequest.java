// Stand-in for Login with Amazon (not served by any registry).
// database.UploadRequest = the SDK's database utilities: the format of stored dates.
package com.amazon.identity.auth.device.database;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class UploadRequest {

    private UploadRequest() {
    }

    public static DateFormat getDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
