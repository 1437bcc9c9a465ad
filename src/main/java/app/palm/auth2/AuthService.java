/*
 * Declares the Binder interface that an authorization service exposes, with stub and proxy classes
 * for two calls. Each call carries an optional Bundle of extras and a callback binder. The proxy
 * writes the descriptor token, then the Bundle with its presence flag, then the callback as a
 * strong binder. The stub reads these in exactly that order and turns the binder back into an
 * AuthResponse through AuthResponseStub.asInterface. Results never come back in the reply; the
 * service reports them by calling the AuthResponse it received.
 */
package app.palm.auth2;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AuthService extends IInterface {
    void authorize(Bundle extras, AuthResponse resultCallback) throws RemoteException;

    void refreshAuth(Bundle extras, AuthResponse resultCallback) throws RemoteException;

    abstract class AuthServiceStub extends Binder implements AuthService {
        private static final String DESCRIPTOR = "com.transsion.palmsdk.auth.IPalmAuthService";

        /**
         * These codes, together with the argument order used in onTransact and in the proxy, form
         * the wire contract, so both sides must change together.
         */
        static final int TRANSACTION_authorize = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_refreshAuth = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public AuthServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the stub itself for an in-process binder, and a new
         * proxy otherwise, so callers always work with the AuthService type.
         */
        public static AuthService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof AuthService) {
                return (AuthService) iin;
            }
            return new AuthServiceProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle _arg0;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_authorize:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = null;
                    if (data.readInt() != 0) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }
                    // The callback is read after the Bundle because the proxy writes it after the
                    // Bundle. A null binder yields a null callback, since asInterface returns null
                    // for it.
                    this.authorize(_arg0, AuthResponse.AuthResponseStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_refreshAuth:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = null;
                    if (data.readInt() != 0) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }
                    this.refreshAuth(_arg0, AuthResponse.AuthResponseStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    break;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class AuthServiceProxy implements AuthService {
            public IBinder remote;

            public AuthServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void authorize(Bundle extras, AuthResponse resultCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (extras != null) {
                        _data.writeInt(1);
                        extras.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Writing the callback as a strong binder gives the service a reference it can
                    // use to call onCancel or onAuthResult.
                    _data.writeStrongBinder(resultCallback != null ? (AuthResponse.AuthResponseStub) resultCallback : null);
                    remote.transact(TRANSACTION_authorize, _data, _reply, 0);
                    // Binder records an exception thrown by the service's authorize in the reply,
                    // and readException rethrows it here for the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void refreshAuth(Bundle bundle, AuthResponse callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Unlike authorize, this writes the presence flag as 1 without a null check,
                    // so callers must pass a non-null bundle.
                    _data.writeInt(1);
                    bundle.writeToParcel(_data, 0);
                    _data.writeStrongBinder(callback != null ? (AuthResponse.AuthResponseStub) callback : null);
                    remote.transact(TRANSACTION_refreshAuth, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
