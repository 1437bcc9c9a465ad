package app.palm.auth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.palm.Device;
import app.palm.Recorder;
import app.sdk.storage.StoreHelper;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountApp;
import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountChangeTest {
    /**
     * A second account, for xn-2, which the account app is switched to in the status and
     * local-change tests.
     */
    private static final String OTHER = "{\"xuanniaoId\":\"xn-2\",\"nickName\":\"Bo\",\"userName\":\"bo\",\"avatarUrl\":\"https://a/2.png\"}";

    private Application app;
    private PalmID palmID;

    @Before
    public void setUp() throws Exception {
        app = Device.newDevice();
        AccountServer.register(Device.ACCOUNT);
        AccountServer.register(OTHER);
        Device.installAccountApp(app, "1.0.2.05");
        AccountApp.signedInId = "xn-1";
    }

    /** Initialises the SDK and signs in through the account app. */
    private void signIn(PalmAuthParam.Builder param) throws InterruptedException {
        palmID = PalmID.init(app, param.setAppid("app-1").build());
        // The Recorder is not read; signIn instead asserts isLoggedIn after settling.
        palmID.authorize(app, new Recorder<Void>());
        Device.settle();
        assertTrue(palmID.isLoggedIn());
    }

    @Test
    public void statusListenerHearsWhetherTheAppStillHasTheLinkedAccount() throws Exception {
        signIn(new PalmAuthParam.Builder());
        Recorder<Void> same = new Recorder<>();
        palmID.listenPalmAppStatus(same);
        Device.settle();
        assertEquals(List.of("signIn 100"), same.heard);

        AccountApp.signedInId = "xn-2";
        Recorder<Void> switched = new Recorder<>();
        palmID.listenPalmAppStatus(switched);
        Device.settle();
        assertEquals(List.of("signOut -104"), switched.heard);

        AccountApp.signedInId = null;
        Recorder<Void> signedOut = new Recorder<>();
        palmID.listenPalmAppStatus(signedOut);
        Device.settle();
        assertEquals(List.of("signOut -102"), signedOut.heard);
    }

    @Test
    public void statusListenerHears109WhenTheAppCannotBeBound() throws Exception {
        signIn(new PalmAuthParam.Builder());
        // When the auth action cannot be bound, the status listener hears "signOut -109".
        shadowOf(app).declareActionUnbindable("intent.action.PALM_ACCOUNT_AUTH");
        Recorder<Void> listener = new Recorder<>();
        palmID.listenPalmAppStatus(listener);
        Device.settle();
        assertEquals(List.of("signOut -109"), listener.heard);
    }

    @Test
    public void logoutEndsTheSessionAndTheLink() throws Exception {
        signIn(new PalmAuthParam.Builder());
        List<Boolean> logged = new ArrayList<>();
        palmID.addLoggedListener(logged::add);

        Recorder<Boolean> listener = new Recorder<>();
        palmID.logout(listener);
        Device.settle();

        assertEquals(List.of("success"), listener.heard);
        assertEquals(Boolean.TRUE, listener.value);
        assertFalse(palmID.isLoggedIn());
        assertEquals("", StoreHelper.getInstance(app).storeManager.loadString("linked_id"));
        assertEquals("", StoreHelper.getInstance(app).storeManager.loadString("linked_pkg"));
        assertEquals(List.of(false), logged);

        Recorder<Boolean> again = new Recorder<>();
        // Already signed out, a second logout reports success before any settle.
        palmID.logout(again);
        assertEquals(List.of("success"), again.heard);
    }

    @Test
    public void osSignInFollowsTheAccountApp() throws Exception {
        // No authorize and no settle: isOSLoggedIn follows AccountApp.signedInId directly, true
        // for xn-1 and false right after it becomes null.
        palmID = PalmID.init(app, new PalmAuthParam.Builder().setAppid("app-1").build());
        assertTrue(palmID.isOSLoggedIn());
        AccountApp.signedInId = null;
        assertFalse(palmID.isOSLoggedIn());
    }

    @Test
    public void aLocalAccountChangeSignsOutAnotherAccountAndRefreshesTheSameOne() throws Exception {
        signIn(new PalmAuthParam.Builder());
        List<String> profiles = new ArrayList<>();
        palmID.addProfileListener(profile -> profiles.add(profile.nickname));

        app.sendBroadcast(new Intent("intent.action.PALM_ID_CHANGE").putExtra("is_local", true));
        Device.settle();
        assertEquals(List.of("Ada"), profiles);
        assertTrue(palmID.isLoggedIn());

        // The account app has linked another account meanwhile.
        StoreHelper.getInstance(app).storeManager.saveString("linked_id", AccountApp.linkedId("xn-2"));
        app.sendBroadcast(new Intent("intent.action.PALM_ID_CHANGE").putExtra("is_local", true));
        Device.settle();
        assertFalse(palmID.isLoggedIn());
    }

    @Test
    public void aRemoteChangeRebindsTheLinkedAppAndFetchesTheProfile() throws Exception {
        // Registering the edited account string changes the nickname the server returns. After a
        // remote change the new nickname is read, and an AuthServiceConnection2 has been unbound.
        signIn(new PalmAuthParam.Builder().setBindTransID(true));
        AccountServer.register(Device.ACCOUNT.replace("Ada", "Ada L."));
        app.sendBroadcast(new Intent("intent.action.PALM_ID_CHANGE").putExtra("is_local", false));
        Device.settle();

        assertEquals("Ada L.", palmID.getProfile().nickname);
        assertTrue(shadowOf(app).getUnboundServiceConnections().stream().anyMatch(c -> c instanceof AuthServiceConnection2));
    }

    @Test
    public void initWhileSignedInRebindsTheAppAndFetchesAChangedProfile() throws Exception {
        signIn(new PalmAuthParam.Builder().setBindTransID(true));
        // The account's name changes on the server, and the app starts again.
        AccountServer.register(Device.ACCOUNT.replace("Ada", "Ada L."));
        // A new process followed by init alone, with no authorize, picks up the changed nickname
        // and binds and releases the account app.
        Device.newProcess();
        palmID = PalmID.init(app, new PalmAuthParam.Builder().setAppid("app-1").setBindTransID(true).build());
        Device.settle();

        assertEquals("Ada L.", palmID.getProfile().nickname);
        assertTrue(shadowOf(app).getUnboundServiceConnections().stream().anyMatch(c -> c instanceof AuthServiceConnection2));
    }
}
