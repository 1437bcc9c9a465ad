/*
 * Exposes one getter to WebView JavaScript that returns the cloudClientConfigs string from the
 * palm_config shared preferences, or an empty string when that key is absent.
 */
package app.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

public class PalmConfigBridge {

    public final Context context;

    public PalmConfigBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getPalmCloudConfig() {
        SharedPreferences settings = context.getSharedPreferences("palm_config", Context.MODE_PRIVATE);
        return settings.getString("cloudClientConfigs", "");
    }

}
