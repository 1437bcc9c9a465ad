/*
 * Stand-in for the maker's account client (a sign-in service, not rebuilt). It keeps the session
 * in SharedPreferences and asks the in-memory account server stand-in (standin.AccountServer) for
 * tokens and account info.
 */
package com.transsion.palmsdk.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;

import org.json.JSONObject;

import standin.AccountServer;

public class XNManager {
    public static volatile XNManager instance;

    public String appId;
    public int serverMode;
    public boolean liteMode;
    private BroadcastReceiver signOutReceiver;

    public static XNManager getInstance() {
        if (instance == null) {
            synchronized (XNManager.class) {
                if (instance == null) {
                    instance = new XNManager();
                }
            }
        }
        return instance;
    }

    private static SharedPreferences session(Context context) {
        return context.getApplicationContext().getSharedPreferences("xn_session", Context.MODE_PRIVATE);
    }

    public boolean isLogged(Context context) {
        return !TextUtils.isEmpty(getToken(context));
    }

    public String getToken(Context context) {
        return session(context).getString("access_token", null);
    }

    public long getTokenExpiredTs(Context context) {
        return session(context).getLong("expires_at", 0);
    }

    public String getAccountInfo(Context context) {
        return session(context).getString("account_info", null);
    }

    /**
     * With fromServer, the account of the current token is fetched and stored first.
     */
    public String getAccountInfo(Context context, boolean fromServer) {
        if (fromServer) {
            String accountInfo = AccountServer.accountInfo(getToken(context));
            if (accountInfo != null) {
                session(context).edit().putString("account_info", accountInfo).commit();
            }
        }
        return getAccountInfo(context);
    }

    /**
     * Stores the tokens of a new sign-in; an empty access token clears the session.
     */
    public void setToken(Context context, String accessToken, String refreshToken) {
        if (TextUtils.isEmpty(accessToken)) {
            session(context).edit().clear().commit();
            return;
        }
        session(context).edit()
                .putString("access_token", accessToken)
                .putString("refresh_token", refreshToken)
                .putLong("expires_at", AccountServer.expiresAt(accessToken))
                .putLong("login_time", System.currentTimeMillis())
                .commit();
    }

    /**
     * With no legacy token, refreshes the signed-in session; with one, exchanges it for a new
     * session. Returns whether a token was had.
     */
    public boolean refreshToken(Context context, String legacyToken, PalmID.IPalmApiListener<String> listener) {
        AccountServer.Session newSession;
        if (legacyToken == null) {
            if (!isLogged(context)) {
                if (listener != null) {
                    listener.onFailure(40105, "not login");
                }
                return false;
            }
            newSession = AccountServer.refresh(session(context).getString("refresh_token", null));
            if (newSession != null) {
                session(context).edit()
                        .putString("access_token", newSession.accessToken)
                        .putLong("expires_at", newSession.expiresAt)
                        .commit();
            }
        } else {
            newSession = AccountServer.exchangeLegacy(legacyToken);
            if (newSession != null) {
                setToken(context, newSession.accessToken, newSession.refreshToken);
                getAccountInfo(context, true);
            }
        }
        if (newSession == null) {
            if (listener != null) {
                listener.onFailure(40104, "refresh failed");
            }
            return false;
        }
        if (listener != null) {
            listener.onSuccess(newSession.accessToken);
        }
        return true;
    }

    public void enableLiteMode(PalmAuthParam authParam) {
        liteMode = true;
    }

    /**
     * Configures the client for the app; from then on it also ends the session on the local
     * broadcast intent.action.inner.SIGN_OUT.
     */
    public synchronized void applyKey(final Context context, String appId, int serverMode) {
        this.appId = appId;
        this.serverMode = serverMode;
        if (signOutReceiver == null) {
            signOutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    setToken(c, "", "");
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(signOutReceiver,
                    new IntentFilter("intent.action.inner.SIGN_OUT"));
        }
    }

    public void silentLogout(Context context, boolean force) {
        setToken(context, "", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.SILENT_LOGOUT"));
    }

    /**
     * Type 0: the login record JSON (loginTime, device); type 1: the last sign-in time.
     */
    public void getLoginRecord(Context context, int type, PalmID.IPalmApiListener<String> listener) {
        if (!isLogged(context)) {
            listener.onFailure(40105, "not login");
            return;
        }
        long loginTime = session(context).getLong("login_time", 0);
        try {
            listener.onSuccess(type == 1 ? String.valueOf(loginTime)
                    : new JSONObject().put("loginTime", loginTime).put("device", Build.MODEL).toString());
        } catch (Exception e) {
            listener.onFailure(40104, e.getMessage());
        }
    }

    public void showBindPhoneDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Bind phone")
                .setMessage("Add a phone number to your account")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
