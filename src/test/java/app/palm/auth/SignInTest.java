/*
 * Exercises PalmID.authorize against an account app installed at a chosen version, reporting a
 * chosen signed-in account, with Device.ACCOUNT registered on AccountServer. Each test initialises
 * the SDK with appid "app-1", then reads the outcome from a Recorder whose heard list holds
 * "success" or "failure <code>". The tests cover the interactive path and the silent path
 * (authorize with true), numeric version comparison and the failure codes. They also cover the
 * in-app fallback that fullSdk enables, delivery to an intent activity instead of the listener,
 * and an SDK configured for another process.
 */
package app.palm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import app.palm.Device;
import app.palm.Recorder;
import app.palm.auth2.AuthResponse;
import app.palm.auth2.AuthService;
import app.sdk.storage.StoreHelper;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountApp;
import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Application app;
    private PalmID palmID;

    @Before
    public void setUp() throws Exception {
        app = Device.newDevice();
        // The profile fields asserted after sign-in come from this registered account string.
        AccountServer.register(Device.ACCOUNT);
    }

    /**
     * Settling here lets init's pending work finish before a test installs the app or calls
     * authorize.
     */
    private void init(PalmAuthParam.Builder param) throws InterruptedException {
        palmID = PalmID.init(app, param.setAppid("app-1").build());
        Device.settle();
    }

    @Test
    public void signInThroughTheAccountApp() throws Exception {
        init(new PalmAuthParam.Builder());
        Device.installAccountApp(app, "1.0.2.05");
        AccountApp.signedInId = "xn-1";
        List<Boolean> logged = new ArrayList<>();
        palmID.addLoggedListener(logged::add);

        Recorder<Void> listener = new Recorder<>();
        palmID.authorize(app, listener);
        Device.settle();

        assertEquals(List.of("success"), listener.heard);
        assertEquals("Ada", listener.result.getNickName());
        assertEquals("ada", listener.result.getUserName());
        assertEquals(palmID.getToken(), listener.result.getAccessToken());
        assertTrue(palmID.isLoggedIn());
        assertEquals("Ada", palmID.getProfile().nickname);
        assertEquals("https://a/1.png", palmID.getProfile().avatarUrl);
        // The logged listener hears exactly one true for the sign-in.
        assertEquals(List.of(true), logged);
        // A successful sign-in stores the link to the account app: linked_pkg is its package and
        // linked_id is AccountApp.linkedId of the signed-in id.
        assertEquals(AccountApp.PACKAGE, StoreHelper.getInstance(app).storeManager.loadString("linked_pkg"));
        assertEquals(AccountApp.linkedId("xn-1"), StoreHelper.getInstance(app).storeManager.loadString("linked_id"));

        // Signed in, the answer comes at once from the session.
        Recorder<Void> again = new Recorder<>();
        // No settle before the assertions: once signed in, authorize answers the listener before
        // returning.
        palmID.authorize(app, again);
        assertEquals(List.of("success"), again.heard);
        assertEquals(palmID.getToken(), again.result.getAccessToken());
    }

    @Test
    public void silentSignInNeedsAccountAppVersion1_0_2_05AndItsSignIn() throws Exception {
        init(new PalmAuthParam.Builder());
        Device.installAccountApp(app, "1.0.2.04");
        AccountApp.signedInId = "xn-1";
        Recorder<Void> old = new Recorder<>();
        palmID.authorize(app, true, old);
        Device.settle();
        assertEquals(List.of("failure 40102"), old.heard);

        Device.installAccountApp(app, "1.0.2.05");
        AccountApp.signedInId = null;
        Recorder<Void> signedOut = new Recorder<>();
        palmID.authorize(app, true, signedOut);
        Device.settle();
        assertEquals(List.of("failure 40105"), signedOut.heard);

        AccountApp.signedInId = "xn-1";
        Recorder<Void> silent = new Recorder<>();
        palmID.authorize(app, true, silent);
        Device.settle();
        assertEquals(List.of("success"), silent.heard);
        assertTrue(palmID.isLoggedIn());
    }

    @Test
    public void accountAppVersionsCompareAsNumbers() throws Exception {
        init(new PalmAuthParam.Builder());
        Device.installAccountApp(app, "1.0.10");
        Recorder<Void> silent = new Recorder<>();
        palmID.authorize(app, true, silent);
        Device.settle();
        assertEquals(List.of("failure 40105"), silent.heard);

        Device.installAccountApp(app, "1.0.0.10");
        AccountApp.signedInId = "xn-1";
        Recorder<Void> listener = new Recorder<>();
        palmID.authorize(app, listener);
        Device.settle();
        assertEquals(List.of("success"), listener.heard);
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        init(new PalmAuthParam.Builder());
        Recorder<Void> noApp = new Recorder<>();
        palmID.authorize(app, noApp);
        Device.settle();
        assertEquals(List.of("failure 40102"), noApp.heard);

        Device.installAccountApp(app, "1.0.2.05");
        Recorder<Void> appSignedOut = new Recorder<>();
        palmID.authorize(app, appSignedOut);
        Device.settle();
        assertEquals(List.of("failure 40105"), appSignedOut.heard);

        // Marks the default network inactive through the Robolectric shadow; the offline failure
        // is asserted without settling, so it is reported before authorize returns.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        Recorder<Void> offline = new Recorder<>();
        palmID.authorize(app, offline);
        assertEquals(List.of("failure 40103"), offline.heard);
    }

    @Test
    public void code49999FallsBackToTheInAppFlowWithTheFullSdk() throws Exception {
        init(new PalmAuthParam.Builder());
        Device.installAccountApp(app, "1.0.2.05");
        // Binding with Device.authIntent() now connects to this service under the account app's
        // package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Device.authIntent(),
                new ComponentName(AccountApp.PACKAGE, "AuthService"), new AuthService.AuthServiceStub() {
                    @Override
                    public void authorize(Bundle extras, AuthResponse callback) throws android.os.RemoteException {
                        Bundle result = new Bundle();
                        result.putInt("error_code", 49999);
                        callback.onAuthResult(result);
                    }

                    @Override
                    public void refreshAuth(Bundle extras, AuthResponse callback) {
                    }
                });
        Recorder<Void> noInAppFlow = new Recorder<>();
        palmID.authorize(app, noInAppFlow);
        Device.settle();
        assertEquals(List.of("failure 49999"), noInAppFlow.heard);

        ((PalmIdImpl) palmID).fullSdk = true;

        Recorder<Void> listener = new Recorder<>();
        palmID.authorize(app, listener);
        Device.settle();

        assertEquals(List.of("success"), listener.heard);
        assertEquals("Ada", listener.result.getNickName());
        assertTrue(palmID.isLoggedIn());
    }

    @Test
    public void anIntentActivityGetsTheResultInsteadOfTheListener() throws Exception {
        // With setIntentActivity the listener hears nothing. The started intent names app.Landing
        // and carries token_info and user_info as JSON, with access_token equal to getToken and
        // the signed-in userName.
        init(new PalmAuthParam.Builder().setIntentActivity("app.Landing"));
        Device.installAccountApp(app, "1.0.2.05");
        AccountApp.signedInId = "xn-1";

        Recorder<Void> listener = new Recorder<>();
        palmID.authorize(app, listener);
        Device.settle();

        assertTrue(listener.heard.isEmpty());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("app.Landing", started.getComponent().getClassName());
        assertEquals(palmID.getToken(), new JSONObject(started.getStringExtra("token_info")).getString("access_token"));
        assertEquals("ada", new JSONObject(started.getStringExtra("user_info")).getString("userName"));
    }

    @Test
    public void otherProcessesMayNotLogOutOrListen() throws Exception {
        // Configured with setAppProcess("app:other"), logout fails at once with 40106.
        // listenPalmAppStatus then reports nothing and neither starts nor binds a service.
        init(new PalmAuthParam.Builder().setAppProcess("app:other"));
        Device.installAccountApp(app, "1.0.2.05");
        Recorder<Boolean> logout = new Recorder<>();
        palmID.logout(logout);
        assertEquals(List.of("failure 40106"), logout.heard);

        Recorder<Void> status = new Recorder<>();
        palmID.listenPalmAppStatus(status);
        Device.settle();
        assertTrue(status.heard.isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // With the in-app flow but no auth service to bind, the failure still reaches the listener.
        ((PalmIdImpl) palmID).fullSdk = true;
        // Binding for the PALM_ACCOUNT_AUTH action now fails, so the in-app flow reports 40102 to
        // the listener.
        shadowOf(app).declareActionUnbindable("intent.action.PALM_ACCOUNT_AUTH");
        Recorder<Void> unbound = new Recorder<>();
        palmID.authorize(app, unbound);
        Device.settle();
        assertEquals(List.of("failure 40102"), unbound.heard);
    }
}
