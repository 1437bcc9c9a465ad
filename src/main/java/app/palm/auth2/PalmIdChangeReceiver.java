/*
 * Reacts to two broadcasts about account state and relays them as local sign-in, sign-out and
 * profile signals. An id-change broadcast marked local compares the stored linked id with a hash
 * of the logged-in account's id, and forces a silent logout when they differ. A non-local id
 * change may rebind the auth service instead. A silent-logout broadcast completes the pending
 * apiListener once; when it carries no error, it also empties the stored link and notifies
 * logged-state listeners. apiListener is shared mutable state: it must be set before the logout
 * broadcast arrives, and it is nulled after one call.
 */
package app.palm.auth2;

import app.palm.auth.PalmIdImpl;
import app.palm.log.PalmUtils;
import app.sdk.storage.StoreHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;

import org.json.JSONObject;

public class PalmIdChangeReceiver extends BroadcastReceiver {
    public final PalmAuthParam authParam;
    public PalmID.IPalmApiListener<Boolean> apiListener;

    public PalmIdChangeReceiver(PalmAuthParam authParam) {
        this.authParam = authParam;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PalmUtils.LOG.d("onReceive action = " + action);
        if ("intent.action.PALM_ID_CHANGE".equals(action)) {
            // A missing is_local extra counts as local, and a missing is_login counts as not
            // logged in.
            boolean isLocal = intent.getBooleanExtra("is_local", true);
            boolean isPalmLogin = intent.getBooleanExtra("is_login", false);
            PalmUtils.LOG.d("palm id change isLocal = " + isLocal + " isPalmLogin = " + isPalmLogin);
            if (isLocal) {
                if (XNManager.getInstance().isLogged(context)) {
                    String linkedId = StoreHelper.getInstance(context).storeManager.loadString("linked_id");
                    String loggedId = null;
                    String accountInfo = "";
                    try {
                        accountInfo = XNManager.getInstance().getAccountInfo(context);
                        if (!TextUtils.isEmpty(accountInfo)) {
                            JSONObject jsonObject = new JSONObject(accountInfo);
                            // The logged id is the decimal String.hashCode of xuanniaoId, so
                            // linked_id only matches if it was saved in that same form; for
                            // example, an id of "a" becomes "97".
                            loggedId = String.valueOf(jsonObject.getString("xuanniaoId").hashCode());
                        }
                    } catch (Exception e) {
                        PalmUtils.LOG.e(Log.getStackTraceString(e));
                    }
                    PalmUtils.LOG.d("linkedId = " + linkedId + " loggedId = " + loggedId);
                    // A forced logout needs both ids to be non-empty and different. An empty
                    // linked_id, or an account whose JSON failed to parse, falls through to the
                    // login or profile branches.
                    if (!TextUtils.isEmpty(linkedId) && !TextUtils.isEmpty(loggedId) && !TextUtils.equals(linkedId, loggedId)) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.SILENT_LOGOUT"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.inner.SIGN_OUT"));
                    } else if (isPalmLogin) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.inner.SIGN_IN"));
                    } else {
                        PalmID palmID = PalmID.instance(context);
                        // accountInfo starts as an empty string, so if getAccountInfo throws
                        // before assigning it, profile listeners receive "".
                        if (palmID instanceof PalmIdImpl && accountInfo != null) {
                            ((PalmIdImpl) palmID).notifyProfileListeners(accountInfo);
                        }
                    }
                } else {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.SILENT_LOGOUT"));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.inner.SIGN_OUT"));
                }
            } else {

                // Non-local changes act only when transID binding is enabled and an account is
                // logged in.
                if (authParam.isBindTransID() && XNManager.getInstance().isLogged(context)) {
                    String linkedPkg = StoreHelper.getInstance(context).storeManager.loadString("linked_pkg");
                    Intent palmIdIntent = PalmUtils.buildAuthIntent(context, true);
                    PalmUtils.LOG.d("palm id intent = " + palmIdIntent + " linkedPkg = " + linkedPkg);
                    // The service is rebound only if the package of the resolved auth intent is
                    // the one recorded as linked.
                    if (palmIdIntent != null && TextUtils.equals(palmIdIntent.getPackage(), linkedPkg)) {
                        AuthServiceConnection2 serviceConnection = new AuthServiceConnection2(context, palmIdIntent, authParam, null);
                        // Set before bindAuthService is called so the value is already in place
                        // when binding starts.
                        serviceConnection.loggedIn = isPalmLogin;
                        serviceConnection.bindAuthService();
                        if (!isPalmLogin) {
                            XNManager.getInstance().getAccountInfo(context, true);
                        }
                    }
                }
            }
        } else if ("intent.action.SILENT_LOGOUT".equals(action)) {
            // The presence of error_code, not its value, separates failure from success; if the
            // extra is present but not an int, it reads as -1.
            if (intent.hasExtra("error_code")) {
                int errorCode = intent.getIntExtra("error_code", -1);
                String errorMessage = intent.getStringExtra("error_message");
                if (apiListener != null) {
                    apiListener.onFailure(errorCode, errorMessage);
                    // Clearing the listener after use means a registered listener receives at most
                    // one result.
                    apiListener = null;
                }
            } else {
                if (apiListener != null) {
                    apiListener.onSuccess(true);
                    apiListener = null;
                }

                // With the ids emptied, the mismatch check above is skipped until a new link is
                // saved.
                StoreHelper.getInstance(context).storeManager.saveString("linked_id", "");
                StoreHelper.getInstance(context).storeManager.saveString("linked_pkg", "");

                PalmID palmID = PalmID.instance(context);
                if (palmID instanceof PalmIdImpl) {
                    ((PalmIdImpl) palmID).notifyLoggedListeners(false);
                }
            }
        }
    }
}
