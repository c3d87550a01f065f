/*
 * Modal dialog asking whether to continue a saved order or start over, acting on the StartActivity
 * the caller puts in the public field. Start over records REASON_FP_STARTOVER, clears the cart
 * through the application and resets the activity's order-check state. Continue waits for the
 * restore while CartLoader is still loading, otherwise it opens the shopping cart.
 * showAllowingStateLoss adds the fragment even after the host has saved its state.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.tools.CartChangeTracker;
import com.planetart.fpes.R;

public class SavedOrderDialogFragment extends android.support.v4.app.DialogFragment {


    /**
     * Must be set before showing; with it null both buttons return without acting.
     */
    public StartActivity startActivity;

    private void continueToCart(){
        if(startActivity == null)
            return;

        startActivity.endWaitRestore();
        startActivity.startShoppingCart();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.DLG_TITLE_CONTINUE);

        builder.setMessage(R.string.saved_order_info)
                .setNegativeButton(R.string.start_over, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if(startActivity == null)
                            return;

                        // Records the reason with the current GUID before the cart is cleared.
                        CartChangeTracker.getInstance().saveCartChangedParams(Cart.getInstance().getGuid(),
                                CartChangeTracker.CartChangeReason.REASON_FP_STARTOVER);

                        ((PurpleRainApp) startActivity.getApplication()).ClearCartItems(PurpleRainApp.CartClearReason.Default);
                        startActivity.isCheckingOrder = false;
                        startActivity.pendingShoppingCart = false;
                        startActivity.checkOrderResult = null;
                    }
                })
                .setPositiveButton(R.string.navigate_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // While the background load runs, the activity is put into its wait state
                        // instead of opening the cart.
                        if(CartLoader.getInstance().isLoading()) {
                            if(startActivity != null)
                                startActivity.startWaitResotre();
                        }else {
                            continueToCart();
                        }
                    }

                })

                ;

        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        // The fragment's flag is the one that decides: back press and touches outside the dialog
        // do not dismiss it, so the user must pick a button.
        this.setCancelable(false);
        return  dialog;
    }

    /**
     * Like show(FragmentManager, String), but commits even after the host saved its state.
     */
    public void showAllowingStateLoss(android.support.v4.app.FragmentManager manager, String tag) {
        android.support.v4.app.FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // A commit that allows state loss can be dropped if the activity is later restored from
        // its saved state.
        ft.commitAllowingStateLoss();
    }


}
