// Stand-in for the credential provider of the Play services credentials library, which no registry here
// serves: only the member this project calls, handing a credential result to its callback.
package androidx.credentials.playservices;

import credentials.CredentialCallback;

public final class CredentialProviderPlayServicesImpl {
   public static void deliverResult(CredentialCallback callback, Object result) {
      callback.onResult(result);
   }
}
