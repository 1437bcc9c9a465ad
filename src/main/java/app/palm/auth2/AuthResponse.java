/*
 * Defines a two-method Binder callback interface together with its stub and proxy plumbing. The
 * stub receives transactions on the implementing side. The proxy marshals calls into a remote
 * binder. Both sides must use the same descriptor string, the same two transaction codes and the
 * same Parcel layout. A Bundle argument travels as an int presence flag followed by the Bundle
 * itself, which lets null cross the process boundary. asInterface returns the stub itself when the
 * binder is local and otherwise wraps the binder in a proxy.
 */
package app.palm.auth2;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AuthResponse extends IInterface {
    void onCancel() throws RemoteException;

    void onAuthResult(Bundle result) throws RemoteException;

    abstract class AuthResponseStub extends Binder implements AuthResponse {
        private static final String DESCRIPTOR = "com.transsion.palmsdk.auth.IPalmAuthResponse";
        /**
         * Codes are assigned in declaration order starting at FIRST_CALL_TRANSACTION. If they are
         * reordered here but not on the peer, onCancel calls would arrive as onAuthResult and vice
         * versa.
         */
        static final int TRANSACTION_onCancel = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onAuthResult = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public AuthResponseStub() {
            // Registering the descriptor lets queryLocalInterface in asInterface return this
            // object directly when caller and stub share a process, so no Parcel marshalling takes
            // place.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static AuthResponse asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // A local interface that is not an AuthResponse falls through to the proxy branch.
            if (iin != null && iin instanceof AuthResponse) {
                return ((AuthResponse) iin);
            }
            return new AuthResponseProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle _arg0;
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query, and answering it lets
                // a peer check which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onCancel:
                    // enforceInterface consumes the token that the proxy wrote first and throws
                    // SecurityException on a mismatch, so it must run before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.onCancel();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onAuthResult:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = null;
                    // A 0 flag means the sender passed null; for example, the proxy below writes 0
                    // for a null result, and this branch then hands null to onAuthResult.
                    if (data.readInt() != 0) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }
                    this.onAuthResult(_arg0);
                    reply.writeNoException();
                    return true;
                default:
                    break;
            }
            // Unknown codes go to Binder's default handling, which reports the transaction as not
            // handled.
            return super.onTransact(code, data, reply, flags);
        }

        public static class AuthResponseProxy implements AuthResponse {
            public IBinder remote;

            public AuthResponseProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCancel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onCancel, _data, _reply, 0);
                    // readException rethrows any exception the receiving side recorded in the
                    // reply, so failures over there surface here as exceptions.
                    _reply.readException();
                } finally {
                    // Both parcels come from a shared pool and are returned in finally, even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAuthResult(Bundle result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onAuthResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
