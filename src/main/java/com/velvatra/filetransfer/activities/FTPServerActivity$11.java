package com.velvatra.filetransfer.activities;

class FTPServerActivity$11 implements FTPServerActivity.OnInputDialogClickListener {
    final FTPServerActivity this$0;

    FTPServerActivity$11(FTPServerActivity this$0) {
        this.this$0 = this$0;
    }

    public void onInputDialogClicked(int flag, String string) {
        // Any text parseInt accepts is used as it is, including "0" or "-5". Text such as "abc" or
        // an overflowing "99999999999" falls back to 600.
        boolean isNumber;
        try {
            Integer.parseInt(string.toString());
            isNumber = true;
        } catch (NumberFormatException e) {
            isNumber = false;
        }

        // Fall back to the default timeout when the input is empty or not a number.
        if (string.length() == 0 || !isNumber){
            this.this$0.setFTPTimeout(600);
        }else{
            this.this$0.setFTPTimeout(Integer.valueOf(string.toString()));
        }
    }
}
