/*
 * Sets up a simulated device, then calls the public API in a fixed order: authorize, getProfile,
 * callOpenApi with the stored token, logout and isLoggedIn. After each asynchronous call comes
 * Device.settle, which runs main-looper callbacks until the SDK's background executor is idle, so
 * the next step sees the result of the previous one. The cloud server is created before init and
 * stopped in finally, so an AssertionError thrown from a listener still stops it.
 */
package example;

import android.app.Application;

import app.palm.Device;
import app.palm.auth.http.HttpClient;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.data.PalmAuthResult;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountApp;
import standin.AccountServer;
import standin.CloudServer;

/**
 * An app using the library on Robolectric, its host here: the device is played first, then the
 * app calls PalmID and prints what each call gives back. A failure reported to a listener ends
 * the run.
 */
@RunWith(RobolectricTestRunner.class)
public class PalmIdExample {

    @Test
    public void run() throws Exception {
        // The device: the account app with an account signed in, and the cloud server.
        Application app = Device.newDevice();
        // The version string goes into the account app's palm_sdk_version meta-data, and its auth
        // service and provider are registered for binds and queries.
        Device.installAccountApp(app, "1.0.2.05");
        AccountServer.register("{\"xuanniaoId\":\"xn-42\",\"nickName\":\"Grace\",\"userName\":\"grace\",\"avatarUrl\":\"https://a/42.png\"}");
        // Matches the xuanniaoId registered just above, so the account app has that account signed
        // in.
        AccountApp.signedInId = "xn-42";
        CloudServer server = new CloudServer(0, Paths.get("example/cloud-config.json"));
        // Replaces the default cloud host with the server's own url, so the SDK's cloud requests
        // reach it.
        HttpClient.getInstance().cloudHost = server.url();
        try {
            // The app.
            PalmID.init(app, new PalmAuthParam.Builder().setAppid("example-app").build());
            PalmID palmID = PalmID.instance(app);

            palmID.authorize(app, new PalmID.IPalmAuthListener() {
                @Override
                public void onSuccess(PalmAuthResult result) {
                    System.out.println("authorize: signed in as " + result.getUserName() + ", token " + result.getAccessToken());
                }

                @Override
                public void onCancel() {
                    throw new AssertionError("authorize: cancelled");
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    throw new AssertionError("authorize: " + errorCode + " " + errorMessage);
                }
            });
            // Without settling, the asynchronous onSuccess would not have run yet, and getProfile
            // would run before the sign-in finished.
            Device.settle();

            PalmID.Profile profile = palmID.getProfile();
            System.out.println("getProfile: " + profile.nickname + " (" + profile.username + ")");

            // The token read back from the sign-in is passed in explicitly, and the Printer prints
            // the response body or ends the run.
            palmID.callOpenApi(server.url() + "/open/greeting", palmID.getToken(), Map.of("say", "hello"), new Printer<String>("callOpenApi"));
            Device.settle();

            palmID.logout(new Printer<Boolean>("logout"));
            Device.settle();
            // Printed only after logout has settled, so it shows the session state after logout.
            System.out.println("isLoggedIn: " + palmID.isLoggedIn());
        } finally {
            server.stop();
        }
    }

    /**
     * One listener type for every IPalmApiListener call. It prints the result tagged with the call
     * name and turns any failure into an AssertionError.
     */
    private static class Printer<T> implements PalmID.IPalmApiListener<T> {
        private final String call;

        Printer(String call) {
            this.call = call;
        }

        @Override
        public void onSuccess(T result) {
            System.out.println(call + ": " + result);
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
            throw new AssertionError(call + ": " + errorCode + " " + errorMessage);
        }
    }
}
