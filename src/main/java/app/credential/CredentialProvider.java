/*
 * Contract for a credential source that reports whether it is available on the device and fetches
 * a credential for a request, taking a cancellation signal, an executor and a callback.
 */
package app.credential;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public interface CredentialProvider {
   boolean isAvailableOnDevice();

   void onGetCredential(Context context, CredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialCallback callback);
}
