/*
 * Binds to an auth service named by an intent, sends it a refresh request carrying the auth
 * parameters, and turns its reply into sign-in or sign-out calls on a status listener.
 * bindAuthService starts the bind, onServiceConnected sends refreshAuth with callback, and each
 * reply unbinds again. The service field is shared by the connection and the callback as a "still
 * bound" marker, so only the first path to see it set calls unbindService. A reply with no
 * "status" key counts as a login result checked against the stored linked id; one with "status" is
 * forwarded as a sign-out.
 */
package app.palm.auth2;

import app.palm.auth.PalmIdImpl;
import app.palm.log.PalmUtils;
import app.sdk.storage.StoreHelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;

public class AuthServiceConnection2 implements ServiceConnection {

    public final Context context;
    public final Intent intent;
    public final PalmAuthParam authParam;
    public final PalmID.IPalmStatusListener listener;
    /**
     * Picks the sign-in code, 100 when true and 101 when false; while false, a successful result
     * also notifies the PalmIdImpl profile listeners. No method of this class sets it.
     */
    public boolean loggedIn = false;
    /**
     * Non-null from connection until a reply, failure or disconnect; it is cleared before
     * unbindService so the unbind happens once.
     */
    public AuthService service;

    public AuthServiceConnection2(final Context context, Intent intent, PalmAuthParam authParam, final PalmID.IPalmStatusListener listener) {
        this.context = context;
        this.authParam = authParam;
        this.intent = intent;
        // With no listener given, a fallback logs every status and clears the stored XN token on
        // sign-out -102 or -104.
        if (listener != null) {
            this.listener = listener;
        } else {
            this.listener = new PalmID.IPalmStatusListener() {
                @Override
                public void onSignIn(int status, String profile) {
                    PalmUtils.LOG.d("onSignIn status = " + status);
                }

                @Override
                public void onSignOut(int status) {
                    PalmUtils.LOG.d("onSignOut status = " + status);
                    if (status == -102
                            || status == -104) {//账号切换登出
                        XNManager.getInstance().setToken(context, "", "");
                    }
                }
            };
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; an exception is logged and
     * returned as false, with no listener call.
     */
    public boolean bindAuthService() {
        try {
            return this.context.bindService(this.intent, this, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            PalmUtils.LOG.e(Log.getStackTraceString(ex));
            return false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        PalmUtils.LOG.d("onServiceConnected");
        try {
            // Any failure while getting the interface or sending the request unbinds and is
            // reported as sign-out -109, the same code used for a lost connection.
            this.service = AuthService.AuthServiceStub.asInterface(service);
            Bundle bundle = new Bundle();
            bundle.putParcelable("auth_param", authParam);
            this.service.refreshAuth(bundle, callback);
        } catch (Exception ex) {
            PalmUtils.LOG.e(Log.getStackTraceString(ex));
            if (this.service != null) {
                this.service = null;
                context.unbindService(this);
            }
            if (this.listener != null) {
                this.listener.onSignOut(-109);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.service = null;
        if (this.listener != null) {
            this.listener.onSignOut(-109);
        }
    }

    public final AuthResponse.AuthResponseStub callback = new AuthResponse.AuthResponseStub() {

        @Override
        public void onCancel() throws RemoteException {
            if (service != null) {
                service = null;
                context.unbindService(AuthServiceConnection2.this);
            }
        }

        @Override
        public void onAuthResult(Bundle bundle) throws RemoteException {
            if (service != null) {
                service = null;
                context.unbindService(AuthServiceConnection2.this);
            }
            // Parcelables in the bundle are read with this class's loader.
            bundle.setClassLoader(AuthServiceConnection2.class.getClassLoader());
            // A missing "status" key means the service returned a login result.
            if (!bundle.containsKey("status")) {
                String loggedId = bundle.getString("logged_id");
                String storedLinkedId = StoreHelper.getInstance(context).storeManager.loadString("linked_id");
                PalmUtils.LOG.d("setResult linkedId = " + storedLinkedId + " loggedId = " + loggedId);


                // With a linked id stored, only a matching logged id signs in; for example, stored
                // "a" and logged "b" gives sign-out -104, which the fallback listener turns into
                // clearing the token.
                if (!TextUtils.isEmpty(storedLinkedId)) {
                    if (TextUtils.equals(storedLinkedId, loggedId)) {
                        String profile = bundle.getString("user_info", "");
                        if (AuthServiceConnection2.this.listener != null) {
                            AuthServiceConnection2.this.listener.onSignIn(loggedIn ? 100 : 101, profile);
                        }
                        if (!loggedIn) {
                            String storedPkg = StoreHelper.getInstance(context).storeManager.loadString("linked_pkg");
                            PalmID palmID = PalmID.instance(context);
                            // TextUtils.equals counts two nulls as equal, so an unset linked_pkg
                            // matches an intent with no explicit package.
                            if (palmID instanceof PalmIdImpl && TextUtils.equals(storedPkg, intent.getPackage())) {
                                ((PalmIdImpl) palmID).notifyProfileListeners(profile);
                            }
                        }
                    } else {
                        if (AuthServiceConnection2.this.listener != null) {
                            AuthServiceConnection2.this.listener.onSignOut(-104);
                        }
                    }
                } else {
                    // With no stored linked id, any logged id, even null, is accepted as a
                    // sign-in.
                    String profile = bundle.getString("user_info", "");
                    if (AuthServiceConnection2.this.listener != null) {
                        AuthServiceConnection2.this.listener.onSignIn(loggedIn ? 100 : 101, profile);
                    }
                    if (!loggedIn) {
                        String storedPkg = StoreHelper.getInstance(context).storeManager.loadString("linked_pkg");
                        PalmID palmID = PalmID.instance(context);
                        if (palmID instanceof PalmIdImpl && TextUtils.equals(storedPkg, intent.getPackage())) {
                            ((PalmIdImpl) palmID).notifyProfileListeners(profile);
                        }
                    }
                }
            } else {
                // getInt gives -109 only when the value is not an int.
                int status = bundle.getInt("status", -109);
                if (AuthServiceConnection2.this.listener != null) {
                    AuthServiceConnection2.this.listener.onSignOut(status);
                }
            }
        }
    };
}
