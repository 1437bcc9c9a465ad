/*
 * Each test runs the cloud server from the test config file, points the SDK's cloud host at it and
 * stops it afterwards. The first test checks that init caches the cloud config in the palm_config
 * preferences and that a new process right after does not fetch it again. The second checks that
 * callOpenApi forwards params and the app id, and maps a blank token, an empty URL or an
 * unreachable server to failure codes. The third checks that device info gains the advertising id
 * only once the store app and the advertising service are present.
 */
package app.palm.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import app.palm.Device;
import app.palm.Recorder;
import app.palm.auth.http.HttpClient;
import app.palm.log.PalmUtils;
import app.palm.log.SharedExecutor;
import app.sdk.storage.PalmConfigBridge;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdIdService;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private final Path config = Paths.get("src/test/resources/cloud-config.json");
    private Application app;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        app = Device.newDevice();
        server = new CloudServer(0, config);
        HttpClient.getInstance().cloudHost = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PalmID init() throws Exception {
        PalmID palmID = PalmID.init(app, new PalmAuthParam.Builder().setAppid("app-1").build());
        Device.settle();
        return palmID;
    }

    @Test
    public void initCachesTheCloudConfigOnceADayForWebPages() throws Exception {
        // Before init the bridge has no cached config.
        assertEquals("", new PalmConfigBridge(app).getPalmCloudConfig());
        init();

        SharedPreferences prefs = app.getSharedPreferences("palm_config", Context.MODE_PRIVATE);
        assertEquals(new String(Files.readAllBytes(config)), new PalmConfigBridge(app).getPalmCloudConfig());
        assertEquals("{\"tech.palm.id\":\"1\"}", prefs.getString("palm_app_array", null));
        // The update time must fall within the last minute, showing init has just written it.
        assertTrue(System.currentTimeMillis() - prefs.getLong("palm_update_time", 0) < 60000);
        assertEquals(1, server.configRequests.get());

        // A new process resets the cloud host to the unreachable default, so it is pointed at the
        // server again; the request count staying at 1 shows the cached config was reused.
        Device.newProcess();
        HttpClient.getInstance().cloudHost = server.url();
        init();
        assertEquals(1, server.configRequests.get());
    }

    @Test
    public void openApiCallsCarryTheTokenAndAppId() throws Exception {
        PalmID palmID = init();
        Recorder<String> answer = new Recorder<>();
        // The value "a b&c" must come back intact, so the space and ampersand survive query
        // encoding; the echoed JSON also carries the Client-ID header.
        palmID.callOpenApi(server.url() + "/open/profile", "token-1", Map.of("q", "a b&c"), answer);
        Device.settle();
        assertEquals(List.of("success"), answer.heard);
        JSONObject body = new JSONObject(answer.value);
        assertEquals("a b&c", body.getString("q"));
        assertEquals("app-1", body.getString("Client-ID"));

        Recorder<String> blankToken = new Recorder<>();
        // A token of a single space ends in failure 401.
        palmID.callOpenApi(server.url() + "/open/profile", " ", null, blankToken);
        Device.settle();
        assertEquals(List.of("failure 401"), blankToken.heard);

        Recorder<String> noUrl = new Recorder<>();
        palmID.callOpenApi("", "token-1", null, noUrl);
        // An empty URL fails with 40101 straight away; no settle is needed before the check.
        assertEquals(List.of("failure 40101"), noUrl.heard);

        // Once the server has stopped, the connection fails, and the asynchronous request maps
        // that I/O error to 40104.
        server.stop();
        Recorder<String> unreachable = new Recorder<>();
        palmID.callOpenApi(server.url() + "/open/profile", "token-1", null, unreachable);
        Device.settle();
        assertEquals(List.of("failure 40104"), unreachable.heard);
    }

    @Test
    public void deviceInfoHasTheAdvertisingIdOnlyWithTheStoreApp() throws Exception {
        // Without the store app installed, the gaid key is absent.
        assertFalse(collectDeviceInfo().containsKey("gaid"));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        // Binding the advertising-id service intent now reaches an AdIdService that reports ad-1.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdIdService"), new AdIdService("ad-1", false));
        assertEquals("ad-1", collectDeviceInfo().get("gaid"));
    }

    private Map<String, Object> collectDeviceInfo() throws Exception {
        // Runs on the shared executor while settle keeps the main looper turning, so
        // service-binding callbacks are delivered before get returns.
        Future<Map<String, Object>> info = SharedExecutor.getInstance().executor.submit(() -> PalmUtils.collectDeviceInfo(app));
        Device.settle();
        return info.get();
    }
}
