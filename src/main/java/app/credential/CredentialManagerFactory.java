package app.credential;

import android.content.Context;

public abstract class CredentialManagerFactory {
   // Reads the provider once so CredentialManager is initialized along with this class.
   static {
      CredentialManager.Provider provider = CredentialManager.provider;
   }

   /**
    * Asks the provider on every call; any reuse of instances is up to the provider.
    */
   public static final CredentialManager getCredentialManager(Context context) {
      return CredentialManager.provider.getCredentialManager(context);
   }
}
