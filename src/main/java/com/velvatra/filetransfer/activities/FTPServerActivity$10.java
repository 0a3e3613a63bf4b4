package com.velvatra.filetransfer.activities;

class FTPServerActivity$10 implements FTPServerActivity.OnInputDialogClickListener {
    final FTPServerActivity this$0;

    FTPServerActivity$10(FTPServerActivity this$0) {
        this.this$0 = this$0;
    }

    /**
     * The flag is ignored; the entered text goes straight to changePath.
     */
    public void onInputDialogClicked(int flag, String string) {
        this.this$0.changePath(string);
    }
}
