/*
 * Wraps the platform GetCredentialRequest.Builder constructor, starting a builder from a single
 * data bundle.
 */
package app.credential;

import android.credentials.GetCredentialRequest;
import android.os.Bundle;

public abstract class GetCredentialRequestBuilders {
   public static final GetCredentialRequest.Builder newGetCredentialRequestBuilder(Bundle data) {
      return new GetCredentialRequest.Builder(data);
   }
}
