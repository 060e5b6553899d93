/*
 * Wraps the platform CredentialOption.Builder constructor, so callers get a builder from a
 * credential type, a request data bundle and a candidate query bundle.
 */
package app.credential;

import android.credentials.CredentialOption;
import android.os.Bundle;

public abstract class CredentialOptionFactory {
   public static final CredentialOption.Builder newCredentialOptionBuilder(String type, Bundle requestData, Bundle candidateQueryData) {
      return new CredentialOption.Builder(type, requestData, candidateQueryData);
   }
}
