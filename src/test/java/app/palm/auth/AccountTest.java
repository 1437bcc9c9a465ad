/*
 * Each test starts a fresh device and process and inits the SDK with appid app-1. Sign-in goes
 * through the deprecated authorize, which runs the in-app login flow. The tests check the listener
 * outcome, that a second process reads the stored session through the content provider, that the
 * login record and the last verify time agree, and which account screens start activities or
 * dialogs.
 */
package app.palm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import app.palm.Device;
import app.palm.Recorder;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.PalmAccProvider;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AccountApp;
import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Application app;
    private PalmID palmID;

    @Before
    public void setUp() throws Exception {
        app = Device.newDevice();
        palmID = PalmID.init(app, new PalmAuthParam.Builder().setAppid("app-1").build());
        // Lets init's background work finish before any test begins.
        Device.settle();
    }

    /**
     * Signs in with its own param, appid app-2, and settles before returning, so heard already
     * holds the outcome.
     */
    private Recorder<Void> authorizeInApp() throws Exception {
        Recorder<Void> listener = new Recorder<>();
        palmID.authorize(new PalmAuthParam.Builder().setAppid("app-2").build(), listener);
        Device.settle();
        return listener;
    }

    @Test
    public void theDeprecatedAuthorizeSignsInThroughTheInAppFlow() throws Exception {
        // With no account registered on the account server, the flow ends in cancel rather than
        // failure.
        assertEquals(List.of("cancel"), authorizeInApp().heard);

        AccountServer.register(Device.ACCOUNT);
        Recorder<Void> listener = authorizeInApp();
        assertEquals(List.of("success"), listener.heard);
        assertEquals("ada", listener.result.getUserName());
        // The listener's access token is the one the SDK now returns from getToken.
        assertEquals(palmID.getToken(), listener.result.getAccessToken());
    }

    @Test
    public void anotherProcessReadsTheSessionThroughTheProvider() throws Exception {
        AccountServer.register(Device.ACCOUNT);
        authorizeInApp();
        String token = palmID.getToken();

        // newProcess clears the singletons, so the next init builds a new implementation as
        // another process would, and the provider is registered so reads can go through it.
        Device.newProcess();
        Robolectric.setupContentProvider(PalmAccProvider.class, PalmAccProvider.getAuthority(app));
        // setAppProcess names a process other than the current one, and the next assert shows this
        // makes mainProcess false.
        palmID = PalmID.init(app, new PalmAuthParam.Builder().setAppid("app-1").setAppProcess("app:other").build());
        assertFalse(((PalmIdImpl) palmID).mainProcess);
        assertEquals(token, palmID.getToken());
        assertEquals("Ada", palmID.getProfile().nickname);
        assertTrue(palmID.isLoggedIn());
    }

    @Test
    public void loginRecordAndLastVerifyTime() throws Exception {
        AccountServer.register(Device.ACCOUNT);
        authorizeInApp();
        Recorder<PalmID.LoginRecord> record = new Recorder<>();
        palmID.getLoginRecord(record);
        Recorder<Long> time = new Recorder<>();
        palmID.getLastVerifyTime(time);

        // The record carries the build model as its device, and the last verify time equals its
        // loginTime.
        assertEquals(Build.MODEL, record.value.device);
        assertTrue(record.value.loginTime > 0);
        assertEquals(record.value.loginTime, time.value.longValue());
        // Null listeners are passed as well; the test passes only if both calls return without
        // throwing.
        palmID.getLoginRecord(null);
        palmID.getLastVerifyTime(null);
    }

    @Test
    public void accountScreensOpenInTheAccountApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        palmID.openPalmCenter(activity, null);
        assertEquals(AccountApp.PACKAGE, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        palmID.openUserProfile(activity, null);
        assertEquals("com.transsion.xuanniao.account.center.view.PersonInfoActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        palmID.showBindPhoneDialog(activity);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // With a null activity, and for openBindingPhone here, no activity is started, so nothing
        // follows the intents already taken.
        palmID.openPalmCenter(null, null);
        palmID.openBindingPhone(activity, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
