/*
 * Unchecked exception carrying an ErrorCode category, an HTTP status and a server code string
 * alongside its message. Each constructor fills all three. A field a constructor does not take
 * defaults to 0 for httpCode and "0" for serverCode, so the server code reads "0" whenever none is
 * known. Wrapping another ApiException2 copies its category, HTTP status and server code instead
 * of using the code argument.
 */
package com.briretec.cloud.sdk.exception;

import android.text.TextUtils;

import java.io.Serializable;

public class ApiException2 extends RuntimeException implements Serializable {

    /**
     * Error category; when wrapping another ApiException2 it is taken from the wrapped exception.
     */
    protected ErrorCode code;

    protected int httpCode;

    /**
     * Defaults to "0", the value used whenever no server code is supplied.
     */
    protected String serverCode = "0";

    /**
     * Held here and returned by getMessage rather than passed to RuntimeException, whose own
     * message these constructors leave unset.
     */
    protected String message;

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 3836767764528777669L;
    /**
     * The original exception that occurred
     */
    private Exception cause;

    public ApiException2(ErrorCode code, int httpCode, String message) {

        this.code = code;
        this.message = message;
        this.httpCode = httpCode;
        this.serverCode = "0";

    }

    public ApiException2(ErrorCode code, int httpCode, String serverCode, String message) {

        this.code = code;
        this.httpCode = httpCode;
        this.message = message;

        // A null or empty server code falls back to "0", so passing "" yields "0".
        if (!TextUtils.isEmpty(serverCode)) {
            this.serverCode = serverCode;
        } else {
            this.serverCode = "0";
        }
    }

    /**
     * The message always comes from the cause. The code argument is used only when the cause is
     * not an ApiException2, and in that case the HTTP status is 0.
     */
    public ApiException2(ErrorCode code, Exception cause) {

        this.cause = cause;
        this.message = cause.getMessage();

        if (cause instanceof ApiException2) {
            ApiException2 e = (ApiException2) cause;
            this.code = e.getCode();
            this.httpCode = e.getHttpCode();
            this.serverCode = e.getServerCode();
        } else {
            this.code = code;
            this.httpCode = 0;
            this.serverCode = "0";
        }
    }

    public ApiException2(ErrorCode code, String message) {

        this.code = code;
        this.message = message;
        this.httpCode = 0;
        this.serverCode = "0";

    }

    public ErrorCode getCode() {
        return code;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getMessage() {
        return message;
    }

    public String getServerCode() {
        return serverCode;
    }

    /**
     * Category of failure, kept separate from the HTTP status and the server code.
     */
    public enum ErrorCode {
        ERROR_NOT_IMPLEMENTED(),
        ERROR_LOST_CONNECTION(),
        ERROR_PARSING_DATE(),
        ERROR_NETWORK(),
        ERROR_IO(),
        ERROR_FILE_NOT_FOUND(),
        ERROR_HTTP_CODE(),
        ERROR_HTTP_ABORT(),
        ERROR_ILLEGAL_ARGUEMENT(),
        ERROR_GENERIC(),
        ERROR_OPERATION_IN_PROGRESS(),
        ERROR_NO_SPACE(),
        ERROR_OUT_OF_MEMORY(),
        ERROR_UNABLE_SEND(),
        ERROR_UNABLE_TO_CONNECT(),
        ERROR_INVALID_LOGIN(),
        ERROR_DOWNLOAD(),
        ERROR_UPLOAD(),
        ERROR_FILE_TOO_LARGE(),
        OPERATION_FAILED(),
        OPERATION_UNAUTHORIZED(),
        USER_UNAUTHORIZED(),
        INVALID_PARAMETER(),
        OPERATION_PAUSED(),
        OPERATION_CANCELED(),
        OTHER_EXCEPTION(),
        ERROR_PERMISSION_DENIED(),
        ERROR_INVALID_QUERY_TYPE(),
        ERROR_INVALID_SORT_TYPE(),
        ERROR_INVALID_SEARCH_QUERY(),
        ERROR_FILE_ALREADY_EXIST(),
        ERROR_INVALID_APPLICATION(),
        REQUEST_DENIED(),;

    }
}
