/*
 * Control screen for the built-in FTP server. Its views are built only in onPermissionGranted;
 * updateViews reads the server's state and settings back from FTPService's static getters. The
 * screen registers itself as FTPService's state listener, so each start, stop or restart redraws
 * it, and it unregisters in onDestroy. Port, folder and timeout are edited through one shared
 * input dialog. Each listener checks the text, writes the new value to SharedPrefUtil, and then
 * restarts the server if it is running, because FTPService reads its settings only when it starts.
 * The static password dialog can be opened from another activity.
 */
package com.velvatra.filetransfer.activities;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.services.FTPService;
import com.velvatra.filetransfer.utils.AppUtils;
import com.velvatra.filetransfer.utils.CryptUtil;
import com.velvatra.filetransfer.utils.Flog;
import com.velvatra.filetransfer.utils.KeyboardUtil;
import com.velvatra.filetransfer.utils.SharedPrefUtil;
import com.velvatra.filetransfer.utils.UXUtils;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * PC file transfer: starts and stops FTPService and edits its port, shared folder and idle timeout.
 */
public class FTPServerActivity extends BaseActivity implements FTPService.OnFTPStateChangedListener {

    private static final String TAG = FTPServerActivity.class.getSimpleName();

    /**
     * Flags passed through the input dialog to its listener; the listeners shown here do not read
     * them.
     */
    static final int FLAG_PORT = 1;
    static final int FLAG_PATH = 2;
    static final int FLAG_TIMEOUT = 3;

    public interface OnInputDialogClickListener {
        void onInputDialogClicked(int flag, String string);
    }

    private TextView mTvStatus;
    private TextView mTvAddress;
    private Button mBtnStartStop;
    private TextView mTvPort;
    private TextView mTvPath;
    private TextView mTvTimeout;
    private TextView mTvLogin;
    /**
     * Set only by the Start button, so onFTPStateChanged can tell a failed start from a stop or a
     * restart.
     */
    private boolean mStartRequested = false;

    @Override
    public void onPermissionGranted() {
        setContentView(R.layout.activity_ftp_server);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(AppUtils.COLOR_PRIMARY_APP);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.ftp_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        UXUtils.setColorStatusBar(this, UXUtils.getColorDarker(AppUtils.COLOR_PRIMARY_APP));

        mTvStatus = findViewById(R.id.tv_ftp_status);
        mTvAddress = findViewById(R.id.tv_ftp_address);
        mBtnStartStop = findViewById(R.id.btn_ftp_start_stop);
        mTvPort = findViewById(R.id.tv_ftp_port);
        mTvPath = findViewById(R.id.tv_ftp_path);
        mTvTimeout = findViewById(R.id.tv_ftp_timeout);
        mTvLogin = findViewById(R.id.tv_ftp_login);

        // The button's action depends on the service's state at the moment of the tap, not on its
        // label.
        mBtnStartStop.setOnClickListener(v -> {
            if (FTPService.isRunning()) {
                FTPService.stop(this);
            } else {
                mStartRequested = true;
                FTPService.start(this);
            }
        });
        findViewById(R.id.btn_ftp_port).setOnClickListener(new PortButtonListener());
        findViewById(R.id.btn_ftp_path).setOnClickListener(v ->
                showInputDialog(FLAG_PATH, getString(R.string.ftp_shared_folder), FTPService.getPath(),
                        new PathInputListener()));
        findViewById(R.id.btn_ftp_timeout).setOnClickListener(v ->
                showInputDialog(FLAG_TIMEOUT, getString(R.string.ftp_idle_timeout),
                        String.valueOf(FTPService.getTimeout()), new TimeoutInputListener()));

        // Registered last, after all the views exist, because each state callback calls
        // updateViews.
        FTPService.setOnFTPStateChangedListener(this);
        updateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateViews();
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown so the static field in FTPService does not keep this destroyed
        // activity.
        FTPService.setOnFTPStateChangedListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onFTPStateChanged(boolean isRunning) {
        // A failed start calls back more than once: once from onStartCommand and again from
        // onDestroy after stopSelf. Clearing the flag on the first call means the toast appears
        // only once.
        if (mStartRequested && !isRunning) {
            Toast.makeText(this, R.string.ftp_start_failed, Toast.LENGTH_SHORT).show();
        }
        mStartRequested = false;
        updateViews();
    }

    private void updateViews() {
        // onResume can run before onPermissionGranted has looked up the views, and in that case
        // there is nothing to update yet.
        if (mTvStatus == null) {
            return;
        }
        boolean running = FTPService.isRunning();
        mTvStatus.setText(running ? R.string.ftp_status_running : R.string.ftp_status_stopped);
        mBtnStartStop.setText(running ? R.string.ftp_stop : R.string.ftp_start);
        if (running) {
            // The address is looked up again on every refresh, so a network change shows up the
            // next time the screen is redrawn.
            String ip = getLocalIpAddress();
            mTvAddress.setText(ip == null ? getString(R.string.ftp_no_network)
                    : "ftp://" + ip + ":" + FTPService.getPort());
            mTvAddress.setVisibility(View.VISIBLE);
        } else {
            mTvAddress.setVisibility(View.GONE);
        }
        mTvPort.setText(String.valueOf(FTPService.getPort()));
        mTvPath.setText(FTPService.getPath());
        mTvTimeout.setText(getString(R.string.ftp_timeout_value, FTPService.getTimeout()));
        // The username appears only when a password is stored; otherwise the login is shown as
        // anonymous.
        mTvLogin.setText(FTPService.hasPassword() ? FTPService.USERNAME : getString(R.string.ftp_login_anonymous));
    }

    /**
     * The first IPv4 address of an interface that is up and not the loopback, or null.
     */
    static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, and
            // Collections.list cannot take null.
            if (interfaces == null) {
                return null;
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                // Interfaces that are down, and the loopback interface, are skipped, so an
                // unconnected device falls through and returns null.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Only IPv4 addresses count, so an interface that has only IPv6 addresses is
                    // passed over in favour of the next one.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Flog.d(TAG, "getLocalIpAddress: " + e);
        }
        return null;
    }

    /**
     * The screen's input dialog: OK hands the text, empty or not, to the listener with the flag.
     */
    void showInputDialog(final int flag, String title, String value, final OnInputDialogClickListener listener) {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_input, null);
        TextView tvTitle = view.findViewById(R.id.textView1);
        tvTitle.setText(title);
        final EditText editText = view.findViewById(R.id.editTextDialogUserInput);
        editText.setText(value);
        // Places the cursor after the current value so the user can edit it in place.
        editText.setSelection(editText.length());

        new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.agree, (dialog, which) -> {
                    KeyboardUtil.hideKeyboard(this, editText);
                    // The raw text goes to the listener untrimmed; each listener parses or trims
                    // it itself.
                    listener.onInputDialogClicked(flag, editText.getText().toString());
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> KeyboardUtil.hideKeyboard(this, editText))
                .create()
                .show();
    }

    /**
     * True for what is not a usable port for an app: below 1024 or above 65535 (AppUtils.parseInt
     * gives -1 for unreadable text).
     */
    boolean checkPortInvalid(int port) {
        // Ports below 1024 are privileged ports, which an ordinary app cannot bind. For example,
        // 80 and -1 are rejected, while 2121 and 65535 are accepted.
        return port < 1024 || port > 65535;
    }

    void changeFTPServerPort(int port) {
        SharedPrefUtil.getInstance().putInt(FTPService.PREF_FTP_PORT, port);
        restartIfRunning();
    }

    void changePath(String path) {
        // Surrounding spaces are trimmed, so " /sdcard/Download " is checked as /sdcard/Download.
        File folder = new File(path.trim());
        if (!folder.isDirectory()) {
            Toast.makeText(this, R.string.ftp_path_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only an existing directory reaches this point, and its absolute form is what gets
        // stored.
        SharedPrefUtil.getInstance().putString(FTPService.PREF_FTP_PATH, folder.getAbsolutePath());
        restartIfRunning();
    }

    void setFTPTimeout(int seconds) {
        SharedPrefUtil.getInstance().putInt(FTPService.PREF_FTP_TIMEOUT, seconds);
        restartIfRunning();
    }

    /**
     * A running server takes new settings only when it starts, so it is started again.
     */
    private void restartIfRunning() {
        // Calling start on a running service runs onStartCommand again, which stops the old server
        // and builds a new one from the stored values.
        if (FTPService.isRunning()) {
            FTPService.start(this);
        }
        updateViews();
    }

    /**
     * The drawer's Security: asks for the transfer password. An empty entry clears it; otherwise only
     * CryptUtil.encryptPassword's output is kept.
     */
    public static void showPasswordDialog(final AppCompatActivity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_input, null);
        TextView tvTitle = view.findViewById(R.id.textView1);
        tvTitle.setText(R.string.ftp_password_title);
        final EditText editText = view.findViewById(R.id.editTextDialogUserInput);
        editText.setText("");
        // Masks the entry as a password; the field starts empty, so the current password is never
        // shown.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(R.string.agree, (dialog, which) -> {
                    KeyboardUtil.hideKeyboard(activity, editText);
                    savePassword(activity, editText.getText().toString());
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> KeyboardUtil.hideKeyboard(activity, editText))
                .create()
                .show();
    }

    private static void savePassword(Context context, String password) {
        // An empty entry counts as clearing the password. After the removal, hasPassword is false
        // and the next start allows anonymous login.
        if (password.isEmpty()) {
            SharedPrefUtil.getInstance().remove(FTPService.PREF_FTP_PASSWORD);
            Toast.makeText(context, R.string.ftp_password_cleared, Toast.LENGTH_SHORT).show();
        } else {
            try {
                // If encryption throws, nothing is stored, a failure toast appears, and a running
                // server keeps its old login.
                String encrypted = CryptUtil.encryptPassword(context, password);
                SharedPrefUtil.getInstance().putString(FTPService.PREF_FTP_PASSWORD, encrypted);
                Toast.makeText(context, R.string.ftp_password_saved, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Flog.d(TAG, "encryptPassword failed: " + e);
                UXUtils.toastOperatorSuccess(context, false);
                return;
            }
        }
        // A running server asks for the new login from now on.
        if (FTPService.isRunning()) {
            FTPService.start(context);
        }
    }

    /**
     * Opens the port input dialog with the current port; PortInputListener judges the answer.
     */
    private class PortButtonListener implements View.OnClickListener {
        /**
         * The dialog opens prefilled with the current port, whether that is the stored value or
         * DEFAULT_PORT.
         */
        public void onClick(View view) {
            showInputDialog(FLAG_PORT, getString(R.string.ftp_port),
                    String.valueOf(FTPService.getPort()), new PortInputListener());
        }
    }

    private class PortInputListener implements OnInputDialogClickListener {
        /**
         * The text is parsed with AppUtils.parseInt and then judged by checkPortInvalid. An invalid
         * port shows an error toast and leaves the current port unchanged.
         */
        public void onInputDialogClicked(int flag, String string) {
            // Text such as "abc" parses to -1, which checkPortInvalid rejects, so the stored port
            // stays as it was.
            int port = AppUtils.parseInt(string);
            if (checkPortInvalid(port)) {
                Toast.makeText(FTPServerActivity.this, R.string.ftp_port_change_error_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
            changeFTPServerPort(port);
            Toast.makeText(FTPServerActivity.this, R.string.ftp_port_change_success, Toast.LENGTH_SHORT).show();
        }
    }

    private class PathInputListener implements OnInputDialogClickListener {
        /**
         * The flag is ignored; the entered text goes straight to changePath.
         */
        public void onInputDialogClicked(int flag, String string) {
            changePath(string);
        }
    }

    private class TimeoutInputListener implements OnInputDialogClickListener {
        public void onInputDialogClicked(int flag, String string) {
            // Any text parseInt accepts is used as it is, including "0" or "-5". Text such as "abc" or
            // an overflowing "99999999999" falls back to 600.
            boolean isNumber;
            try {
                // The parsed value is thrown away; this call only tests whether the text is a
                // valid int.
                Integer.parseInt(string);
                isNumber = true;
            } catch (NumberFormatException e) {
                isNumber = false;
            }

            // Fall back to the default timeout when the input is empty or not a number.
            if (string.length() == 0 || !isNumber){
                setFTPTimeout(FTPService.DEFAULT_TIMEOUT);
            }else{
                // Negative values are stored as typed, and FTPService later raises them to 0 when
                // it starts.
                setFTPTimeout(Integer.valueOf(string));
            }
        }
    }
}
