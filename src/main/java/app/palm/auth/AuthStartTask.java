/*
 * Runs one authorization attempt, first trying the Palm ID app's auth service and falling back to
 * the in-SDK flow when that is not possible. run() builds a local PalmAuthRequest, clears any
 * stored token and checks the silent-mode requirements. It then binds the app service with a
 * trampoline listener that stores tokens and may reroute a 49999 failure to the local flow. The
 * local flow runs through PalmAuthManager in the main process, or through
 * PalmIdImpl.bindAuthService elsewhere, and only with fullSdk; without fullSdk the caller gets
 * 40102. Outcomes reach the caller's listener and the tracking bundle passed in.
 */
package app.palm.auth;

import app.palm.auth2.AuthResponse;
import app.palm.auth2.AuthServiceConnection;
import app.palm.auth.util.TokenManager;
import app.palm.log.PalmUtils;
import app.sdk.storage.StoreHelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.PalmAccProvider;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.palmsdk.data.PalmAuthResult;

import org.json.JSONObject;

public class AuthStartTask implements Runnable {
    public final PalmIdImpl palmId;
    public final PalmID.IPalmAuthListener listener;
    /**
     * Tracking data for the AthenaCust event; run() writes "ti_s_result" into it and, on failure,
     * "errcode".
     */
    public final Bundle bundle;
    /**
     * When true, run() fails early unless the installed app supports silent mode and the OS
     * account is logged in.
     */
    public final boolean silent;

    public AuthStartTask(PalmIdImpl palmId, PalmID.IPalmAuthListener listener, Bundle bundle, boolean silent) {
        this.palmId = palmId;
        this.listener = listener;
        this.bundle = bundle;
        this.silent = silent;
    }

    @Override
    public void run() {
        // Filled by the trampoline's onSuccess with a "user_info" JSON string. It is merged into
        // the next result the local request reports, then cleared so it is applied once.
        final Bundle pending = new Bundle();
        // This request is used only if the local flow runs: either no app service could be bound,
        // or the app service failed with 49999 under fullSdk.
        final PalmAuthRequest request = new PalmAuthRequest(palmId.authParam, palmId.fullSdk, new AuthResponse.AuthResponseStub() {
            @Override
            public void onCancel() throws RemoteException {
                // Here bundle is the task's tracking bundle, since this method has no parameter of
                // that name.
                listener.onCancel();
                bundle.putString("ti_s_result", "cancel");
                new AthenaCust("sdk_start_auth_callback", 7710)
                        .trackCommon(bundle, null)
                        .submit();
            }

            @Override
            public void onAuthResult(Bundle bundle) throws RemoteException {
                if(pending.size() > 0) {
                    bundle.putAll(pending);
                    pending.clear();
                }
                if(bundle.containsKey("token_info")) {
                    listener.onSuccess(new PalmAuthResult(bundle));
                    // Logged listeners are told of the login only on success; failures do not
                    // notify them.
                    palmId.notifyLoggedListeners(true);
                    String linkedBd = bundle.getString("linked_bd");
                    // linked_bd is saved only when present; an absent key leaves any stored value
                    // untouched.
                    if(linkedBd != null) {
                        StoreHelper.getInstance(palmId.appContext).storeManager.saveString("linked_bd", linkedBd);
                    }
                    // The parameter shadows the field, so the tracking bundle has to be named
                    // through AuthStartTask.this.
                    AuthStartTask.this.bundle.putString("ti_s_result", "success");
                    new AthenaCust("sdk_start_auth_callback", 7710)
                            .trackCommon(AuthStartTask.this.bundle,null)
                            .submit();
                } else {
                    int errorCode = bundle.getInt("error_code", 0);
                    String errorMessage = bundle.getString("error_message");
                    listener.onFailure(errorCode, errorMessage);

                    AuthStartTask.this.bundle.putString("ti_s_result", "failure");
                    AuthStartTask.this.bundle.putInt("errcode", errorCode);
                    new AthenaCust("sdk_start_auth_callback", 7710)
                            .trackCommon(AuthStartTask.this.bundle,null)
                            .submit();
                }
            }
        });

        // The stored token is cleared before the silent checks, so even a silent request that then
        // fails leaves no token in that store.
        if(palmId.authParam.hasTudc()) {
            TokenManager.getInstance(palmId.authParam.getTudcSpName()).clearToken(palmId.appContext);
        }

        if(silent) {
            // Silent mode needs a Palm ID app whose SDK version is at least 1.0.2.05
            Context context = palmId.appContext;
            boolean supported = false;
            try {
                Bundle metaData = context.getPackageManager().getApplicationInfo("tech.palm.id", PackageManager.GET_META_DATA).metaData;
                if(metaData != null) {
                    // A missing key gives "", which is below any version.
                    supported = PalmUtils.compareVersion(metaData.getString("palm_sdk_version", ""), "1.0.2.05") >= 0;
                }
            } catch (Exception err) {
                // Any lookup error, such as the package not being installed, makes silent mode
                // unsupported.
                supported = false;
            }
            if(!supported) {
                listener.onFailure(40102, "not support silent mode");
                return;
            }
            if(!palmId.isOSLoggedIn()) {
                listener.onFailure(40105, "palm id not login");
                return;
            }
        }

        Intent intent;
        // intent stays null when the param opts out of the app or when buildAuthIntent returns
        // null; either case skips straight to the local flow below.
        if (palmId.authParam.ignorePalmApp()) {
            intent = null;
        } else {
            intent = PalmUtils.buildAuthIntent(palmId.appContext, false);
        }
        PalmUtils.LOG.d("palm id intent = " + intent);
        if (intent != null) {
            // setShowPreLogin acts on the object copy() returns, and that object is what goes into
            // the service bundle.
            PalmAuthParam authParam = palmId.authParam.copy();
            if (!palmId.fullSdk) {
                authParam.setShowPreLogin(false);
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("auth_param", authParam);
            // host_mode is taken from the intent's own extra, defaulting to false.
            bundle.putBoolean("host_mode", intent.getBooleanExtra("host_mode", false));
            if(silent) {
                bundle.putBoolean("silent_mode", silent);
            }
            PalmID.IPalmAuthListener trampoline = new PalmID.IPalmAuthListener() {
                @Override
                public void onSuccess(PalmAuthResult result) {
                    // In the main process the tokens go straight to XNManager, and without fullSdk
                    // account info is fetched as well. Other processes hand the tokens to the
                    // PalmAccProvider content provider as aToken and rToken, and a failed insert
                    // is only logged.
                    if(palmId.mainProcess) {
                        XNManager.getInstance().setToken(palmId.appContext, result.getAccessToken(), result.getRefreshToken());
                        if(!palmId.fullSdk) {
                            XNManager.getInstance().getAccountInfo(palmId.appContext, true);
                        }
                    } else {
                        try {
                            ContentValues values = new ContentValues(2);
                            values.put("aToken", result.getAccessToken());
                            values.put("rToken", result.getRefreshToken());
                            palmId.appContext.getContentResolver().insert(Uri.parse("content://" + PalmAccProvider.getAuthority(palmId.appContext) + "/token"), values);
                        }catch (Exception err) {
                            PalmUtils.LOG.e(Log.getStackTraceString(err));
                        }
                    }

                    // User info is kept only if a nick name or a user name is present; an avatar
                    // URL alone is not enough.
                    if (result.getNickName() != null || result.getUserName() != null) {
                        try {
                            pending.putString("user_info", new JSONObject()
                                        .put("nickName", result.getNickName())
                                    .put("userName", result.getUserName())
                                    .put("avatarUrl", result.getAvatarUrl())
                                    .toString()
                            );
                        }catch (Exception err) {
                            PalmUtils.LOG.e(Log.getStackTraceString(err));
                        }
                    }
                    listener.onSuccess(result);
                    palmId.notifyLoggedListeners(true);
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    // 49999 is the only code that reroutes to the local flow, and only with fullSdk.
                    // All other failures go to the listener.
                    if (errorCode == 49999 && palmId.fullSdk) {
                        fallBackToLocalAuth();
                    } else {
                        listener.onFailure(errorCode, errorMessage);
                    }
                }

                // Authorizes without the Palm ID app
                private void fallBackToLocalAuth() {
                    // Without fullSdk there is no local flow.
                    if (palmId.fullSdk) {
                        if (palmId.mainProcess) {
                            PalmAuthManager.getInstance(palmId.appContext).handleAuthRequest(request);
                        } else {
                            PalmIdImpl.bindAuthService(palmId, listener);
                        }
                    }
                }
            };
            // Try binding to the Palm ID app's auth service up to two times
            for(int i = 0; i < 2; i++) {
                // A new connection is built for each try. The first bindService that returns true
                // ends run(), and later results arrive through the trampoline.
                AuthServiceConnection connection = new AuthServiceConnection(palmId.appContext, intent, bundle, trampoline, palmId.mainProcess);
                boolean bound;
                try {
                    // A thrown exception counts the same as a false return, so the next try or the
                    // fallback still runs.
                    bound = connection.context.bindService(connection.intent, connection, Context.BIND_AUTO_CREATE);
                } catch (Exception err) {
                    PalmUtils.LOG.e(Log.getStackTraceString(err));
                    bound = false;
                }
                if(bound) {
                    return;
                }
            }
        }

        // Reached when the intent is null or both binds fail. For example, ignorePalmApp with
        // fullSdk in a non-main process goes to PalmIdImpl.bindAuthService with the caller's
        // listener.
        if (palmId.fullSdk) {
            if (palmId.mainProcess) {
                PalmAuthManager.getInstance(palmId.appContext).handleAuthRequest(request);
            } else {
                PalmIdImpl.bindAuthService(palmId, listener);
            }
        } else {
            // Without fullSdk there is no local flow, so an app service that cannot be bound ends
            // as 40102 with this message.
            listener.onFailure(40102, "bind service failed");
        }
    }
}
