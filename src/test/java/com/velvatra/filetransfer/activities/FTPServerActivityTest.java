/*
 * Drives the FTP server screen through its rows and input dialogs, starts FTPService from the
 * intent the screen records, then talks to the running server over loopback with a commons-net
 * FTPClient. Robolectric does not run services by itself, so startFromScreen builds the service
 * with a ServiceController and stopFromScreen destroys it. tearDown also destroys it when a test
 * ends while it still runs. Each server test sets a free port and the folder made in setUp before
 * starting, so uploads land in a known place that transfer checks directly on disk.
 */
package com.velvatra.filetransfer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.filetransfer.AppTest;
import com.velvatra.filetransfer.MainActivity;
import com.velvatra.filetransfer.R;
import com.velvatra.filetransfer.services.FTPService;
import com.velvatra.filetransfer.utils.CryptUtil;
import com.velvatra.filetransfer.utils.SharedPrefUtil;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class FTPServerActivityTest extends AppTest {

    private File home;
    /**
     * Set by startFromScreen and cleared by stopFromScreen; stays null in tests that never start
     * the server.
     */
    private ServiceController<FTPService> service;

    @Before
    public void setUp() {
        home = new File(app.getFilesDir(), "ftp_home");
        // mkdirs returns false for a folder that already exists, so isDirectory is checked first.
        assertTrue(home.isDirectory() || home.mkdirs());
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system pick a free port; try-with-resources closes the socket before
        // the number is returned, so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private FTPServerActivity openScreen() {
        return Robolectric.buildActivity(FTPServerActivity.class).setup().get();
    }

    private FTPServerActivity openScreenFromDrawer(MainActivity main) {
        click(main.findViewById(R.id.btn_pc_file_tranfer));
        // The click does not open the screen here; the shadow only records the intent, which is
        // then checked and used to build the activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FTPServerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FTPServerActivity.class, intent).setup().get();
    }

    private String text(FTPServerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the input dialog that is showing and presses OK. */
    private void answerDialog(String answer) {
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        EditText editText = dialog.findViewById(R.id.editTextDialogUserInput);
        editText.setText(answer);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void answerRow(FTPServerActivity activity, int rowId, String answer) {
        click(activity.findViewById(rowId));
        answerDialog(answer);
    }

    /** The start button records the service's intent; Robolectric runs it here. */
    private void startFromScreen(FTPServerActivity activity) {
        activity.findViewById(R.id.btn_ftp_start_stop).performClick();
        // Reads the queued start intent; nothing has run the service up to this point.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(FTPService.class.getName(), intent.getComponent().getClassName());
        // Start id 1 is used for the first command; the restart in the anonymous test sends id 2
        // to the same controller.
        service = Robolectric.buildService(FTPService.class, intent).create().startCommand(0, 1);
        assertTrue(FTPService.isRunning());
        assertEquals(activity.getString(R.string.ftp_status_running), text(activity, R.id.tv_ftp_status));
    }

    private void stopFromScreen(FTPServerActivity activity) {
        activity.findViewById(R.id.btn_ftp_start_stop).performClick();
        // The screen only asks to stop the service, so the test destroys it itself and clears the
        // field so tearDown does not destroy it twice.
        Intent intent = shadowOf(app).getNextStoppedService();
        assertNotNull(intent);
        service.destroy();
        service = null;
        assertFalse(FTPService.isRunning());
        assertEquals(activity.getString(R.string.ftp_status_stopped), text(activity, R.id.tv_ftp_status));
    }

    private static FTPClient connect(int port) throws IOException {
        FTPClient ftp = new FTPClient();
        // Five seconds to connect and ten seconds for reads, so a hung server fails the test
        // instead of blocking it; setSoTimeout comes after connect because it applies to the open
        // control socket.
        ftp.setConnectTimeout(5000);
        ftp.setDefaultTimeout(10000);
        ftp.connect("127.0.0.1", port);
        ftp.setSoTimeout(10000);
        return ftp;
    }

    /** Upload, list and download in the shared folder. */
    private void transfer(FTPClient ftp) throws IOException {
        // Passive mode lets the client open each data connection to a port the server announces.
        // Binary type keeps the bytes unchanged, so they compare exactly.
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        byte[] up = "from the pc".getBytes(StandardCharsets.UTF_8);
        assertTrue(ftp.storeFile("up.txt", new ByteArrayInputStream(up)));
        // The upload is checked in the shared folder on disk, not through the server.
        assertArrayEquals(up, Files.readAllBytes(new File(home, "up.txt").toPath()));

        byte[] down = "from the phone".getBytes(StandardCharsets.UTF_8);
        // down.txt is written straight to disk, so the listing must show files the server did not
        // create itself.
        Files.write(new File(home, "down.txt").toPath(), down);
        String[] names = ftp.listNames();
        assertNotNull(names);
        // containsAll lets other names in the folder pass.
        assertTrue(Arrays.asList(names).containsAll(Arrays.asList("up.txt", "down.txt")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ftp.retrieveFile("down.txt", out));
        assertArrayEquals(down, out.toByteArray());
    }

    @Test
    public void serverWithoutPassword_anonymousListsUploadsDownloads() throws Exception {
        FTPServerActivity activity = openScreenFromDrawer(startApp());
        assertEquals(activity.getString(R.string.ftp_status_stopped), text(activity, R.id.tv_ftp_status));
        int port = freePort();
        // Port and folder go through the same dialogs a user answers, and each row's text must
        // show the new value.
        answerRow(activity, R.id.btn_ftp_port, String.valueOf(port));
        assertEquals(String.valueOf(port), text(activity, R.id.tv_ftp_port));
        answerRow(activity, R.id.btn_ftp_path, home.getAbsolutePath());
        assertEquals(home.getAbsolutePath(), text(activity, R.id.tv_ftp_path));
        // No password is stored yet, so the login row shows the anonymous label.
        assertEquals(activity.getString(R.string.ftp_login_anonymous), text(activity, R.id.tv_ftp_login));

        startFromScreen(activity);
        String address = text(activity, R.id.tv_ftp_address);
        assertTrue(address, address.equals(activity.getString(R.string.ftp_no_network))
                || address.matches("ftp://\\d+\\.\\d+\\.\\d+\\.\\d+:" + port));
        assertFalse(address.contains("127.0.0.1"));

        FTPClient ftp = connect(port);
        try {
            assertTrue(ftp.login("anonymous", "pc@example.org"));
            transfer(ftp);
            ftp.logout();
        } finally {
            ftp.disconnect();
        }

        // A new port restarts the running server on it.
        port = freePort();
        answerRow(activity, R.id.btn_ftp_port, String.valueOf(port));
        // Answering the port row while the server runs records a new start intent, which is
        // delivered to the existing service with start id 2.
        Intent restart = shadowOf(app).getNextStartedService();
        assertNotNull(restart);
        service.withIntent(restart).startCommand(0, 2);
        assertTrue(FTPService.isRunning());
        // The address must end with the new port, unless no network is available.
        assertTrue(text(activity, R.id.tv_ftp_address), text(activity, R.id.tv_ftp_address).endsWith(":" + port)
                || text(activity, R.id.tv_ftp_address).equals(activity.getString(R.string.ftp_no_network)));
        ftp = connect(port);
        try {
            assertTrue(ftp.login("anonymous", "pc@example.org"));
            ftp.logout();
        } finally {
            ftp.disconnect();
        }

        stopFromScreen(activity);
        // Connecting to the old port must be refused; any exception other than ConnectException
        // fails the test.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            fail("the server still listens after stop");
        } catch (ConnectException expected) {
            // stopped
        }
    }

    @Test
    public void serverWithPassword_refusesAnonymous() throws Exception {
        MainActivity main = startApp();
        // The security button on the main screen opens the password dialog answered below.
        click(main.findViewById(R.id.btn_security));
        answerDialog("s3cret pass");
        String stored = SharedPrefUtil.getInstance().getString(FTPService.PREF_FTP_PASSWORD, null);
        assertNotNull(stored);
        // The stored preference is not the plain text, yet CryptUtil decrypts it back to it.
        assertNotEquals("s3cret pass", stored);
        assertEquals("s3cret pass", CryptUtil.decryptPassword(main, stored));

        FTPServerActivity activity = openScreenFromDrawer(main);

        int port = freePort();
        // Port and folder are set with direct calls here instead of through the dialogs.
        activity.changeFTPServerPort(port);
        activity.changePath(home.getAbsolutePath());
        // With a password stored, the login row shows FTPService.USERNAME instead of the anonymous
        // label.
        assertEquals(FTPService.USERNAME, text(activity, R.id.tv_ftp_login));

        startFromScreen(activity);
        // The server refuses anonymous and closes that connection.
        FTPClient anonymous = connect(port);
        try {
            // Either outcome counts as refused: login returns false, or the server closes the
            // connection and login throws FTPConnectionClosedException.
            assertFalse(anonymous.login("anonymous", "pc@example.org"));
        } catch (FTPConnectionClosedException expected) {
            // refused
        } finally {
            anonymous.disconnect();
        }

        FTPClient ftp = connect(port);
        try {
            // A wrong password fails first, and the correct one then succeeds on the same
            // connection.
            assertFalse(ftp.login(FTPService.USERNAME, "wrong"));
            assertTrue(ftp.login(FTPService.USERNAME, "s3cret pass"));
            transfer(ftp);
            ftp.logout();
        } finally {
            ftp.disconnect();
        }
        stopFromScreen(activity);

        // An empty entry clears the password.
        FTPServerActivity.showPasswordDialog(activity);
        idle();
        answerDialog("");
        // An empty answer removes the preference, so the lookup falls back to null.
        assertEquals(null, SharedPrefUtil.getInstance().getString(FTPService.PREF_FTP_PASSWORD, null));
    }

    @Test
    public void portRule_invalidPortRefusedWithToast() {
        FTPServerActivity activity = openScreen();
        // Valid ports run from 1024 to 65535 inclusive: 1023 and 65536 are refused, while 1024 and
        // 65535 are accepted.
        assertTrue(activity.checkPortInvalid(-1));
        assertTrue(activity.checkPortInvalid(0));
        assertTrue(activity.checkPortInvalid(1023));
        assertFalse(activity.checkPortInvalid(1024));
        assertFalse(activity.checkPortInvalid(65535));
        assertTrue(activity.checkPortInvalid(65536));

        // Non-numeric text and a port below 1024 both give the same error toast and leave the port
        // at its default.
        for (String bad : new String[]{"abc", "80"}) {
            answerRow(activity, R.id.btn_ftp_port, bad);
            assertEquals(activity.getString(R.string.ftp_port_change_error_invalid), ShadowToast.getTextOfLatestToast());
            assertEquals(FTPService.DEFAULT_PORT, FTPService.getPort());
        }
        answerRow(activity, R.id.btn_ftp_port, "5021");
        assertEquals(activity.getString(R.string.ftp_port_change_success), ShadowToast.getTextOfLatestToast());
        assertEquals(5021, FTPService.getPort());
        assertEquals("5021", text(activity, R.id.tv_ftp_port));
    }

    @Test
    public void timeoutFallback_andMissingFolderRefused() {
        FTPServerActivity activity = openScreen();
        // A number is kept as given, so 30 becomes the timeout.
        answerRow(activity, R.id.btn_ftp_timeout, "30");
        assertEquals(30, FTPService.getTimeout());
        answerRow(activity, R.id.btn_ftp_timeout, "abc");
        // Text that is not a number falls back to 600, which the timeout row then shows through
        // its format string.
        assertEquals(600, FTPService.getTimeout());
        assertEquals(activity.getString(R.string.ftp_timeout_value, 600), text(activity, R.id.tv_ftp_timeout));

        String before = FTPService.getPath();
        // A folder that does not exist is refused with a toast, and the previous path is kept.
        activity.changePath(new File(home, "missing").getAbsolutePath());
        assertEquals(activity.getString(R.string.ftp_path_not_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(before, FTPService.getPath());
    }
}
