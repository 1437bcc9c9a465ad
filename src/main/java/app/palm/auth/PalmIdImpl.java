/*
 * Implements the account-authorization API on top of a local account manager (XNManager), a token
 * refresher, content-provider queries and bound services. The constructor runs initSdk, which
 * fixes two flags: mainProcess, whether this is the app's main process, and fullSdk, whether the
 * in-app account screens are on the classpath. Most later calls branch on these flags. In the main
 * process, reads go straight to XNManager, and init starts background work and registers
 * receivers; other processes read token, profile and status through PalmAccProvider URIs. Most
 * public calls submit an analytics event, check input and network, then either answer at once or
 * hand off to an executor task, a bound service or an asynchronous HTTP request.
 */
package app.palm.auth;

import app.palm.auth2.AuthServiceConnection;
import app.palm.auth2.PalmIdChangeReceiver;
import app.palm.auth2.AuthServiceConnection2;
import app.palm.auth2.RefreshReceiver;
import app.palm.auth2.TokenRefresher;
import app.palm.log.PalmUtils;
import app.palm.log.SharedExecutor;
import app.sdk.storage.StoreHelper;
import app.palm.auth.http.HttpCallback;
import app.palm.auth.http.HttpClient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.transsion.athenacust.AthenaCust;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.gslb.GslbSdk;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.PalmAccProvider;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.data.PalmAuthResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * implementation of PalmID API
 */
public class PalmIdImpl extends PalmID {
    /**
     * Application context, so the instance does not keep an Activity that was passed to the
     * constructor.
     */
    public final Context appContext;
    /**
     * Parameters given at construction. Main-process init shares this object with TokenRefresher
     * and PalmIdChangeReceiver.
     */
    public final PalmAuthParam authParam;
    /**
     * Created only in the main process during initSdk. Logout parks the caller's listener on it,
     * which is why logout rejects other processes first.
     */
    public PalmIdChangeReceiver changeReceiver;
    /**
     * True when the in-app login activity class could be loaded and, in the main process, the
     * initializer class too. The open* methods use it to choose in-app screens over the external
     * package.
     */
    public boolean fullSdk = false;
    /**
     * True when authParam names no process, or when it names the current process. It is set once,
     * in initSdk.
     */
    public boolean mainProcess = false;


    /**
     * setupApp runs on the given context before initSdk reads authParam. Once the constructor
     * returns, mainProcess and fullSdk are fixed.
     */
    public PalmIdImpl(Context context, PalmAuthParam authParam) {
        this.appContext = context.getApplicationContext();
        this.authParam = authParam;
        authParam.setupApp(context);
        initSdk(appContext);
    }

    /**
     * 绑定本应用内的授权服务, 最多尝试两次
     */
    public static void bindAuthService(PalmIdImpl palmId, IPalmAuthListener authListener) {
        // The bundle and intent are built once and shared by both bind attempts below.
        Bundle bundle = new Bundle();
        bundle.putParcelable("auth_param", palmId.authParam.copy());
        Intent intent = new Intent("intent.action.PALM_ACCOUNT_AUTH");
        // setPackage makes the intent explicit to this app's own package, so only a service
        // declared in this app can match it.
        intent.setPackage(palmId.appContext.getPackageName());
        // Makes at most two attempts. Each attempt uses a fresh connection object, and the loop
        // stops at the first bind that returns true. An exception from bindService counts as a
        // failed attempt, not a crash. When both fail, the listener hears 40102.
        for (int i = 0; i < 2; i++) {
            AuthServiceConnection sc = new AuthServiceConnection(palmId.appContext, intent, bundle, authListener, palmId.mainProcess);
            boolean bound;
            try {
                bound = sc.context.bindService(sc.intent, sc, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                PalmUtils.LOG.e(Log.getStackTraceString(e));
                bound = false;
            }
            if (bound) {
                return;
            }
        }
        if (authListener != null) {
            authListener.onFailure(40102, "bind service failed");
        }
    }

    /**
     * Order matters. Analytics and host setup come first, then mainProcess is resolved, then
     * fullSdk is probed. The main-process branch reads both flags, including inside its background
     * task.
     */
    public final void initSdk(final Context context) {
        AthenaAnalytics.init(context, "", 7710, false);
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.15");
        AthenaCust athenaCust = new AthenaCust("sdk_init", 7710);
        athenaCust.trackCommon(bundle, null).submit();

        // Registers the three account hosts with GslbSdk before the background task below sends
        // its first HTTP request.
        GslbSdk.init(context,new String[]{"account.palm.tech","auth-account.palm.tech","api-cloud.palm.tech"},null);

        String appProcess = authParam.getAppProcess();
        // An empty process setting means no restriction, so every process counts as main.
        if (TextUtils.isEmpty(appProcess)) {
            mainProcess = true;
        } else {
            String currentProcessName = null;
            try {
                // On API 28 and later the process name is available directly. Older versions scan
                // the running processes for the entry whose pid matches this one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    currentProcessName = Application.getProcessName();
                } else {
                    int myPid = android.os.Process.myPid();
                    List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                            ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
                    if (runningAppProcesses != null) {
                        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                            if (info.pid == myPid) {
                                currentProcessName = info.processName;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the lookup threw or found nothing, the package name is used, which is the default
            // name of an app's main process. Example: with appProcess "pkg" and no name found,
            // mainProcess becomes true; with appProcess "pkg:remote" it becomes false.
            if (TextUtils.isEmpty(currentProcessName)) {
                currentProcessName = appContext.getPackageName();
            }
            mainProcess = TextUtils.equals(appProcess, currentProcessName);
        }

        // Class probes decide fullSdk. The main process needs both the initializer and the login
        // activity; other processes need only the login activity. A missing class throws, which
        // leaves fullSdk false.
        try {
            if (mainProcess) {
                Class.forName("com.transsion.xuanniao.account.api.PalmInitialize");
            }
            Class.forName("com.transsion.xuanniao.account.login.view.LoginActivity");
            fullSdk = true;
        } catch (Exception ignored) {
        }

        // Only the main process starts the background init, registers broadcast receivers and owns
        // changeReceiver. In other processes changeReceiver stays null.
        if (mainProcess) {
            // 初始化在子线程中执行
            SharedExecutor.getInstance().executor.execute(new Runnable() {
                @Override
                public void run() {
                    // This runs on the shared executor, so the constructor does not wait for
                    // network or storage work. The cloud config fetch comes before applyKey and
                    // the token refresh.
                    PalmConstants.SERVER_MODE = authParam.getServerMode();
                    fetchCloudConfig(appContext);
                    // Lite mode is enabled only when the full UI classes were not found, and
                    // before applyKey uses the same parameters.
                    if (!fullSdk) {
                        XNManager.getInstance().enableLiteMode(authParam);
                    }
                    XNManager.getInstance().applyKey(appContext, authParam.getAppid(), authParam.getServerMode());
                    TokenRefresher refresher = TokenRefresher.getInstance(appContext);
                    refresher.authParam = authParam;
                    // The first refresh runs with no listener and passes true, where refreshToken
                    // passes false.
                    refresher.refreshTokenIfNeeded(null, true);

                    // The sync check runs only when the caller asked to bind the external account
                    // app, the user is logged in, and the package found by buildAuthIntent equals
                    // the one stored under linked_pkg.
                    if (authParam.isBindTransID() && XNManager.getInstance().isLogged(appContext)) {
                        String linkedPkg = StoreHelper.getInstance(context).storeManager.loadString("linked_pkg");
                        Intent intent = PalmUtils.buildAuthIntent(context, true);
                        PalmUtils.LOG.d("palm id intent = " + intent + " linkedPkg = " + linkedPkg);
                        if (intent != null && TextUtils.equals(intent.getPackage(), linkedPkg)) {
                            AuthServiceConnection2 sc = new AuthServiceConnection2(context, intent, authParam, null);
                            sc.loggedIn = true;
                            sc.bindAuthService();

                            Cursor cursor = null;
                            try {
                                // Each of the two known linked packages has its own provider
                                // authority. Any other package leaves cursor null, which skips the
                                // check.
                                if ("tech.palm.id".equals(linkedPkg)) {
                                    cursor = appContext.getContentResolver().query(Uri.parse("content://com.palm.id.account.AccountProvider/hash_info"), null, null, null, null);
                                } else if ("com.rlk.mi".equals(linkedPkg)) {
                                    cursor = appContext.getContentResolver().query(Uri.parse("content://com.palm.id.old.account.AccountProvider/hash_info"), null, null, null, null);
                                }
                                if (cursor != null && cursor.moveToNext()) {
                                    Profile profile = getProfile();
                                    if (profile != null) {
                                        CharSequence osHashCode = cursor.getString(0);
                                        // The local hash joins avatarUrl, nickname and username
                                        // into one string, where a null field becomes the text
                                        // "null". Its String.hashCode in decimal is compared with
                                        // the first column of the first row. Any mismatch forces
                                        // an account-info refresh.
                                        int hashCode = (profile.avatarUrl + "" + profile.nickname + "" + profile.username).hashCode();
                                        PalmUtils.LOG.d("osHashCode = " + osHashCode + ", hashCode = " + hashCode);
                                        if (!TextUtils.equals(osHashCode, hashCode + "")) {
                                            XNManager.getInstance().getAccountInfo(appContext, true);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                PalmUtils.LOG.d(Log.getStackTraceString(e));
                            } finally {
                                if (cursor != null)
                                    cursor.close();
                            }
                        }
                    }
                }
            });

            // PALM_ID_CHANGE from other apps is received only when the external app is not
            // ignored. SILENT_LOGOUT is added to the filter after that system registration and
            // before the local one. The local broadcast manager always gets the receiver.
            changeReceiver = new PalmIdChangeReceiver(authParam);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("intent.action.PALM_ID_CHANGE");
            if (!authParam.ignorePalmApp()) {
                appContext.registerReceiver(changeReceiver, intentFilter);
            }
            intentFilter.addAction("intent.action.SILENT_LOGOUT");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(changeReceiver, intentFilter);
            intentFilter = new IntentFilter();
            // A separate RefreshReceiver wakes on every minute tick and on every connectivity
            // change. No method in this class unregisters it.
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext.registerReceiver(new RefreshReceiver(), intentFilter);
        } else {
            // Non-main processes only set the server mode. They start no background work and
            // register no receivers.
            PalmConstants.SERVER_MODE = authParam.getServerMode();
        }
        PalmUtils.LOG.d("initSDK isFullSDK = " + fullSdk + ", version = " + "2.0.0.15");

    }

    /**
     * Downloads the cloud client config at most once a day and caches it in palm_config. It skips
     * the request when a cached app array exists and the last update is within 86,400,000 ms (24 ×
     * 60 × 60 × 1000) in either direction, so a clock moved back by less than a day still counts
     * as recent. It also skips without network. Any exception while preparing returns silently.
     */
    private void fetchCloudConfig(final Context context) {
        SharedPreferences sharedPreferences;
        Map<String, Object> params;
        Map<String, String> headers;
        HttpClient httpClient;
        try {
            // 一天最多请求一次
            Context storageContext = context;
            // Before the user unlocks the device, credential-encrypted storage cannot be read, so
            // preferences come from device-protected storage instead. Locked and unlocked runs
            // therefore read different preference files.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    !((UserManager) storageContext.getSystemService(Context.USER_SERVICE)).isUserUnlocked()) {
                storageContext = context.createDeviceProtectedStorageContext();
            }
            sharedPreferences = storageContext.getSharedPreferences("palm_config", Context.MODE_PRIVATE);
            String palmAppArray = sharedPreferences.getString("palm_app_array", null);
            long lastRequest = sharedPreferences.getLong("palm_update_time", 0);
            if (palmAppArray != null && Math.abs(System.currentTimeMillis() - lastRequest) <= 24 * 60 * 60 * 1000) {
                return;
            }
            if (!PalmUtils.isNetworkAvailable(context)) {
                return;
            }

            params = PalmUtils.collectDeviceInfo(appContext);
            headers = new HashMap<>();
            headers.put("Client-ID", "palmid");

            httpClient = HttpClient.getInstance();
        } catch (Exception ignored) {
            return;
        }

        // config stays null when the request throws, and then nothing is written.
        String config = null;
        try {
            config = httpClient.request(httpClient.baseUrl() + "/app/cloud/config", headers, params);
        } catch (Exception e) {
            PalmUtils.LOG.e(Log.getStackTraceString(e));
        }

        // The whole response is always saved under cloudClientConfigs. The timestamp is written
        // only together with the configMap of the first entry whose type is 17. With no such entry
        // the daily throttle is not reset, so the next init requests again.
        if (config != null) {
            try {
                JSONObject configObject = new JSONObject(config);
                JSONArray jsonArray = configObject.getJSONArray("cloudClientConfigs");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("cloudClientConfigs", config);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    if (object.getInt("type") == 17) {
                        JSONObject configMap = object.getJSONObject("configMap");
                        editor.putString("palm_app_array", configMap.toString()).
                                putLong("palm_update_time", System.currentTimeMillis());
                        break;
                    }
                }
                editor.apply();
            } catch (Exception e) {
                PalmUtils.LOG.e(Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void authorize(Context activity, IPalmAuthListener authListener) {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.15");
        // Only an Activity context records its simple class name as the event source.
        if (activity instanceof Activity) {
            bundle.putString("ti_s_source", activity.getClass().getSimpleName());
        }
        AthenaCust athenaCust = new AthenaCust("sdk_start_auth", 7710);
        athenaCust.trackCommon(bundle, null).submit();

        // The caller's listener is wrapped in a ListenerAdapter, so every outcome below, including
        // the network failure, goes through the adapter.
        ListenerAdapter authAdapter = new ListenerAdapter(this, authListener);
        if (!PalmUtils.isNetworkAvailable(appContext)) {
            authAdapter.onFailure(40103, "network unavailable");

            bundle.putString("ti_s_result", "failure");
            bundle.putInt("errcode", 40103);
            athenaCust = new AthenaCust("sdk_start_auth_callback", 7710);
            athenaCust.trackCommon(bundle, null).submit();
            return;
        }

        if (isLoggedIn()) {
            authAdapter.onSuccess(new PalmAuthResult(XNManager.getInstance().getToken(appContext),
                    XNManager.getInstance().getAccountInfo(appContext)));
            PalmUtils.LOG.d("palm id is already logged in");

        } else {
            if (mainProcess) {
                XNManager.getInstance().applyKey(appContext, authParam.getAppid(), authParam.getServerMode());
            }
            SharedExecutor.getInstance().executor.execute(new AuthStartTask(this, authAdapter, bundle, false));
        }
    }

    @Override
    public void authorize(Context activity, boolean silent, IPalmAuthListener authListener) {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.15");

        if (activity instanceof Activity) {
            bundle.putString("ti_s_source", activity.getClass().getSimpleName());
        }
        AthenaCust athenaCust = new AthenaCust("sdk_start_auth", 7710);
        athenaCust.trackCommon(bundle, null).submit();

        ListenerAdapter authAdapter = new ListenerAdapter(this, authListener);
        if (!PalmUtils.isNetworkAvailable(appContext)) {
            authAdapter.onFailure(40103, "network unavailable");

            bundle.putString("ti_s_result", "failure");
            bundle.putInt("errcode", 40103);
            athenaCust = new AthenaCust("sdk_start_auth_callback", 7710);
            athenaCust.trackCommon(bundle, null).submit();
            return;
        }

        if (isLoggedIn()) {
            authAdapter.onSuccess(new PalmAuthResult(XNManager.getInstance().getToken(appContext),
                    XNManager.getInstance().getAccountInfo(appContext)));
            PalmUtils.LOG.d("palm id is already logged in");

        } else {
            if (mainProcess) {
                XNManager.getInstance().applyKey(appContext, authParam.getAppid(), authParam.getServerMode());
            }
            SharedExecutor.getInstance().executor.execute(new AuthStartTask(this, authAdapter, bundle, silent));
        }
    }

    @Deprecated
    @Override
    public void authorize(final PalmAuthParam authParam, final IPalmAuthListener authListener) {
        Bundle bundle = new Bundle();
        bundle.putString("appid", this.authParam.getAppid());
        bundle.putString("appid_v", authParam.getAppid());
        bundle.putString("version", "2.0.0.15");

        AthenaCust athenaCust = new AthenaCust("sdk_start_auth", 7710);
        athenaCust.trackCommon(bundle, null).submit();

        if (!PalmUtils.isNetworkAvailable(appContext)) {
            if (authListener != null) {
                authListener.onFailure(40103, "network unavailable");
            }

            bundle.putString("ti_s_result", "failure");
            bundle.putInt("errcode", 40103);
            athenaCust = new AthenaCust("sdk_start_auth_callback", 7710);
            athenaCust.trackCommon(bundle, null).submit();
            return;
        }

        SharedExecutor.getInstance().executor.execute(new AuthRequestState(this, authParam, authListener, bundle));
    }

    @Deprecated
    @Override
    public void listenPalmAppStatus(final IPalmStatusListener statusListener) {
        if (!mainProcess) {
            PalmUtils.LOG.d("only allow main process to listen PalmID status");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.15");
        AthenaCust athenaCust = new AthenaCust("sdk_listen", 7710);
        athenaCust.trackCommon(bundle, null).submit();

        Intent intent = null;
        if (!authParam.ignorePalmApp()) {
            intent = PalmUtils.buildAuthIntent(appContext, true);
        }
        PalmUtils.LOG.d("palm id intent = " + intent);
        if (intent != null) {
            // The proxy first forwards each event to the caller, then tracks it with the same
            // bundle. Because the bundle is shared across calls, a status value put there by
            // onSignOut stays in later events.
            IPalmStatusListener statusListenerProxy = new IPalmStatusListener() {
                @Override
                public void onSignIn(int code, String msg) {
                    if (statusListener != null) {
                        statusListener.onSignIn(code, msg);
                    }

                    bundle.putString("ti_s_result", "in");
                    new AthenaCust("sdk_listen_callback", 7710).trackCommon(bundle, null).submit();
                }

                @Override
                public void onSignOut(int status) {
                    if (statusListener != null) {
                        statusListener.onSignOut(status);
                    }

                    bundle.putString("ti_s_result", "out");
                    bundle.putInt("status", status);
                    new AthenaCust("sdk_listen_callback", 7710).trackCommon(bundle, null).submit();
                }
            };
            AuthServiceConnection2 sc = new AuthServiceConnection2(appContext, intent, authParam, statusListenerProxy);
            sc.loggedIn = true;
            // One connection object, marked as logged in, is reused for up to two bindAuthService
            // attempts. The first success returns without any callback.
            for (int i = 0; i < 2; i++) {
                if (sc.bindAuthService()) {
                    return;
                }
            }
            // bind failed; the proxy tracks the sign-out
            statusListenerProxy.onSignOut(-109);
        }
    }

    @Override
    public void logout(IPalmApiListener<Boolean> apiListener) {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.15");
        AthenaCust athenaCust = new AthenaCust("sdk_logout", 7710);
        athenaCust.trackCommon(bundle, null).submit();

        if (!mainProcess) { // 阻止其它进程退出账号授权
            if (apiListener != null) {
                apiListener.onFailure(40106, "not main process");
            }
            return;
        }

        if (!PalmUtils.isNetworkAvailable(appContext)) {
            if (apiListener != null) {
                apiListener.onFailure(40103, "network unavailable");
            }
            return;
        }

        if (XNManager.getInstance().isLogged(appContext)) {
            if (apiListener != null) {
                // A null listener leaves any listener parked by an earlier call in place.
                changeReceiver.apiListener = apiListener;
            }
            PalmUtils.LOG.d("logout");
            XNManager.getInstance().silentLogout(appContext, false);

        } else {
            if (apiListener != null) {
                apiListener.onSuccess(true);
            }
        }
    }

    /**
     * 退出账号授权
     */
    @Override
    public void logout(boolean isForce, IPalmApiListener<Boolean> apiListener) {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.15");
        AthenaCust athenaCust = new AthenaCust("sdk_logout", 7710);
        athenaCust.trackCommon(bundle, null).submit();

        if (!mainProcess) { // 阻止其它进程退出账号授权
            if (apiListener != null) {
                apiListener.onFailure(40106, "not main process");
            }
            return;
        }

        if (!isForce && !PalmUtils.isNetworkAvailable(appContext)) {
            if (apiListener != null) {
                apiListener.onFailure(40103, "network unavailable");
            }
            return;
        }

        if (XNManager.getInstance().isLogged(appContext)) {
            if (apiListener != null) {
                changeReceiver.apiListener = apiListener;
            }
            PalmUtils.LOG.d("logout");
            XNManager.getInstance().silentLogout(appContext, isForce);

        } else {
            if (apiListener != null) {
                apiListener.onSuccess(true);
            }
        }
    }

    @Override
    public void callOpenApi(String url, String token, Map<String, Object> params, final IPalmApiListener<String> apiListener) {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.15");
        bundle.putString("param", url);
        AthenaCust athenaCust = new AthenaCust("sdk_openapi", 7710);
        athenaCust.trackCommon(bundle, null).submit();

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(token)) {
            if (apiListener != null) {
                apiListener.onFailure(40101, "invalid arguments");
            }
            bundle.putString("ti_s_result", "failure");
            bundle.putInt("errcode", 40101);

            athenaCust = new AthenaCust("sdk_openapi_callback", 7710);
            athenaCust.trackCommon(bundle, null).submit();
            return;
        }

        if (!PalmUtils.isNetworkAvailable(appContext)) {
            if (apiListener != null) {
                apiListener.onFailure(40103, "network unavailable");
            }
            bundle.putString("ti_s_result", "failure");
            bundle.putInt("errcode", 40103);

            athenaCust = new AthenaCust("sdk_openapi_callback", 7710);
            athenaCust.trackCommon(bundle, null).submit();
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("Client-ID", authParam.getAppid());

        // The callback captures the bundle and changes it after the start event has already been
        // submitted.
        HttpClient.getInstance().request(url, headers, params, new HttpCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (apiListener != null) {
                    apiListener.onSuccess(response);
                }
                bundle.putString("ti_s_result", "success");

                AthenaCust athenaCust = new AthenaCust("sdk_openapi_callback", 7710);
                athenaCust.trackCommon(bundle, null).submit();
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (apiListener != null) {
                    apiListener.onFailure(errorCode, errorMessage);
                }
                bundle.putString("ti_s_result", "failure");
                bundle.putInt("errcode", errorCode);

                AthenaCust athenaCust = new AthenaCust("sdk_openapi_callback", 7710);
                athenaCust.trackCommon(bundle, null).submit();
            }
        }); // 异步请求
    }

    @Override
    public void refreshToken(IPalmApiListener<String> apiListener) {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.15");
        AthenaCust athenaCust = new AthenaCust("sdk_refresh_token", 7710);
        athenaCust.trackCommon(bundle, null).submit();

        TokenRefresher.getInstance(appContext).refreshTokenIfNeeded(apiListener, false);
    }

    /**
     * 获取palm account授权token
     */
    @Override
    public String getToken() {
        Cursor cursor = null;
        try {
            if (mainProcess) {
                return XNManager.getInstance().getToken(appContext);
            }
            cursor = appContext.getContentResolver().query(Uri.parse("content://" + PalmAccProvider.getAuthority(appContext) + "/token"), null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getString(0);
            }
        } catch (Exception e) {
            PalmUtils.LOG.e(Log.getStackTraceString(e));
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    @Override
    public long getTokenExpiredTs() {
        return XNManager.getInstance().getTokenExpiredTs(appContext);
    }

    /**
     * 获取用户信息
     */
    @Override
    public Profile getProfile() {
        Cursor cursor = null;
        try {
            String profile = null;
            if (mainProcess) {
                profile = XNManager.getInstance().getAccountInfo(appContext);
            } else {
                cursor = appContext.getContentResolver().query(Uri.parse("content://" + PalmAccProvider.getAuthority(appContext) + "/profile"), null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    profile = cursor.getString(0);
                }
            }
            if (profile != null) {
                return new Gson().fromJson(profile, Profile.class);
            }
        } catch (Exception e) {
            PalmUtils.LOG.e(Log.getStackTraceString(e));
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    @Override
    public void getLoginRecord(final IPalmApiListener<LoginRecord> apiListener) {
        if (apiListener == null) {
            Log.e("PalmID", "invalid arguments");
            return;
        }

        XNManager.getInstance().getLoginRecord(appContext, 0, new IPalmApiListener<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    if (TextUtils.isEmpty(response)) {
                        apiListener.onSuccess(null);
                    } else {
                        apiListener.onSuccess(new Gson().fromJson(response, LoginRecord.class));
                    }
                } catch (Exception e) {
                    apiListener.onFailure(40104, e.getMessage());
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                apiListener.onFailure(code, msg);
            }
        });
    }

    @Override
    public void getLastVerifyTime(final IPalmApiListener<Long> apiListener) {
        if (apiListener == null) {
            Log.e("PalmID", "invalid arguments");
            return;
        }

        XNManager.getInstance().getLoginRecord(appContext, 1, new IPalmApiListener<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    if (TextUtils.isEmpty(response)) {
                        apiListener.onSuccess(0L);
                    } else {
                        apiListener.onSuccess(Long.valueOf(response));
                    }
                } catch (Exception e) {
                    apiListener.onFailure(40104, e.getMessage());
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                apiListener.onFailure(code, msg);
            }
        });
    }

    /**
     * 获取当前用户授权状态
     */
    @Override
    public boolean isLoggedIn() {
        Cursor cursor = null;
        try {
            if (mainProcess) {
                return XNManager.getInstance().isLogged(appContext);
            }
            cursor = appContext.getContentResolver().query(Uri.parse("content://" + PalmAccProvider.getAuthority(appContext) + "/status"), null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int status = cursor.getInt(0);
                return status == 1;
            }
        } catch (Exception e) {
            PalmUtils.LOG.e(Log.getStackTraceString(e));
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    @Override
    public boolean isOSLoggedIn() {
        Cursor cursor = null;
        try {
            Intent intent = PalmUtils.buildAuthIntent(appContext, true);
            if (intent != null) {
                String linkedPkg = intent.getPackage();
                if ("tech.palm.id".equals(linkedPkg)) {
                    cursor = appContext.getContentResolver().query(Uri.parse("content://com.palm.id.account.AccountProvider/logged"), null, null, null, null);
                } else if ("com.rlk.mi".equals(linkedPkg)) {
                    cursor = appContext.getContentResolver().query(Uri.parse("content://com.palm.id.old.account.AccountProvider/logged"), null, null, null, null);
                }
                if (cursor != null) {
                    return cursor.getCount() > 0;
                }
            }
        } catch (Exception e) {
            PalmUtils.LOG.e(Log.getStackTraceString(e));
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    /**
     * Parses the JSON once and hands the same Profile object to each registered profile listener
     * in order. A null parse result returns before any listener runs. An exception from parsing or
     * from a listener is logged and skips the listeners after it.
     */
    public void notifyProfileListeners(String strProfile) {
        try {
            Profile newProfile = new Gson().fromJson(strProfile, Profile.class);
            if (newProfile == null) {
                Log.d("PalmSDK", "notifyProfileListener newProfile = null");
                return;
            }
            for (IPalmProfileListener profileListener : profileListeners) {
                profileListener.onChanged(newProfile);
            }
        } catch (Exception e) {
            PalmUtils.LOG.d(Log.getStackTraceString(e));
        }
    }

    /**
     * Same loop for login-state listeners: a listener that throws stops delivery to the rest.
     */
    public void notifyLoggedListeners(boolean isLogged) {
        try {
            for (IPalmLoggedListener loggedListener : loggedListeners) {
                loggedListener.onChanged(isLogged);
            }
        } catch (Exception e) {
            PalmUtils.LOG.d(Log.getStackTraceString(e));
        }
    }

    @Override
    public void openPalmCenter(Activity activity, final String param) {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.15");
        AthenaCust athenaCust = new AthenaCust("sdk_open_palm_center", 7710);
        athenaCust.trackCommon(bundle, null).submit();

        if (activity == null) {
            Log.e("PalmSDK", "invalid arguments");
            return;
        }
        try {
            // Logging only; the login state does not change which screen opens.
            PalmUtils.LOG.d("isLogged = " + isLoggedIn());
            if (fullSdk) {
                Class<?> cls = Class.forName("com.transsion.xuanniao.account.center.view.UserCenterActivity");
                Intent intent = new Intent(appContext, cls);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClassName("tech.palm.id", "com.transsion.xuanniao.account.center.view.UserCenterActivity");
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("PalmSDK", Log.getStackTraceString(e));
        }
    }

    @Override
    public void openUserProfile(Activity activity, String param) {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.15");
        AthenaCust athenaCust = new AthenaCust("sdk_open_user_profile", 7710);
        athenaCust.trackCommon(bundle, null).submit();

        if (activity == null) {
            Log.e("PalmSDK", "invalid arguments");
            return;
        }
        try {
            PalmUtils.LOG.d("isLogged = " + isLoggedIn());
            if (fullSdk) {
                Class<?> cls = Class.forName("com.transsion.xuanniao.account.center.view.PersonInfoActivity");
                Intent intent = new Intent(appContext, cls);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClassName("tech.palm.id", "com.transsion.xuanniao.account.center.view.PersonInfoActivity");
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("PalmSDK", Log.getStackTraceString(e));
        }
    }

    /**
     * add bind phone
     */
    @Override
    public void showBindPhoneDialog(Activity activity) {
        if (activity != null) {
            XNManager.getInstance().showBindPhoneDialog(activity);
        }
    }

    /**
     * update bind phone
     */
    @Override
    public void openBindingPhone(Activity activity, String param) {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.15");
        AthenaCust athenaCust = new AthenaCust("sdk_open_bind_phone", 7710);
        athenaCust.trackCommon(bundle, null).submit();

        if (activity == null) {
            Log.e("PalmSDK", "invalid arguments");
            return;
        }
        try {
            PalmUtils.LOG.d("isLogged = " + isLoggedIn());
            if (fullSdk) {
                Class<?> cls = Class.forName("com.transsion.xuanniao.account.bind.phone.view.BindingPhoneActivity");
                Intent intent = new Intent(appContext, cls);
                activity.startActivityForResult(intent, 200);
            }
        } catch (Exception e) {
            Log.e("PalmSDK", Log.getStackTraceString(e));
        }
    }

}
