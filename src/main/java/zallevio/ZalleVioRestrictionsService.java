/*
 * Defines a binder interface with one call, checkRestrictions, which receives a
 * ZalleVioRestrictionsCallback. ServiceStub registers under its own DESCRIPTOR and applies the
 * same code checks as the callback stub. For code 1 it reads a binder from the parcel and hands it
 * over.
 */
package zallevio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ZalleVioRestrictionsService extends IInterface {
    public static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IZalleVioRestrictionsBackportService".replace('$', '.');

    abstract class ServiceStub extends Binder implements ZalleVioRestrictionsService {
        public ServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel in, Parcel out, int flags) throws RemoteException {
            if (code >= 1) {
                if (code <= 16777215) {
                    in.enforceInterface(DESCRIPTOR);
                }
            }
            if (code == 1598968902) {
                out.writeString(DESCRIPTOR);
                return true;
            }
            if (code != 1) {
                return super.onTransact(code, in, out, flags);
            }
            // The binder is converted with CallbackStub.asInterface, so a null binder reaches
            // checkRestrictions as null and a remote binder arrives as a proxy.
            checkRestrictions(ZalleVioRestrictionsCallback.CallbackStub.asInterface(in.readStrongBinder()));
            return true;
        }
    }

    void checkRestrictions(ZalleVioRestrictionsCallback zalleVioRestrictionsCallback);
}
