/*
 * Callback for requests to show the easel or the wallet help.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

public interface SelectSizeHelpListener {
    void showEaselHelp();
    void showWalletHelp();
}
