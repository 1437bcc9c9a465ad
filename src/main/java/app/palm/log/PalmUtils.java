/*
 * Static helpers for an account-authorization flow: encoding and parsing URL query strings,
 * comparing dotted version numbers, making random strings, checking the network, collecting device
 * details into a map, and choosing which installed app receives the auth intent. buildAuthIntent
 * uses compareVersion to accept apps only by their palm_sdk_version metadata. collectDeviceInfo
 * uses AdvertisingIdHelper for its gaid entry. The only shared state is the LOG logger, which
 * TokenManager also uses.
 */
package app.palm.log;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.log.ObjectLogUtils;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class PalmUtils {

    public static ObjectLogUtils LOG = new ObjectLogUtils.Builder()
            .setGlobalTag("PalmSDK")
            .setLogHeadSwitch(true)
            .setLogSwitch(false)
            .setBorderSwitch(false)
            .create();


    /**
     * Joins URL-encoded key=value pairs with & in the map's iteration order, so {q: "x y"} gives
     * q=x+y. A null value throws inside the loop and is caught, so only the pairs appended before
     * it are returned.
     */
    public static String buildQueryString(Map<String, Object> params) {
        StringBuilder queryString = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (queryString.length() > 0) {
                    queryString.append("&");
                }
                queryString.append(String.format("%s=%s",
                        URLEncoder.encode(entry.getKey(), "UTF-8"),
                        URLEncoder.encode(entry.getValue().toString(), "UTF-8")));
            }
        } catch (Exception e) {
            LOG.e(Log.getStackTraceString(e));
        }
        return queryString.toString();
    }

    public static Bundle parseRedirectUrl(String url) {
        int pos = url.indexOf('?');
        if (pos > 0) {
            String queryString = url.substring(pos + 1);
            // Matching only at the start or right after & keeps a key such as mycode from passing
            // as code.
            if (queryString.startsWith("code=") || queryString.contains("&code=")) {
                return parseQueryParams(queryString);
            } else if (queryString.startsWith("error=") || queryString.contains("&error=")) {
                return parseQueryParams(queryString);
            }
        } else {
            pos = url.indexOf('#');
            if (pos > 0) {
                String fragment = url.substring(pos + 1);
                if (fragment.startsWith("access_token=")  || fragment.contains("&access_token=")) {
                    return parseQueryParams(fragment);
                } else if (fragment.startsWith("error=") || fragment.contains("&error=")) {
                    return parseQueryParams(fragment);
                }

            }
        }
        return null;
    }

    public static Bundle parseQueryParams(String query) {
        Bundle params = new Bundle();
        if (query != null) {
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                // Limit 2 keeps any further = inside the value, so a=b=c gives key a and value
                // b=c.
                String[] pair = pairs[i].split("=", 2);
                if (pair.length == 0) {
                    continue;
                }
                try {
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    // Pairs with an empty key, as in =v or the empty segment from &&, are skipped.
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }

                    String value = "";
                    // A key with no = maps to an empty string.
                    if (pair.length == 2) {
                        value = URLDecoder.decode(pair[1], "UTF-8");
                    }
                    // A repeated key keeps its last value.
                    params.putString(key, value);
                } catch (Exception e) {
                    LOG.e(Log.getStackTraceString(e));
                }
            }
        }
        return params;
    }

    /**
     * Compares dotted versions part by part as numbers, so 1.0.10 is above 1.0.2.05. A part
     * counts by its leading digits, and a missing or empty part counts as 0.
     */
    public static int compareVersion(String version, String other) {
        String[] parts = version.split("\\."), otherParts = other.split("\\.");
        // Runs to the longer length, and versionPart fills missing positions with 0, so 1.0 equals
        // 1.0.0.
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int diff = Integer.compare(versionPart(parts, i), versionPart(otherParts, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        // Keeps the leading digits by deleting from the first non-digit to the end: 05 gives 5,
        // 10b gives 10, and b2 gives 0. A digit run beyond int range makes parseInt throw
        // NumberFormatException.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Draws each character uniformly from 36 lowercase letters and digits with java.util.Random; a
     * length of 0 or less gives an empty string.
     */
    public static String randomAlphanumeric(int length) {
        char[] chars = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars[random.nextInt(chars.length)]);
        }
        return sb.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        try {
            // From API 23 the active network counts only when it uses Wi-Fi, cellular, VPN or
            // Ethernet; missing capabilities fall through to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                if (network == null) {
                    return false;
                }
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                }
            } else {
                // noinspection deprecation
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // Before API 23 the deprecated NetworkInfo connected state decides.
                if (networkInfo == null) {
                    return false;
                }
                // noinspection deprecation
                if (networkInfo.isConnected()) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception from the connectivity service gives false.
            e.printStackTrace();
        }
        return false;
    }

    public static Map<String, Object> collectDeviceInfo(Context context) {
        Map<String, Object> map = new HashMap<>();
        String mcc = "";
        String operator = DeviceInfo.getSimOperator();
        // The first three digits of the SIM operator code are the mobile country code; an empty or
        // shorter code leaves mcc empty.
        if (!TextUtils.isEmpty(operator) && operator.length() >= 3) {
            mcc = operator.substring(0, 3);
        }
        map.put("mcc", mcc);

        //获取系统版本号os_product.version
        String osVersion = null;
        try {
            // SystemProperties is hidden from the SDK, so it is reached by reflection. The second
            // property is read only when the first is empty, and any reflection failure yields an
            // empty string.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("get", String.class, String.class);
            osVersion = (String) method.invoke(null, "ro.tranos.version", "");
            if (TextUtils.isEmpty(osVersion)) {
                osVersion = (String) method.invoke(null, "ro.os_product.version", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            osVersion = "";
        }
        map.put("osVersion", osVersion);
        map.put("buildNumber", Build.DISPLAY);

        map.put("androidVersion", Build.VERSION.RELEASE);
        map.put("brand", Build.BRAND);
        map.put("language", Locale.getDefault().getLanguage());
        String appVersion = "";
        try {
            // When the package lookup fails, appVersion stays empty.
            appVersion = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("appVersion", appVersion);
        try {
            // Blocks for up to 10 seconds while the advertising ID service answers. Any failure,
            // including a call on the main thread, which getAdvertisingId rejects, leaves gaid out
            // of the map rather than empty.
            AdvertisingIdHelper.AdInfo adInfo = AdvertisingIdHelper.getAdvertisingId(context);
            map.put("gaid", adInfo.advertisingId);
        } catch (Exception e) { }
        return map;
    }

    public static Intent buildAuthIntent(Context context, boolean hostMode) {
        Intent intent = new Intent("intent.action.PALM_ACCOUNT_AUTH");
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    "tech.palm.id", PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null
                    && compareVersion(applicationInfo.metaData.getString("palm_sdk_version", ""), "1.0.0.4") >= 0) {
                intent.setPackage("tech.palm.id");
                intent.putExtra("host_mode", false);
                return intent;
            }
        } catch (Exception e) {
        }
        try {
            SharedPreferences preferences = context.getSharedPreferences("palm_config", Context.MODE_PRIVATE);
            String jsonString = preferences.getString("palm_app_array", null);
            if (jsonString != null && jsonString.length() > 0) {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String packageName = iterator.next();
                    // A listed package that is not installed throws NameNotFoundException here and
                    // is skipped.
                    try {
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                                packageName, PackageManager.GET_META_DATA);
                        if (applicationInfo == null || applicationInfo.metaData == null) {
                            continue;
                        }
                        if (compareVersion(applicationInfo.metaData.getString("palm_sdk_version", ""), "1.0.0.4") < 0) {
                            continue;
                        }
                        intent.setPackage(packageName);
                        intent.putExtra("host_mode", false);
                        return intent;
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {

        }
        // With hostMode set the search ends here, so the host setting is never read.
        if (hostMode) {
            return null;
        }
        String hostPalmApp = "";
        try {
            hostPalmApp = Settings.Global.getString(context.getContentResolver(), "host_palm_app");
            LOG.d("hostPalmApp = " + hostPalmApp);
            if (TextUtils.isEmpty(hostPalmApp)) {
                return null;
            }
            // The app never picks itself as the host.
            if (TextUtils.equals(hostPalmApp, context.getPackageName())) {
                return null;
            }
        } catch (Exception e) {
            LOG.e(Log.getStackTraceString(e));
            return null;
        }
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    hostPalmApp, PackageManager.GET_META_DATA);
            if (applicationInfo == null || applicationInfo.metaData == null) {
                return null;
            }
            if (compareVersion(applicationInfo.metaData.getString("palm_sdk_version", ""), "1.0.0.4") < 0) {
                return null;
            }
            intent.setPackage(hostPalmApp);
            intent.putExtra("host_mode", true);
            return intent;
        } catch (Exception e) {
        }
        return null;
    }

}
