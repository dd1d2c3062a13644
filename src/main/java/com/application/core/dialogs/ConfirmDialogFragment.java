/*
 * Asks the user to confirm an action and reports the answer to the hosting activity, which must
 * implement ConfirmDialogFragmentListener. Title, message and a caller-supplied Bundle are stored
 * in the fragment's arguments, so they survive recreation of the fragment. OK hands that Bundle
 * back through onPositiveSelected, while the No button or cancelling the dialog calls
 * onNegativeSelected. The listener is set in onAttach and cleared in onDetach, so callbacks reach
 * whichever activity the fragment is currently attached to.
 */
package com.application.core.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class ConfirmDialogFragment extends DialogFragment {
    /** Hosting activity listener. */
    private ConfirmDialogFragmentListener listener;

    /**
     * Creates a confirmation dialog with the given title, message and bundle passed back on confirmation.
     */
    public static ConfirmDialogFragment newInstance(String title, String message, Bundle bundle) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        // Save parameters in arguments.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBundle("bundle", bundle);
        dialog.setArguments(args);
        // Return created instance.
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"))
            .setMessage(getArguments().getString("message"))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The Bundle given to newInstance comes back as stored, which may be null,
                    // letting the activity carry data such as which item to act on through to the
                    // confirmation.
                    listener.onPositiveSelected(getArguments().getBundle("bundle"));
                }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegativeSelected();
                }
            });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling, for example with the back button, is reported the same as pressing No; the
        // null check covers a cancel arriving after onDetach.
        if (listener != null)
            listener.onNegativeSelected();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that doesn't implement the interface fails here at attach time with a clear
            // message, instead of later when a button is pressed.
            this.listener = (ConfirmDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Hosting activity must implement ConfirmDialogFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        // Dropping the reference keeps the fragment from holding on to the activity after it
        // detaches.
        this.listener = null;
        super.onDetach();
    }

    /** Dialog callbacks. */
    public interface ConfirmDialogFragmentListener {

        /**
         * Called when dialog confirmation button is clicked.
         *
         * @param params Parameters to pass in dialog creation.
         */
        void onPositiveSelected(Bundle params);

        /**
         * Called when negative button or back is clicked.
         */
        void onNegativeSelected();
    }
}
