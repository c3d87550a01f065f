/*
 * Callback receiving the status code and message of a failed request.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto.clouddrive;

/**
 * Told the HTTP status of a failed cloud request.
 */
public interface IHttpErrorReciever {
    void OnHttpError(int code, String message);
}
