package app.palm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.palm.auth.http.HttpClient;
import app.palm.auth.util.TokenManager;
import app.palm.auth2.TokenRefresher;
import app.palm.log.SharedExecutor;
import app.sdk.storage.StoreHelper;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AccountApp;
import standin.AccountServer;

/**
 * Plays the device for the tests: a fresh process for each test, and waiting for the SDK's
 * background work and main-looper callbacks.
 */
public final class Device {
    /**
     * The account the tests register, whose xuanniaoId is xn-1.
     */
    public static final String ACCOUNT = "{\"xuanniaoId\":\"xn-1\",\"nickName\":\"Ada\",\"userName\":\"ada\",\"avatarUrl\":\"https://a/1.png\"}";

    private Device() {
    }

    /**
     * Robolectric keeps static fields between tests: the singletons start again, as in a new
     * process. The cloud host points at this machine, where nothing answers unless a test starts
     * the cloud server stand-in.
     */
    public static Application newProcess() throws Exception {
        PalmID.instance = null;
        XNManager.instance = null;
        TokenRefresher.instance = null;
        StoreHelper.instance = null;
        TokenManager.instance = null;
        // LocalBroadcastManager keeps its singleton in this private static field. Clearing it
        // drops the receivers registered by the previous test.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        AthenaCust.SUBMITTED.clear();
        HttpClient.getInstance().cloudHost = "http://127.0.0.1:9";
        return RuntimeEnvironment.getApplication();
    }

    /** A new process on a device whose account server and account app know no one. */
    public static Application newDevice() throws Exception {
        // The account server is cleared before the new process starts, so no account carries over
        // from an earlier test.
        AccountServer.reset();
        AccountApp.signedInId = null;
        return newProcess();
    }

    /**
     * Installs the account app with that SDK version in its meta-data, answering binds with its
     * auth service and queries with its provider.
     */
    public static void installAccountApp(Application app, String sdkVersion) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = AccountApp.PACKAGE;
        applicationInfo.metaData = new Bundle();
        applicationInfo.metaData.putString("palm_sdk_version", sdkVersion);
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = AccountApp.PACKAGE;
        packageInfo.applicationInfo = applicationInfo;
        // After this, the package manager reports the account app and its meta-data.
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(authIntent(),
                new ComponentName(AccountApp.PACKAGE, "AuthService"), new AccountApp.Service());
        Robolectric.setupContentProvider(AccountApp.Provider.class, AccountApp.AUTHORITY);
        // As on a device, unbinding does not report the connection as lost.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** The intent the SDK binds the account app's auth service with. */
    public static Intent authIntent() {
        return new Intent("intent.action.PALM_ACCOUNT_AUTH").setPackage(AccountApp.PACKAGE);
    }

    /** Runs main-looper callbacks until the SDK's background threads are done. */
    public static void settle() throws InterruptedException {
        // This cast assumes the shared executor is a ThreadPoolExecutor, because the task counts
        // come from it.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) SharedExecutor.getInstance().executor;
        // The deadline equals HttpClient's 15-second timeouts, so a hung request fails the
        // assertion instead of blocking the test.
        long deadline = System.currentTimeMillis() + 15000;
        do {
            // Main-looper callbacks may submit more background work, so idling and checking repeat
            // until both sides are quiet.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            assertTrue("background work did not end", System.currentTimeMillis() < deadline);
        } while (executor.getCompletedTaskCount() < executor.getTaskCount() || !shadowOf(Looper.getMainLooper()).isIdle());
    }
}
