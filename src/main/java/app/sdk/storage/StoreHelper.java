/*
 * Keeps one lazily created, process-wide wrapper around the StoreManagerLite instance. getInstance
 * repeats its null check inside a lock on the class, and only the context passed on the first call
 * is used.
 */
package app.sdk.storage;

import android.content.Context;

import hyperion.hap.IStoreManager;
import hyperion.hap.StoreManagerLite;

public class StoreHelper {
    public static StoreHelper instance;
    public final IStoreManager storeManager;

    public StoreHelper(Context context) {
        storeManager = (IStoreManager) StoreManagerLite.Companion.getInstance(context);
    }

    public static StoreHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (StoreHelper.class) {
                if (instance == null) {
                    instance = new StoreHelper(context);
                }
            }
        }
        return instance;
    }
}
