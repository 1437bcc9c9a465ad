/*
 * Stand-in for the store library's StoreManagerLite (outside code not served here): a small
 * working key-value store kept in SharedPreferences, reached through its Kotlin-style Companion.
 */
package hyperion.hap;

import android.content.Context;
import android.content.SharedPreferences;

public class StoreManagerLite implements IStoreManager {
    public static final Companion Companion = new Companion();

    private final SharedPreferences preferences;

    private StoreManagerLite(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("hap_store", Context.MODE_PRIVATE);
    }

    @Override
    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    @Override
    public String loadString(String key) {
        return preferences.getString(key, null);
    }

    public static final class Companion {
        private Companion() {
        }

        public StoreManagerLite getInstance(Context context) {
            return new StoreManagerLite(context);
        }
    }
}
