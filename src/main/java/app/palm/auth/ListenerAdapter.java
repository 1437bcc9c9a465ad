/*
 * Wraps a caller's auth listener and changes only how success is delivered. When authParam names
 * an intent activity, a success starts that activity with the tokens and user info as JSON extras,
 * and the wrapped listener is not told. Otherwise success, cancel and failure all pass straight
 * through. A null wrapped listener is allowed; calls to it are simply dropped.
 */
package app.palm.auth;

import app.palm.log.PalmUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.data.PalmAuthResult;

import org.json.JSONObject;

public class ListenerAdapter implements PalmID.IPalmAuthListener {
    public final PalmIdImpl palmId;
    public final PalmID.IPalmAuthListener listener;

    public ListenerAdapter(PalmIdImpl palmId, PalmID.IPalmAuthListener listener) {
        this.palmId = palmId;
        this.listener = listener;
    }

    @Override
    public void onSuccess(PalmAuthResult result) {
        PalmUtils.LOG.d("onSuccess");
        String intentActivity = palmId.authParam.getIntentActivity();
        if(!TextUtils.isEmpty(intentActivity)) {
            // Both extras start as "" so the activity always receives both keys; a JSON error
            // keeps whatever had been built before it was thrown.
            String extraTokenInfo = "";
            String extraUserInfo = "";
            try {
                extraTokenInfo = new JSONObject()
                        .put("access_token", result.getAccessToken())
                        .put("refresh_token", result.getRefreshToken())
                        .put("open_id", result.getOpenid())
                        .toString();
                // User info is built only when a nick name or a user name exists; otherwise
                // user_info stays "".
                if(result.getNickName() != null || result.getUserName() != null) {
                    extraUserInfo = new JSONObject()
                            .put("nickName", result.getNickName())
                            .put("userName", result.getUserName())
                            .put("avatarUrl", result.getAvatarUrl())
                            .toString();
                }
            } catch (Exception err) {
                PalmUtils.LOG.e(Log.getStackTraceString(err));
            }

            Bundle extras = new Bundle();
            extras.putString("token_info", extraTokenInfo);
            extras.putString("user_info", extraUserInfo);

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the start work when appContext is not an Activity. A failed start
                // is only logged, and the wrapped listener hears nothing about this success.
                intent.setClassName(palmId.appContext, intentActivity)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtras(extras);
                palmId.appContext.startActivity(intent);
            } catch (Exception e) {
                PalmUtils.LOG.e(Log.getStackTraceString(e));
            }

        } else {
            // Without an intent activity, success goes to the wrapped listener, skipping any JSON
            // building.
            if(listener != null) {
                listener.onSuccess(result);
            }
        }
    }

    @Override
    public void onCancel() {
        PalmUtils.LOG.d("onCancel");
        if(listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        PalmUtils.LOG.d("onFailure errorCode = " + errorCode + ", errorMessage = " + errorMessage);
        if(listener != null) {
            listener.onFailure(errorCode, errorMessage);
        }
    }
}
