package com.velvatra.filetransfer;

import com.velvatra.filetransfer.utils.Flog;
import com.velvatra.filetransfer.utils.UXUtils;

class MainActivity$10 implements UXUtils.OnButtonClickDeleteDialogListener {
    final MainActivity this$0;

    MainActivity$10(MainActivity this$0) {
        this.this$0 = this$0;
    }

    /**
     * The chosen mode is stored on the activity first, because actionDelete runs with that flag
     * set.
     */
    public void onButtonOK(boolean isRecycleBinMode) {
        Flog.d(MainActivity.TAG, "action_delete_isRecycleBinMode=" + isRecycleBinMode);
        this.this$0.isRecycleBinMode = isRecycleBinMode;
        this.this$0.actionDelete();
    }
}
