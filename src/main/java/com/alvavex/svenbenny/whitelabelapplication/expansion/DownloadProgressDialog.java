/*
 * Reuses the shared progress dialog fragment and changes only its message to the downloading text.
 */
package com.alvavex.svenbenny.whitelabelapplication.expansion;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.applib.fragment.ProgressDialogFragment;

/**
 * Progress of the expansion file download; "max" is the file size in bytes.
 */
public class DownloadProgressDialog extends ProgressDialogFragment {

    /**
     * The cast holds only if the parent's onCreateDialog returns a ProgressDialog. The message is
     * set before the dialog is returned, so it is there from the first time the dialog shows.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = (ProgressDialog) super.onCreateDialog(savedInstanceState);
        dialog.setMessage(getString(R.string.single_progress_downloading));
        return dialog;
    }
}
