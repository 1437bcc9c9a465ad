package com.transsion.palmsdk.data;

import app.palm.auth2.AuthResponse;

import com.transsion.palmsdk.PalmAuthParam;

/**
 * One request for the in-app login flow; its result goes back through response.
 */
public class PalmAuthRequest {
    public final PalmAuthParam authParam;
    public final boolean fullSdk;
    public final AuthResponse.AuthResponseStub response;

    /**
     * The fullSdk flag comes from the calling PalmIdImpl, as in AuthRequestState.
     */
    public PalmAuthRequest(PalmAuthParam authParam, boolean fullSdk, AuthResponse.AuthResponseStub response) {
        this.authParam = authParam;
        this.fullSdk = fullSdk;
        this.response = response;
    }
}
