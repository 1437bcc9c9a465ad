/*
 * Forwards the outcome of an auth request, reported through the AuthResponse stub, to the listener
 * held in requestState. It then records the outcome in requestState.bundle and submits that bundle
 * as an AthenaCust event. The listener is optional, and the tracking event is sent whether or not
 * it is set.
 */
package app.palm.auth;

import app.palm.auth2.AuthResponse;

import android.os.Bundle;
import android.os.RemoteException;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.data.PalmAuthResult;

public class AuthResultCallback extends AuthResponse.AuthResponseStub{
    /**
     * Shared with the caller. Each callback writes its outcome keys into this object's bundle, so
     * they land on that same Bundle.
     */
    public final AuthRequestState requestState;

    public AuthResultCallback(AuthRequestState requestState) {
        this.requestState = requestState;
    }

    @Override
    public void onCancel() throws RemoteException {
        if(requestState.listener != null) {
            requestState.listener.onCancel();
        }
        requestState.bundle.putString("ti_s_result", "cancel");
        new AthenaCust("sdk_start_auth_callback", 7710)
                .trackCommon(requestState.bundle, null)
                .submit();
    }

    @Override
    public void onAuthResult(Bundle bundle) throws RemoteException {
        // A result counts as success only when it carries "token_info"; any other bundle is
        // treated as a failure.
        if(bundle.containsKey("token_info")) {
            if(requestState.listener != null) {
                requestState.listener.onSuccess(new PalmAuthResult(bundle));
            }
            requestState.bundle.putString("ti_s_result", "success");
            new AthenaCust("sdk_start_auth_callback", 7710)
                    .trackCommon(requestState.bundle,null)
                    .submit();
        } else {
            // A missing "error_code" reads as 0, which is passed to the listener and logged as
            // errcode 0.
            int errorCode = bundle.getInt("error_code", 0);
            String errorMessage = bundle.getString("error_message");
            if(requestState.listener != null) {
                requestState.listener.onFailure(errorCode, errorMessage);
            }

            requestState.bundle.putString("ti_s_result", "failure");
            requestState.bundle.putInt("errcode", errorCode);
            new AthenaCust("sdk_start_auth_callback", 7710)
                    .trackCommon(requestState.bundle,null)
                    .submit();
        }
    }
}
