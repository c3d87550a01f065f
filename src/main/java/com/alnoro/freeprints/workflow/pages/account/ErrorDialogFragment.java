package com.alnoro.freeprints.workflow.pages.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.planetart.fpes.R;

/**
 * Shows one message with an OK button and reports the OK press to the host activity.
 */
public class ErrorDialogFragment extends DialogFragment {

    /*
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface ErrorDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    private ErrorDialogListener listener;

    /**
     * With no title, the dialog uses the cart error title.
     */
    public static ErrorDialogFragment newInstance(String message) {
        return newInstance(null, message);
    }

    public static ErrorDialogFragment newInstance(String title, String message) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();

        Bundle args = new Bundle();
        args.putString("message", message);
        // The title key is stored only when non-null, so containsKey in onCreateDialog picks the
        // default for null.
        if (title != null) {
            args.putString("title", title);
        }
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Like show(FragmentManager, String), but commits even after the host saved its state.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    // Override the Fragment.onAttach() method to instantiate the ErrorDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ErrorDialogListener so we can send events to the host
            listener = (ErrorDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ErrorDialogFragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are assumed present, so the fragment must be built through newInstance.
        String message = getArguments().getString("message");
        String title = getString(R.string.DLG_TITLE_CART_ERROR);
        if (getArguments().containsKey("title")) {
            title = getArguments().getString("title");
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        listener.onDialogPositiveClick(ErrorDialogFragment.this);
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
