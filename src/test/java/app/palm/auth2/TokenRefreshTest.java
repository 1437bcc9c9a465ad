/*
 * Covers token refresh and the exchange of legacy tokens. The registered account carries a
 * tudcToken of "legacy-1", the value the legacy test stores. signIn uses the authorize overload
 * that takes a PalmAuthParam and returns the resulting token.
 */
package app.palm.auth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.palm.Device;
import app.palm.Recorder;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;

import java.util.List;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {
    private Application app;
    private PalmID palmID;

    @Before
    public void setUp() throws Exception {
        app = Device.newDevice();
        // Replacing "}" inserts the tudcToken field into the account string.
        AccountServer.register(Device.ACCOUNT.replace("}", ",\"tudcToken\":\"legacy-1\"}"));
    }

    private void init(PalmAuthParam.Builder param) throws InterruptedException {
        palmID = PalmID.init(app, param.setAppid("app-1").build());
        Device.settle();
    }

    /** Signs in through the in-app flow. */
    private String signIn() throws InterruptedException {
        // No account app is installed in these tests; this overload signs in with the param alone.
        palmID.authorize(new PalmAuthParam.Builder().setAppid("app-1").build(), new Recorder<Void>());
        Device.settle();
        return palmID.getToken();
    }

    @Test
    public void refreshGivesANewTokenWhileSignedIn() throws Exception {
        init(new PalmAuthParam.Builder());
        Recorder<String> signedOut = new Recorder<>();
        palmID.refreshToken(signedOut);
        Device.settle();
        assertEquals(List.of("failure 40105"), signedOut.heard);

        String old = signIn();
        Recorder<String> listener = new Recorder<>();
        palmID.refreshToken(listener);
        Device.settle();
        assertEquals(List.of("success"), listener.heard);
        assertNotEquals(old, listener.value);
        assertEquals(listener.value, palmID.getToken());
    }

    @Test
    public void aLegacyTokenIsExchangedOnceAndCleared() throws Exception {
        // A token and openid kept in preferences named "legacy" with setTudc(true, "legacy") give
        // a session at init, and the stored token is left as "".
        app.getSharedPreferences("legacy", Context.MODE_PRIVATE).edit()
                .putString("token", "legacy-1").putLong("openid", 7).commit();
        init(new PalmAuthParam.Builder().setTudc(true, "legacy"));
        assertTrue(palmID.isLoggedIn());
        assertEquals("", app.getSharedPreferences("legacy", Context.MODE_PRIVATE).getString("token", null));

        // A legacy token in the tray preferences, in a new process signed out.
        palmID.logout(true, null);
        Device.settle();
        app.getSharedPreferences(AppPreferences.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("TOKEN", "legacy-1").putLong("OPENID", 7).commit();
        Device.newProcess();
        // setTudc(true, "") reads TOKEN and OPENID from the tray preferences instead; after the
        // exchange that file is empty.
        init(new PalmAuthParam.Builder().setTudc(true, ""));
        assertTrue(palmID.isLoggedIn());
        assertTrue(app.getSharedPreferences(AppPreferences.PREFS_NAME, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void theClockAndConnectivityTriggerRefreshes() throws Exception {
        init(new PalmAuthParam.Builder());
        String token = signIn();
        // Four TIME_TICK broadcasts after sign-in leave the token unchanged; the fifth gives a new
        // one.
        for (int tick = 1; tick <= 4; tick++) {
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        }
        Device.settle();
        assertEquals(token, palmID.getToken());
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Device.settle();
        assertNotEquals(token, palmID.getToken());

        token = palmID.getToken();
        // The first CONNECTIVITY_ACTION leaves the token as it is; the second one refreshes it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.settle();
        assertEquals(token, palmID.getToken());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.settle();
        assertNotEquals(token, palmID.getToken());
    }
}
