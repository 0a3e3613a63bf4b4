package com.velvatra.filetransfer.activities;

import android.view.View;

import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.services.FTPService;

class FTPServerActivity$8 implements View.OnClickListener {
    final FTPServerActivity this$0;

    FTPServerActivity$8(FTPServerActivity this$0) {
        this.this$0 = this$0;
    }

    /**
     * Opens the port input dialog with the current port; FTPServerActivity$8$1 judges the answer.
     */
    public void onClick(View view) {
        this.this$0.showInputDialog(FTPServerActivity.FLAG_PORT, this.this$0.getString(R.string.ftp_port),
                String.valueOf(FTPService.getPort()), new FTPServerActivity$8$1(this));
    }
}
