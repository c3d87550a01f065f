/*
 * Declares one no-argument callback, NavigateNext, for implementers to handle.
 */
package com.alnoro.freeprints.workflow.pages.account;

public interface NextPageListener {
    void NavigateNext();
}
