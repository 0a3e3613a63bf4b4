package com.velvatra.filetransfer.activities;

import android.widget.Toast;

import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.utils.AppUtils;

class FTPServerActivity$8$1 implements FTPServerActivity.OnInputDialogClickListener {
    final FTPServerActivity$8 this$1;

    FTPServerActivity$8$1(FTPServerActivity$8 this$1) {
        this.this$1 = this$1;
    }

    /**
     * The text is parsed with AppUtils.parseInt and then judged by checkPortInvalid. An invalid
     * port shows an error toast and leaves the current port unchanged.
     */
    public void onInputDialogClicked(int flag, String string) {
        int port = AppUtils.parseInt(string);
        if (this.this$1.this$0.checkPortInvalid(port)) {
            Toast.makeText(this.this$1.this$0, R.string.ftp_port_change_error_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        this.this$1.this$0.changeFTPServerPort(port);
        Toast.makeText(this.this$1.this$0, R.string.ftp_port_change_success, Toast.LENGTH_SHORT).show();
    }
}
