/*
 * Reads and clears a login token and numeric open ID, keeping copies in the fields of one shared
 * instance. The storage depends on prefsName. When it is empty, the Tray AppPreferences store with
 * keys TOKEN and OPENID is used; otherwise it is the SharedPreferences file of that name with keys
 * token and openid. isAuthorized loads both values into the fields, and clearToken relies on those
 * loaded fields.
 */
package app.palm.auth.util;

import app.palm.log.PalmUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import net.grandcentrix.tray.AppPreferences;

public class TokenManager {
    public AppPreferences appPreferences;
    public String token;
    public long openId;
    public final String prefsName;
    public static TokenManager instance;

    public TokenManager(String prefsName) {
        this.prefsName = prefsName;
    }

    /**
     * The first caller's prefsName fixes the storage; later calls return that same instance
     * whatever name they pass.
     */
    public static TokenManager getInstance(String prefsName) {
        if (instance == null) {
            synchronized (TokenManager.class) {
                if (instance == null) {
                    instance = new TokenManager(prefsName);
                }
            }
        }
        return instance;
    }

    public boolean isAuthorized(Context context) {
        if (TextUtils.isEmpty(this.prefsName)) {
            if (appPreferences == null) {
                appPreferences = new AppPreferences(context);
            }
            token = appPreferences.getString("TOKEN", "");
            openId = appPreferences.getLong("OPENID", 0L);
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            token = sharedPreferences.getString("token", "");
            openId = sharedPreferences.getLong("openid", 0L);
        }
        // Both values must be present: token "abc" with openId 0 counts as not authorized.
        return token.length() > 0 && openId > 0;
    }

    public void clearToken(Context context) {
        // Only the in-memory token is checked, so nothing is removed unless isAuthorized has
        // loaded a non-empty token first.
        if (TextUtils.isEmpty(this.token)) {
            return;
        }
        this.token = "";
        this.openId = 0L;
        if (TextUtils.isEmpty(this.prefsName)) {
            if (appPreferences == null) {
                appPreferences = new AppPreferences(context);
            }
            appPreferences.remove("TOKEN");
            appPreferences.remove("OPENID");
        } else {
            // Writes empty and zero values instead of removing the keys, and isAuthorized reads
            // these as not authorized; apply writes asynchronously.
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .edit()
                    .putString("token", "")
                    .putLong("openid", 0L)
                    .apply();
        }
        PalmUtils.LOG.d("tudc token clear");
    }
}
