/*
 * Fetches the device's advertising ID by binding to the Google Play services identifier service
 * and calling its binder directly with hand-built parcels. getAdvertisingId binds, then waits on
 * AdServiceConnection, whose connection callback drops the binder into a one-slot queue. It then
 * makes two transactions: the first returns the ID string and the second an int read as the
 * limit-tracking flag. It unbinds afterwards. The caller must be off the main thread, and gets an
 * exception when the Play Store package is missing, the bind fails or no binder arrives in time.
 */
package app.palm.log;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AdvertisingIdHelper {
    
    public static AdInfo getAdvertisingId(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // Serves only as a presence check: getPackageInfo throws NameNotFoundException when the
        // package is not installed, and the result is ignored.
        context.getPackageManager().getPackageInfo("com.android.vending", 0);
        AdServiceConnection connection = new AdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            try {
                // Blocks up to 10 seconds and yields null when no connection callback arrived in
                // that time.
                IBinder adBinder = connection.takeBinder();
                if (adBinder == null) {
                    throw new IOException("Google Play connection failed");
                }
                String advertisingId;
                Parcel parcel = null;
                Parcel targetParcel = null;
                try {
                    parcel = Parcel.obtain();
                    targetParcel = Parcel.obtain();
                    parcel.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    adBinder.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, targetParcel, 0);
                    // Rethrows any exception the service wrote into the reply, before the ID
                    // string is read.
                    targetParcel.readException();
                    advertisingId = targetParcel.readString();
                } finally {
                    targetParcel.recycle();
                    parcel.recycle();
                }
                boolean limitAdTracking = false;
                try {
                    parcel = Parcel.obtain();
                    targetParcel = Parcel.obtain();
                    parcel.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    parcel.writeInt(1);
                    adBinder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, parcel, targetParcel, 0);
                    targetParcel.readException();
                    // Any nonzero reply value counts as true.
                    limitAdTracking = targetParcel.readInt() != 0;
                } finally {
                    targetParcel.recycle();
                    parcel.recycle();
                }
                return new AdInfo(advertisingId, limitAdTracking);
            } finally {
                // Runs after both transactions or after any failure in them, so the binding is
                // released in each case.
                context.unbindService(connection);
            }
        }
        throw new IOException("Google Play connection failed");
    }

    /**
     * Hands the binder from the connection callback, which Android delivers on the main thread, to
     * the waiting caller thread; waiting on the main thread would block that callback, which is
     * why getAdvertisingId rejects it.
     */
    public static final class AdServiceConnection implements ServiceConnection {
        public boolean used = false;

        public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.binderQueue.put(service);
            } catch (InterruptedException e) {

            }
        }

        public void onServiceDisconnected(ComponentName name) {

        }

        /**
         * Single use: a second call throws IllegalStateException.
         */
        public IBinder takeBinder() throws InterruptedException {
            if (this.used) {
                throw new IllegalStateException();
            } else {
                this.used = true;
                return this.binderQueue.poll(10, TimeUnit.SECONDS);
            }
        }
    }

    public static final class AdInfo {
        public final String advertisingId;

        public AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
        }
    }
}
