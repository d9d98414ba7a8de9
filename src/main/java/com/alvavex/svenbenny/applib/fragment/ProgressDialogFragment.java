/*
 * Wraps a ProgressDialog in a DialogFragment so the fragment manager rebuilds the dialog after
 * recreation; callers create it with a "max" argument, then push steps through setProgress and end
 * it with close.
 */
package com.alvavex.svenbenny.applib.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ironlifemag.ironlife.R;

/**
 * A horizontal progress bar in a dialog; the argument "max" is the number of steps.
 */
public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(getString(R.string.single_progress_unpacking));
        // getInt gives 0 when "max" is missing, so the bar then has no steps.
        dialog.setMax(getArguments().getInt("max"));
        return dialog;
    }

    /** Shows the steps done; ignored while no dialog is there. */
    public void setProgress(int progress) {
        ProgressDialog dialog = (ProgressDialog) getDialog();
        // Null before onCreateDialog has run or after the dialog has gone.
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    /** Closes the shown dialog; the fragment then removes itself, even after the state was saved. */
    public void close() {
        getDialog().dismiss();
    }
}
