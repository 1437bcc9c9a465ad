/*
 * Stand-in for the maker's in-app login screen (a sign-in service, not rebuilt): it signs in the
 * first account registered with the account server stand-in, as a user on that screen would.
 */
package com.transsion.palmsdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.data.PalmAuthRequest;

import standin.AccountServer;

public class PalmAuthManager {
    private final Context appContext;

    private PalmAuthManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public static PalmAuthManager getInstance(Context context) {
        return new PalmAuthManager(context);
    }

    /**
     * Answers the request with token_info and user_info, or with onCancel() when there is no
     * account to sign in.
     */
    public void handleAuthRequest(PalmAuthRequest request) {
        try {
            String xuanniaoId = AccountServer.firstAccountId();
            AccountServer.Session session = xuanniaoId == null ? null : AccountServer.signIn(xuanniaoId);
            if (session == null) {
                request.response.onCancel();
                return;
            }
            XNManager.getInstance().setToken(appContext, session.accessToken, session.refreshToken);
            Bundle result = new Bundle();
            result.putString("token_info", session.tokenInfo());
            result.putString("user_info", XNManager.getInstance().getAccountInfo(appContext, true));
            request.response.onAuthResult(result);
        } catch (Exception e) {
            Log.e("PalmAuthManager", Log.getStackTraceString(e));
        }
    }
}
