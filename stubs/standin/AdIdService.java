/*
 * Stand-in for the device's advertising-id service (a device service, not rebuilt): a Binder that
 * answers transaction 1 with the id it was given and transaction 2 with its limit-tracking flag.
 */
package standin;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class AdIdService extends Binder {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String advertisingId;
    private final boolean limitAdTracking;

    public AdIdService(String advertisingId, boolean limitAdTracking) {
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 1) {
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            reply.writeString(advertisingId);
            return true;
        }
        if (code == 2) {
            data.enforceInterface(DESCRIPTOR);
            data.readInt();
            reply.writeNoException();
            reply.writeInt(limitAdTracking ? 1 : 0);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
