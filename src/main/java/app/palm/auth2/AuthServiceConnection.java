/*
 * Binds to an authorization service, sends it one authorize request once the connection is up, and
 * turns the service's answer into listener calls. onServiceConnected wraps the binder and calls
 * authorize with the stored extras and the responseCallback stub. The service later answers
 * through that stub via onCancel or onAuthResult. Each of these paths unbinds only while
 * remoteService is non-null and clears it first, then reports to the optional listener. On a
 * successful result, the linked package and id from the reply are saved either to local storage or
 * through a content provider, depending on storeLocally.
 */
package app.palm.auth2;

import app.palm.log.PalmUtils;
import app.sdk.storage.StoreHelper;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.PalmAccProvider;
import com.transsion.palmsdk.data.PalmAuthResult;

public class AuthServiceConnection implements ServiceConnection {

    public final Context context;
    public final Intent intent;
    /**
     * Callbacks treat a non-null value as still bound; clearing it before unbinding keeps a later
     * outcome from unbinding a second time.
     */
    public AuthService remoteService;
    public final Bundle extras;
    @Nullable
    public final PalmID.IPalmAuthListener listener;
    /**
     * When true, linked values go to the StoreHelper store; when false, they go to the account
     * provider, and only when the linked package is another app.
     */
    public final boolean storeLocally;

    public AuthServiceConnection(Context context, Intent intent, Bundle extras, @Nullable PalmID.IPalmAuthListener listener, boolean storeLocally) {
        this.context = context;
        this.intent = intent;
        this.extras = extras;
        this.listener = listener;
        this.storeLocally = storeLocally;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        PalmUtils.LOG.d("onServiceConnected");
        try {
            // Any failure here, including a RemoteException from authorize, unbinds and is reported
            // as 40102 instead of being thrown to the framework.
            remoteService = AuthService.AuthServiceStub.asInterface(service);
            remoteService.authorize(extras, responseCallback);
        } catch (Exception e) {
            PalmUtils.LOG.e(Log.getStackTraceString(e));
            if (remoteService != null) {
                remoteService = null;
                context.unbindService(this);
            }
            if (listener != null) {
                listener.onFailure(40102, "remote exception");
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // This path does not unbind, so the connection stays bound; if the system restarts the
        // service, onServiceConnected runs again and sends authorize a second time.
        remoteService = null;
        if (listener != null) {
            listener.onFailure(40102, "service disconnected");
        }
    }

    /**
     * This stub is the callback passed to authorize. When the service runs in another process,
     * these methods execute on a binder thread rather than the main thread.
     */
    public final AuthResponse.AuthResponseStub responseCallback = new AuthResponse.AuthResponseStub() {

        @Override
        public void onCancel() throws RemoteException {
            if (remoteService != null) {
                remoteService = null;
                context.unbindService(AuthServiceConnection.this);
            }
            if (listener != null) {
                listener.onCancel();
            }
        }

        @Override
        public void onAuthResult(Bundle extras) throws RemoteException {
            if (remoteService != null) {
                remoteService = null;
                context.unbindService(AuthServiceConnection.this);
            }
            // The class loader is set before the first key lookup so that the Bundle, which
            // unparcels lazily, can resolve the Parcelable classes it holds.
            extras.setClassLoader(getClass().getClassLoader());
            // The presence of token_info decides success; otherwise the Bundle is read as an
            // error, with error_code defaulting to 0.
            if (extras.containsKey("token_info")) {
                try {
                    String linkedPkg = extras.getString("linked_pkg");
                    String linkedId = extras.getString("linked_id");
                    String linkedBd = extras.getString("linked_bd");
                    // Linked data is stored only when both package and id are present; linked_bd
                    // is optional and is skipped when absent.
                    if (linkedPkg != null && linkedId != null) {
                        if (storeLocally) {
                            StoreHelper.getInstance(context).storeManager.saveString("linked_pkg", linkedPkg);
                            StoreHelper.getInstance(context).storeManager.saveString("linked_id", linkedId);
                            if (linkedBd != null) {
                                StoreHelper.getInstance(context).storeManager.saveString("linked_bd", linkedBd);
                            }
                        } else if (!TextUtils.equals(linkedPkg, context.getPackageName())) {
                            ContentValues values = new ContentValues(3);
                            values.put("linkedPkg", linkedPkg);
                            values.put("linkedId", linkedId);
                            if (linkedBd != null) {
                                values.put("linkedBd", linkedBd);
                            }
                            Uri uri = Uri.parse("content://" + PalmAccProvider.getAuthority(context) + "/linked");
                            context.getContentResolver().insert(uri, values);
                        }
                    }
                } catch (Exception e) {
                    // Storage failures are only logged, so the listener still receives onSuccess.
                    PalmUtils.LOG.e(Log.getStackTraceString(e));
                }
                if (listener != null) {
                    listener.onSuccess(new PalmAuthResult(extras));
                }
            } else {
                int errorCode = extras.getInt("error_code", 0);
                String errorMessage = extras.getString("error_message");
                if (listener != null) {
                    listener.onFailure(errorCode, errorMessage);
                }
            }
        }
    };

}
