/*
 * Stands in for PalmID before the SDK is set up. Every override logs the same error asking for the
 * initialization call and does nothing else. Methods that return values give null, 0 or false, and
 * no listener passed in is ever called. A caller waiting on a callback from this object therefore
 * gets none.
 */
package app.palm.auth;

import app.palm.log.PalmUtils;

import android.app.Activity;
import android.content.Context;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;

import java.util.Map;

public class UninitializedPalmId extends PalmID{

    @Override
    public void authorize(Context context, IPalmAuthListener listener) {
        PalmUtils.LOG.e("Please call the initialization method first");
    }

    @Override
    public void authorize(Context context, boolean silent, IPalmAuthListener listener) {
        PalmUtils.LOG.e("Please call the initialization method first");

    }

    @Override
    @Deprecated
    public void authorize(PalmAuthParam param, IPalmAuthListener listener) {
        PalmUtils.LOG.e("Please call the initialization method first");
    }

    @Override
    @Deprecated
    public void listenPalmAppStatus(IPalmStatusListener listener) {
        PalmUtils.LOG.e("Please call the initialization method first");
    }

    @Override
    public void callOpenApi(String url, String token, Map<String, Object> params, IPalmApiListener<String> listener) {
        PalmUtils.LOG.e("Please call the initialization method first");
    }

    @Override
    public void refreshToken(IPalmApiListener<String> listener) {
        PalmUtils.LOG.e("Please call the initialization method first");
    }

    @Override
    public String getToken() {
        PalmUtils.LOG.e("Please call the initialization method first");
        // null is returned in place of a token, so callers must handle a null token.
        return null;
    }

    @Override
    public long getTokenExpiredTs() {
        PalmUtils.LOG.e("Please call the initialization method first");
        // The expiry timestamp is 0, earlier than any current time a caller might compare it with.
        return 0;
    }

    @Override
    public Profile getProfile() {
        PalmUtils.LOG.e("Please call the initialization method first");
        // No profile exists here, so callers receive null.
        return null;
    }

    @Override
    public void getLoginRecord(IPalmApiListener<LoginRecord> listener) {
        PalmUtils.LOG.e("Please call the initialization method first");
    }

    @Override
    public void getLastVerifyTime(IPalmApiListener<Long> listener) {
        PalmUtils.LOG.e("Please call the initialization method first");
    }

    @Override
    public boolean isLoggedIn() {
        PalmUtils.LOG.e("Please call the initialization method first");
        // Reports logged out, so code that checks login state sees the user as signed out.
        return false;
    }

    @Override
    public boolean isOSLoggedIn() {
        PalmUtils.LOG.e("Please call the initialization method first");
        // The OS-level login check also reports false.
        return false;
    }

    @Override
    public void openPalmCenter(Activity activity, String param) {
        PalmUtils.LOG.e("Please call the initialization method first");
    }

    @Override
    public void openUserProfile(Activity activity, String param) {
        PalmUtils.LOG.e("Please call the initialization method first");
    }

    @Override
    public void showBindPhoneDialog(Activity activity) {
        PalmUtils.LOG.e("Please call the initialization method first");
    }

    @Override
    public void openBindingPhone(Activity activity, String param) {
        PalmUtils.LOG.e("Please call the initialization method first");
    }

    @Override
    public void logout(IPalmApiListener<Boolean> listener) {
        PalmUtils.LOG.e("Please call the initialization method first");
    }

    @Override
    public void logout(boolean isForce, IPalmApiListener<Boolean> listener) {
        PalmUtils.LOG.e("Please call the initialization method first");
    }
}
