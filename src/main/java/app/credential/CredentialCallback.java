/*
 * Receives the outcome of a credential request, either as an error object or as a result object.
 */
package app.credential;

public interface CredentialCallback {
   void onError(Object p);

   void onResult(Object p);
}
