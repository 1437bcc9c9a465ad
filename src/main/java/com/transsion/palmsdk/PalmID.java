/*
 * Declares the account API and holds the process-wide implementation. init creates it once using
 * double-checked locking on the class, while instance returns either that object or a new
 * placeholder on each call made before init. Profile and logged-in listeners live in the base
 * class, so an implementation notifies from these shared lists. The abstract methods are the calls
 * an app makes, and they answer through the listener interfaces declared here.
 */
package com.transsion.palmsdk;

import app.palm.auth.PalmIdImpl;
import app.palm.auth.UninitializedPalmId;

import android.app.Activity;
import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.transsion.palmsdk.data.PalmAuthResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The PalmID account-authorization API. An app calls {@link #init} once, then reaches the API
 * through {@link #instance}.
 */
public abstract class PalmID {
    /**
     * Volatile, so a thread reading it outside the lock sees a fully built object; it is public
     * and can be set back to null, after which init builds again.
     */
    public static volatile PalmID instance;

    /**
     * Notified from binder and broadcast callbacks, so the lists may be read while a listener is
     * added.
     */
    public final List<IPalmProfileListener> profileListeners = new CopyOnWriteArrayList<>();
    public final List<IPalmLoggedListener> loggedListeners = new CopyOnWriteArrayList<>();

    /**
     * Builds the one implementation; later calls return it unchanged.
     */
    public static PalmID init(Context context, PalmAuthParam authParam) {
        // The first check skips locking once an instance exists; the second, under the lock, keeps
        // two racing threads from both constructing one. A later call with a different authParam
        // still gets the first implementation.
        if (instance == null) {
            synchronized (PalmID.class) {
                if (instance == null) {
                    instance = new PalmIdImpl(context, authParam);
                }
            }
        }
        return instance;
    }

    /**
     * Before {@link #init} this is a placeholder that only logs.
     */
    public static PalmID instance(Context context) {
        // Read once into a local, so the null test and the return see the same value even if init
        // runs meanwhile.
        PalmID palmID = instance;
        return palmID != null ? palmID : new UninitializedPalmId();
    }

    public void addProfileListener(IPalmProfileListener listener) {
        // No duplicate check is made: adding the same listener twice stores it twice.
        profileListeners.add(listener);
    }

    public void addLoggedListener(IPalmLoggedListener listener) {
        loggedListeners.add(listener);
    }

    public abstract void authorize(Context context, IPalmAuthListener listener);

    public abstract void authorize(Context context, boolean silent, IPalmAuthListener listener);

    @Deprecated
    public abstract void authorize(PalmAuthParam param, IPalmAuthListener listener);

    @Deprecated
    public abstract void listenPalmAppStatus(IPalmStatusListener listener);

    public abstract void callOpenApi(String url, String token, Map<String, Object> params, IPalmApiListener<String> listener);

    public abstract void refreshToken(IPalmApiListener<String> listener);

    public abstract String getToken();

    public abstract long getTokenExpiredTs();

    public abstract Profile getProfile();

    public abstract void getLoginRecord(IPalmApiListener<LoginRecord> listener);

    public abstract void getLastVerifyTime(IPalmApiListener<Long> listener);

    public abstract boolean isLoggedIn();

    public abstract boolean isOSLoggedIn();

    public abstract void openPalmCenter(Activity activity, String param);

    public abstract void openUserProfile(Activity activity, String param);

    public abstract void showBindPhoneDialog(Activity activity);

    public abstract void openBindingPhone(Activity activity, String param);

    public abstract void logout(IPalmApiListener<Boolean> listener);

    public abstract void logout(boolean isForce, IPalmApiListener<Boolean> listener);

    public interface IPalmAuthListener {
        void onSuccess(PalmAuthResult result);

        void onCancel();

        void onFailure(int errorCode, String errorMessage);
    }

    public interface IPalmApiListener<T> {
        void onSuccess(T result);

        void onFailure(int errorCode, String errorMessage);
    }

    public interface IPalmStatusListener {
        void onSignIn(int status, String profile);

        void onSignOut(int status);
    }

    public interface IPalmProfileListener {
        void onChanged(Profile profile);
    }

    public interface IPalmLoggedListener {
        void onChanged(boolean isLogged);
    }

    /**
     * Parsed by Gson from the account's user JSON.
     */
    public static class Profile {
        /**
         * The Java names nickname and username differ from the JSON keys, so these annotations map
         * them; avatarUrl matches either way.
         */
        @SerializedName("avatarUrl")
        public String avatarUrl;
        @SerializedName("nickName")
        public String nickname;
        @SerializedName("userName")
        public String username;
    }

    /**
     * Parsed by Gson from the account service's login record.
     */
    public static class LoginRecord {
        /**
         * No annotations: Gson matches the JSON keys loginTime and device by field name.
         */
        public long loginTime;
        public String device;
    }
}
