// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// The service answered with something that could not be read.
package com.amazon.cloud.exception;

public class InvalidResponseException extends CloudDriveException {

    public InvalidResponseException(String message) {
        super(message);
    }

    public InvalidResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
