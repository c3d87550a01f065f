// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// A failed Cloud Drive call; code is the HTTP status when the service answered.
package com.amazon.cloud.exception;

public class CloudDriveException extends Exception {

    private final int code;

    public CloudDriveException(String message) {
        this(message, 0);
    }

    public CloudDriveException(String message, int code) {
        super(message);
        this.code = code;
    }

    public CloudDriveException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }
}
