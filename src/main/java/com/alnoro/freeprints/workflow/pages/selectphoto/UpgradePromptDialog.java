/*
 * Asks whether square photos should be upgraded, showing a message that includes price5x5
 * converted to the region's price format. Either button marks the prompt as answered and saves the
 * yes or no choice in AppPreferences. It then moves the host activity to the select-size page when
 * sactivity is set. Choosing no also resets every square cart item's quantity record to 1.
 * sactivity and price5x5 are plain fields set by the caller, so they are not restored if the
 * system recreates the fragment.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.alnoro.freeprints.Cart;
import com.alnoro.freeprints.RegionConfig;
import com.alnoro.freeprints.tools.AppPreferences;
import com.planetart.fpes.R;

@SuppressLint("NewApi")
public class UpgradePromptDialog extends DialogFragment {
    public SelectPhotoActivity sactivity;
    public float price5x5;

    /**
     * Only square items change: each gets a quantity record of 1 and is written back through
     * CartItem2File, while other items stay as they are.
     */
    private void handleNotUpgradeSquare() {
        for (Cart.CartItem item : Cart.getInstance().getItems()) {
            if (item.isSquare()) {
                item.setUseQuantityRecord(1);
                Cart.getInstance().CartItem2File(item);
            }
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.DLG_TITLE_WARNING_SQUARE_PHOTO);
        // The localized template receives a single argument, the region-formatted 5x5 price.
        builder.setMessage(
                String.format(
                        RegionConfig.getString(R.string.DLG_TEXT_WARNING_SQUARE_PHOTO),
                        RegionConfig.getRegionPrice(price5x5))).setPositiveButton(R.string.TXT_YES,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // squareNeedUpgradeKey holds the choice (true here), and
                            // squarePhotoPromptKey set to true records that the prompt was
                            // answered.
                            AppPreferences.instance().putBoolean(Cart.squareNeedUpgradeKey, true);
                            AppPreferences.instance().putBoolean(Cart.squarePhotoPromptKey, true);
                            dialog.dismiss();
                            if (sactivity != null) {
                                sactivity.gotoSelectSizePage();
                            }
                        } catch (Exception e) {
                        }
                    }
                }).setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    AppPreferences.instance().putBoolean(Cart.squareNeedUpgradeKey, false);
                    AppPreferences.instance().putBoolean(Cart.squarePhotoPromptKey, true);
                    dialog.dismiss();
                    // Cart items are changed after the preferences are saved and before moving to
                    // the size page.
                    handleNotUpgradeSquare();
                    if (sactivity != null) {
                        sactivity.gotoSelectSizePage();
                    }
                } catch (Exception e) {
                }
            }
        });

        return builder.create();

    }
}
