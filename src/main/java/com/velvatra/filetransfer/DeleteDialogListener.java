/*
 * Handles the OK button of a delete dialog: it logs the chosen mode, stores it in MainActivity's
 * isRecycleBinMode and then calls actionDelete there, so the mode is set before the deletion runs.
 */
package com.velvatra.filetransfer;

import com.velvatra.filetransfer.utils.Flog;
import com.velvatra.filetransfer.utils.UXUtils;

class DeleteDialogListener implements UXUtils.OnButtonClickDeleteDialogListener {
    final MainActivity activity;

    DeleteDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onButtonOK(boolean isRecycleBinMode) {
        Flog.d(MainActivity.TAG, "action_delete_isRecycleBinMode=" + isRecycleBinMode);
        this.activity.isRecycleBinMode = isRecycleBinMode;
        this.activity.actionDelete();
    }
}
