package app.palm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;

/**
 * Plays the device for the tests: a fresh process for each test, and waiting for the SDK's
 * background work and main-looper callbacks.
 */
public final class Device {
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
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        AccountServer.reset();
        AthenaCust.SUBMITTED.clear();
        HttpClient.getInstance().cloudHost = "http://127.0.0.1:9";
        return RuntimeEnvironment.getApplication();
    }

    /** Runs main-looper callbacks until the SDK's background threads are done. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) SharedExecutor.getInstance().executor;
        long deadline = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            assertTrue("background work did not end", System.currentTimeMillis() < deadline);
        } while (executor.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
    }
}
