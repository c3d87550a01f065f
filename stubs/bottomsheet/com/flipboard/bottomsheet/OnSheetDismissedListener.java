// Stand-in for Flipboard's bottomsheet library (com.flipboard.bottomsheet; not served by any registry).
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
