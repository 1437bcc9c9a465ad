package com.transsion.palmsdk.data;

import app.palm.log.PalmUtils;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

/**
 * The outcome of a sign-in: the tokens and the account's names.
 */
public class PalmAuthResult {
    private String accessToken;
    private String refreshToken;
    private String openid;
    private String nickName;
    private String userName;
    private String avatarUrl;

    /**
     * From an auth result: "token_info" (access_token, refresh_token, open_id) and the optional
     * "user_info" (nickName, userName, avatarUrl), both JSON.
     */
    public PalmAuthResult(Bundle bundle) {
        try {
            // A missing token_info parses as "{}", which leaves the tokens null. Malformed JSON is
            // logged and leaves them null too.
            JSONObject tokenInfo = new JSONObject(bundle.getString("token_info", "{}"));
            accessToken = optString(tokenInfo, "access_token");
            refreshToken = optString(tokenInfo, "refresh_token");
            openid = optString(tokenInfo, "open_id");
        } catch (Exception e) {
            PalmUtils.LOG.e(Log.getStackTraceString(e));
        }
        // This call is outside the try, so a bad token_info does not stop the names from being
        // read.
        readUserInfo(bundle.getString("user_info"));
    }

    /**
     * From the session's access token and its account info JSON.
     */
    public PalmAuthResult(String accessToken, String accountInfo) {
        // The refresh token and openid stay null in this form.
        this.accessToken = accessToken;
        readUserInfo(accountInfo);
    }

    private void readUserInfo(String userInfo) {
        // A null or empty string leaves all three names null.
        if (TextUtils.isEmpty(userInfo)) {
            return;
        }
        try {
            JSONObject user = new JSONObject(userInfo);
            nickName = optString(user, "nickName");
            userName = optString(user, "userName");
            avatarUrl = optString(user, "avatarUrl");
        } catch (Exception e) {
            PalmUtils.LOG.e(Log.getStackTraceString(e));
        }
    }

    /**
     * A missing or null value gives null, not the text "null".
     */
    private static String optString(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getOpenid() {
        return openid;
    }

    public String getNickName() {
        return nickName;
    }

    public String getUserName() {
        return userName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
