/*
 * Runs an FTP server inside a started Android service. Settings live in SharedPrefUtil and are
 * read through the static getters, both here and by the UI. Each onStartCommand tears down any
 * current server and builds a new one from those settings. The static sRunning flag and the single
 * static listener are shared with the UI, and notifyState pushes the state after every start
 * attempt and on destroy. A stored password is decrypted first: if one is set, only the named user
 * with that password can log in; if none is set, anonymous login is allowed.
 */
package com.velvatra.filetransfer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.velvatra.filetransfer.utils.CryptUtil;
import com.velvatra.filetransfer.utils.Flog;
import com.velvatra.filetransfer.utils.SharedPrefUtil;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs an Apache FtpServer with the kept port, shared folder and idle timeout. Every start command
 * (re)starts the server with the current settings; onDestroy stops it.
 */
public class FTPService extends Service {

    private static final String TAG = FTPService.class.getSimpleName();

    public static final String PREF_FTP_PORT = "PREF_FTP_PORT";
    public static final String PREF_FTP_PATH = "PREF_FTP_PATH";
    public static final String PREF_FTP_TIMEOUT = "PREF_FTP_TIMEOUT";
    public static final String PREF_FTP_PASSWORD = "PREF_FTP_PASSWORD";

    public static final int DEFAULT_PORT = 2121;
    public static final int DEFAULT_TIMEOUT = 600;
    /** The login name asked for when a password is set. */
    public static final String USERNAME = "pc";
    public static final String ANONYMOUS = "anonymous";

    public interface OnFTPStateChangedListener {
        void onFTPStateChanged(boolean isRunning);
    }

    /**
     * Static so the UI can read the state without binding. It is set true only after server.start
     * succeeds and cleared by each stopServer call.
     */
    private static volatile boolean sRunning = false;
    /**
     * Only one listener is held at a time, and setting a new one replaces the previous one.
     */
    private static OnFTPStateChangedListener sListener = null;

    /**
     * The live server; it is non-null only between a successful start and the next stopServer
     * call.
     */
    private FtpServer mServer = null;

    public static boolean isRunning() {
        return sRunning;
    }

    public static void setOnFTPStateChangedListener(OnFTPStateChangedListener listener) {
        sListener = listener;
    }

    public static int getPort() {
        // Falls back to DEFAULT_PORT until a port has been stored.
        return SharedPrefUtil.getInstance().getInt(PREF_FTP_PORT, DEFAULT_PORT);
    }

    public static String getPath() {
        // Defaults to the root of external storage when no folder has been chosen.
        return SharedPrefUtil.getInstance().getString(PREF_FTP_PATH,
                Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static int getTimeout() {
        return SharedPrefUtil.getInstance().getInt(PREF_FTP_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public static boolean hasPassword() {
        // Checks only that the stored ciphertext is non-empty; it does not decrypt it.
        return !TextUtils.isEmpty(SharedPrefUtil.getInstance().getString(PREF_FTP_PASSWORD, null));
    }

    public static void start(Context context) {
        // Each call delivers a new onStartCommand, even while the service is already running, and
        // that is how settings changes take effect.
        context.startService(new Intent(context, FTPService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, FTPService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; clients reach it only through the static members.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The old server is stopped first so its port is released before the new listener binds.
        stopServer();
        // A failed start stops the service, and its onDestroy then reports the stopped state a
        // second time.
        if (!startServer()) {
            stopSelf();
        }
        // Reports success or failure right away; after a failure sRunning is false because
        // stopServer cleared it.
        notifyState();
        // If the process is killed, the service is not recreated, so the server stays off until
        // the user starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Also called after stopSelf from a failed start, when mServer is already null; in that
        // case it only clears the flag again.
        stopServer();
        notifyState();
        super.onDestroy();
    }

    private boolean startServer() {
        String password = null;
        String encrypted = SharedPrefUtil.getInstance().getString(PREF_FTP_PASSWORD, null);
        // With no stored password the server runs with anonymous login.
        if (!TextUtils.isEmpty(encrypted)) {
            try {
                password = CryptUtil.decryptPassword(this, encrypted);
            } catch (Exception e) {
                // Never fall back to anonymous when a password was set but can't be read.
                Flog.d(TAG, "decryptPassword failed: " + e);
                return false;
            }
        }

        int port = getPort();
        // MINA refuses a negative idle time; 0 means no timeout.
        int timeout = Math.max(0, getTimeout());
        String home = getPath();

        try {
            FtpServerFactory serverFactory = new FtpServerFactory();

            ListenerFactory listenerFactory = new ListenerFactory();
            // The same port setting is read by the UI to show the address.
            listenerFactory.setPort(port);
            listenerFactory.setIdleTimeout(timeout);
            // Passive mode on any free port, announced with the address the client reached.
            DataConnectionConfigurationFactory dataFactory = new DataConnectionConfigurationFactory();
            listenerFactory.setDataConnectionConfiguration(dataFactory.createDataConnectionConfiguration());
            serverFactory.addListener("default", listenerFactory.createListener());

            ConnectionConfigFactory connectionFactory = new ConnectionConfigFactory();
            // Anonymous login is switched off whenever a password was decrypted, so only USERNAME
            // with that password can log in.
            connectionFactory.setAnonymousLoginEnabled(password == null);
            serverFactory.setConnectionConfig(connectionFactory.createConnectionConfig());

            UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
            BaseUser user = new BaseUser();
            // A single user is defined, named either USERNAME or ANONYMOUS, whose home is the
            // chosen folder.
            if (password != null) {
                user.setName(USERNAME);
                user.setPassword(password);
            } else {
                user.setName(ANONYMOUS);
            }
            user.setHomeDirectory(home);
            // The user's idle limit matches the listener's, so both use the clamped value; -5, for
            // example, becomes 0.
            user.setMaxIdleTime(timeout);
            List<Authority> authorities = new ArrayList<>();
            // WritePermission is the only authority given, so the one user can upload to the
            // shared folder as well as read from it.
            authorities.add(new WritePermission());
            user.setAuthorities(authorities);
            userManager.save(user);
            serverFactory.setUserManager(userManager);

            FtpServer server = serverFactory.createServer();
            server.start();
            // The field and the flag are set only after start returns, so a throwing start leaves
            // both in their cleared state.
            mServer = server;
            sRunning = true;
            Flog.d(TAG, "started on port " + port + " home " + home);
            return true;
        } catch (Exception e) {
            Flog.d(TAG, "start failed: " + e);
            return false;
        }
    }

    private void stopServer() {
        if (mServer != null) {
            mServer.stop();
            mServer = null;
            Flog.d(TAG, "stopped");
        }
        // Cleared even when no server was running, so the flag reads false after any stop.
        sRunning = false;
    }

    private void notifyState() {
        // The callback reports sRunning as it is at that moment, so it reads false during a
        // restart's stop and after a failed start.
        if (sListener != null) {
            sListener.onFTPStateChanged(sRunning);
        }
    }
}
