/*
 * Static accessors that hand out shared objects: the services held by AppContext, the logger from
 * LoggerProvider, and the asset form view model held by ClusterRenderer.
 */
package app.core;

import app.cluster.ClusterRenderer;
import app.context.AppContext;
import app.logging.LoggerProvider;

public abstract class CredentialFactory {
   public static final AppServices getCredentialManager() {
      return AppContext.services.get();
   }

   public static final Logger getCredentialProvider() {
      return LoggerProvider.getLogger();
   }

   public static final AssetFormViewModel getCredentialService() {
      return ClusterRenderer.assetFormViewModel.get();
   }
}
