/*
 * Defines a binder interface with one call, onRestrictionsChanged, which carries two booleans
 * between processes. CallbackStub is the receiving side: it registers under DESCRIPTOR, unpacks
 * incoming transactions and calls the implementation's method. asInterface turns a raw IBinder
 * into this interface and wraps a remote binder in CallbackProxy.
 */
package zallevio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ZalleVioRestrictionsCallback extends IInterface {
    /**
     * The replace turns each dollar sign into a dot, and both ends of a transaction must use the
     * same string for the interface check to pass.
     */
    public static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IZalleVioRestrictionsBackportCallback".replace('$', '.');

    abstract class CallbackStub extends Binder implements ZalleVioRestrictionsCallback {
        public CallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ZalleVioRestrictionsCallback asInterface(IBinder iBinder) {
            ZalleVioRestrictionsCallback iInterface;
            if (iBinder == null) {
                iInterface = null;
            } else {
                IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                // queryLocalInterface finds an object only when the binder lives in this process,
                // so a remote binder falls through to the proxy, while a null binder yields null
                // above.
                if ((iInterfaceQueryLocalInterface != null) && (iInterfaceQueryLocalInterface instanceof ZalleVioRestrictionsCallback)) {
                    iInterface = (ZalleVioRestrictionsCallback) iInterfaceQueryLocalInterface;
                } else {
                    iInterface = new CallbackProxy(iBinder);
                }
            }
            return iInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel in, Parcel out, int flags) throws RemoteException {
            // Codes 1 to 16777215 are checked against DESCRIPTOR before anything is read, which
            // also moves the parcel past its interface token so that the ints below are read from
            // the right place.
            if (code >= 1) {
                if (code <= 16777215) {
                    in.enforceInterface(DESCRIPTOR);
                }
            }
            // For this code the stub answers with its descriptor string and does not call the
            // method.
            if (code == 1598968902) {
                out.writeString(DESCRIPTOR);
                return true;
            }
            if (code != 1) {
                return super.onTransact(code, in, out, flags);
            }
            // Each boolean travels as an int, where any non-zero value means true; the first one
            // is available and the second is enabled.
            onRestrictionsChanged(in.readInt() != 0, in.readInt() != 0);
            return true;
        }

        private static class CallbackProxy implements ZalleVioRestrictionsCallback {
            private IBinder remote;

            @Override
            public void onRestrictionsChanged(boolean available, boolean enabled) {
            }

            CallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }

    void onRestrictionsChanged(boolean available, boolean enabled);
}
