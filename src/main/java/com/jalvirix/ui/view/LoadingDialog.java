package com.jalvirix.ui.view;

import android.app.Dialog;
import android.content.Context;

/**
 * Factory form used by the base screens; the dialog itself is ProgressLoadingDialog.
 */
public class LoadingDialog {

    public Dialog createDialog(Context context) {
        // Each call returns a new dialog; the callers keep it to reuse.
        return new ProgressLoadingDialog(context);
    }
}
