/*
 * Holds the arguments of one deprecated authorize call. When run, it wraps them in a
 * PalmAuthRequest together with the implementation's fullSdk flag and an AuthResultCallback over
 * this whole object. It then hands the request to the PalmAuthManager for the app context, so the
 * listener and bundle reach the callback through this state.
 */
package app.palm.auth;

import android.os.Bundle;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;

/**
 * Runs the deprecated authorize(PalmAuthParam, listener): the in-app login flow for that param,
 * answered through AuthResultCallback.
 */
public class AuthRequestState implements Runnable {
    public final PalmIdImpl palmId;
    public final PalmAuthParam authParam;
    public final PalmID.IPalmAuthListener listener;
    public final Bundle bundle;

    public AuthRequestState(PalmIdImpl palmId, PalmAuthParam authParam, PalmID.IPalmAuthListener listener, Bundle bundle) {
        this.palmId = palmId;
        this.authParam = authParam;
        this.listener = listener;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        PalmAuthRequest request = new PalmAuthRequest(authParam, palmId.fullSdk, new AuthResultCallback(this));
        PalmAuthManager.getInstance(palmId.appContext).handleAuthRequest(request);
    }
}
