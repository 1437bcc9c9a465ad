/*
 * Checks that PalmID.init runs end to end on a fresh device. Before init the instance is an
 * UninitializedPalmId. The PalmIdImpl that init returns becomes the instance, and init submits an
 * "sdk_init" event carrying the appid. Work left pending by init configures XNManager and
 * PalmConstants once the device settles. A PALM_ID_CHANGE broadcast sent while signed out then
 * reaches logged listeners as a single false.
 */
package app.palm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import app.palm.Device;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Device.newDevice();
    }

    @Test
    public void initBuildsTheImplementationRunsTheBackgroundInitAndRegistersTheReceivers() throws Exception {
        assertTrue(PalmID.instance(app) instanceof UninitializedPalmId);

        PalmID palmID = PalmID.init(app, new PalmAuthParam.Builder().setAppid("app-1").setServerMode(2).build());
        PalmIdImpl impl = (PalmIdImpl) palmID;
        assertSame(palmID, PalmID.instance(app));
        // No setAppProcess was given, so the impl counts as the main process, and fullSdk stays
        // false.
        assertTrue(impl.mainProcess);
        assertFalse(impl.fullSdk);
        // The event is read at index 0, so this relies on sdk_init being the first event submitted
        // on this device.
        assertEquals("sdk_init", AthenaCust.SUBMITTED.get(0).event);
        assertEquals("app-1", AthenaCust.SUBMITTED.get(0).bundle.getString("appid"));

        // The XNManager and server-mode checks come after settle because init sets them in pending
        // work, not before it returns.
        Device.settle();
        assertEquals("app-1", XNManager.getInstance().appId);
        assertEquals(2, XNManager.getInstance().serverMode);
        assertTrue(XNManager.getInstance().liteMode);
        assertEquals(2, PalmConstants.SERVER_MODE);

        // Signed out, a local account change ends in a silent logout that logged listeners hear.
        final List<Boolean> heard = new ArrayList<>();
        palmID.addLoggedListener(heard::add);
        // The intent carries no extras; the assertion waits for settle so any queued handling of
        // the broadcast has run.
        app.sendBroadcast(new Intent("intent.action.PALM_ID_CHANGE"));
        Device.settle();
        assertEquals(List.of(false), heard);
    }
}
