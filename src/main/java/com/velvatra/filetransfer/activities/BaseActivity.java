/*
 * Base screen that makes sure both external storage permissions are held before the subclass
 * starts its work. onCreate calls start, which on API 23 and above checks the permissions and
 * otherwise calls onPermissionGranted directly. A missing permission leads to
 * requestStoragePermission, which may first show a rationale dialog. The system's answer comes
 * back in onRequestPermissionsResult, which either calls onPermissionGranted, asks again, or sends
 * the user to the app's settings page. Returning from settings reruns start, so the check repeats.
 */
package com.velvatra.filetransfer.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.utils.AppUtils;
import com.velvatra.filetransfer.utils.Flog;

public abstract class BaseActivity extends AppCompatActivity {

    public static final int GRANTED = 0;
    public static final int DENIED = 1;
    public static final int BLOCKED_OR_NEVER_ASKED = 2;
    /**
     * Request codes that tell the permission result and the return from the settings screen apart
     * from other requests.
     */
    public static final int REQUEST_CODE_REQUIRE_PERMISSIONS = 77;
    public static final int REQUEST_CODE_PERMISSION_SETTING = 78;

    /**
     * The checks, the rationale test and the requests all go through this array, so a permission
     * added here joins every step.
     */
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Every screen shows the language kept under Contants.LANGUAGE.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppUtils.wrapLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        start();
    }

    private void start() {
        // Below API 23 permissions are granted at install time, so no runtime request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkStoragePermission()) {
            requestStoragePermission();
        } else {
            onPermissionGranted();
        }
    }

    abstract public void onPermissionGranted();

    public boolean checkStoragePermission() {
        return checkStoragePermissions();
    }

    private boolean checkStoragePermissions() {

        // Starts true and ANDs in each result, so one missing permission makes the whole check
        // false.
        boolean isGranted = true;
        for (String permission : permissions) {
            isGranted &= ActivityCompat.checkSelfPermission(this, permission)
                    == PackageManager.PERMISSION_GRANTED;
        }

        return isGranted;
    }

    public void requestStoragePermission() {
        // The explanation dialog appears only when the system asks for a rationale on both
        // permissions; otherwise the request goes out directly.
        if (shouldShowRequestPermissions()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.grantper));
            dialog.setMessage(getString(R.string.granttext));
            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityCompat.requestPermissions(BaseActivity.this,
                            permissions,
                            REQUEST_CODE_REQUIRE_PERMISSIONS);
                    dialogInterface.dismiss();
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Declining closes the screen, so onPermissionGranted never runs without
                    // storage access.
                    finish();
                }
            });
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        } else {
            ActivityCompat.requestPermissions(BaseActivity.this,
                    permissions,
                    REQUEST_CODE_REQUIRE_PERMISSIONS);
        }
    }

    private boolean shouldShowRequestPermissions() {
        // As with the grant check, one permission that needs no rationale makes the result false.
        // Before any denial the rationale call returns false, so a first request skips the dialog.
        boolean shouldShow = true;
        for (String permission : permissions) {
            shouldShow &= ActivityCompat
                    .shouldShowRequestPermissionRationale(this, permission);
        }

        return shouldShow;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);

        // Inside this method, permissions means the parameter, which shadows the field. The length
        // check compares the returned results with the permissions the system reports.
        if (requestCode == REQUEST_CODE_REQUIRE_PERMISSIONS) {

            Flog.d(TAG, "grantResults.length=" + grantResults.length);

            if (grantResults.length == permissions.length &&
                    isGranted(grantResults)) {
                onPermissionGranted();
            } else {
                Toast.makeText(this, R.string.grantfailed, Toast.LENGTH_SHORT).show();
                // After a refusal, the status separates a plain denial, which asks again, from the
                // case where the system no longer shows its prompt, which needs the settings page.
                int status = getPermissionStatus();

                Flog.d(TAG, "getPermissionStatus=" + status);

                if (status == BLOCKED_OR_NEVER_ASKED) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(getString(R.string.grantper));
                    dialog.setMessage(getString(R.string.grantsettingtext));
                    dialog.setCancelable(false);
                    dialog.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Opens this app's details page in system settings, where the user can
                            // grant storage access by hand; the return is handled in
                            // onActivityResult.
                            Intent permissionsIntent = new Intent();
                            permissionsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            permissionsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(permissionsIntent, REQUEST_CODE_PERMISSION_SETTING);
                        }
                    });
                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();

                } else {
                    // A plain denial loops back to the request, which shows the rationale dialog
                    // when the system asks for one.
                    requestStoragePermission();
                }
            }
        }
    }

    private int getPermissionStatus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkStoragePermission()) {
            return GRANTED;
        }

        if (!shouldShowRequestPermissions()) {
            return BLOCKED_OR_NEVER_ASKED;
        } else {
            return DENIED;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Flog.d(TAG, "onActivityResult requestCode=" + requestCode);

        if (requestCode == REQUEST_CODE_PERMISSION_SETTING) {
            // Rechecks from the top, so coming back without granting leads to another request.
            start();
        }
    }

    /**
     * Checks the field's permissions by position. A missing entry in grantResults counts as not
     * granted, so a short array cannot pass.
     */
    private boolean isGranted(int[] grantResults) {
        boolean isGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            isGranted &= i < grantResults.length
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        return isGranted;
    }
}
