/*
 * Builds a single Firestore instance on a named secondary FirebaseApp, signed in with a custom
 * token, and shares it between callers. requestFirestore hands over the existing instance at once;
 * otherwise prepareFirestore reads the stored config. If the node or any config value is missing,
 * it reports -101 and, when the node is set, queues a FirebaseConfigRequest. It deletes and
 * rebuilds the named app when its options differ from the stored config. initializeFirestore then
 * signs in asynchronously and delivers the instance. The static lock serializes requests, sign-in
 * completion and release. Error codes: -101 config missing, -102 sign-in failed, -103 exception,
 * -104 app cleared during sign-in.
 */
package app.firebase;

import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.MemoryCacheSettings;
import com.google.firebase.firestore.MemoryLruGcSettings;
import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.framework.communication.CommunicationService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.FirebaseAppLifecycleListener;
import com.google.firebase.FirebaseOptions;

import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FireStoreConnectionManager implements FirebaseAppLifecycleListener {

	private static FireStoreConnectionManager instance;
	private static final Object lock = new Object();
	/**
	 * A single thread runs sign-in completions, so completions never overlap one another.
	 */
	private static final Executor signInExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Holds the caller's callback while the mismatched app is being deleted, so onDeleted can
	 * resume initialization; each outcome clears it.
	 */
	private FireStoreCallback pendingCallback;
	private FirebaseApp app = null;
	private FirebaseUser user = null;
	private FirebaseFirestore firestore = null;
	private String projectId;
	private String apiKey;
	private String appId;
	private String storageBucket;
	private String idToken;
	/**
	 * Ids of the registered clients; an unforced release only happens once this set is empty, and
	 * a repeated id counts once.
	 */
	private final HashSet clientIds;

	public interface FireStoreCallback {
		void onSuccess(FirebaseFirestore firestore);
		void onError(int errorCode);
	}

	/**
	 * A blank customer node makes construction throw, so getInstance fails and stays uncached
	 * until a node is set.
	 */
	private FireStoreConnectionManager() {
		String cName = UserManager.getCustomerNode();
		if (AppUtils.isBlankString(cName))
			throw new RuntimeException("Node Name is not found.");
		clientIds = new HashSet();
	}

	private void initializeFirestore(final FireStoreCallback callback) {
		try {
			// The app name must match the one prepareFirestore looks up, otherwise an existing app
			// would never be found again.
			if (app == null) {
				final FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
						.setApplicationId(appId)
						.setApiKey(apiKey)
						.setProjectId(projectId)
						.setStorageBucket(storageBucket);
				FirebaseApp.initializeApp(BaseApplication.getAppContext(), builder.build(), "ExampleFirebaseSecondInstance");
				app = FirebaseApp.getInstance("ExampleFirebaseSecondInstance");
				Logger.log("FireStoreConnectionManager",
						"Received firebase instance.");
			}

			// Signing in only happens when no user is cached; a cached user skips straight to
			// building the Firestore instance.
			if (user == null) {
				final FirebaseAuth auth = FirebaseAuth.getInstance(app);
				auth.signInWithCustomToken(idToken)
						.addOnCompleteListener(signInExecutor, new OnCompleteListener() {
							@Override
							public void onComplete(Task task) {
								// This runs on signInExecutor, so the shared lock is taken to
								// serialize with release and new requests.
								synchronized (lock) {
								if(task.isSuccessful() && task.getException() == null) {
									// releaseFirestore or onDeleted may have cleared app while
									// sign-in was in flight; the caller gets -104.
									if (app == null) {
										Logger.log("FireStoreConnectionManager",
												"FirebaseApp is null. May be cleanup done.");
										callback.onError(-104);
										pendingCallback = null;
										return;
									}
									user = auth.getCurrentUser();
									if (user == null) {
										Logger.log("FireStoreConnectionManager",
												"Error authenticating the user. User is null.");
										callback.onError(-102);
										pendingCallback = null;
										return;
									}
									// Settings are applied before the callback receives the
									// instance: an in-memory cache with LRU garbage collection, so
									// nothing is persisted on disk.
									firestore = FirebaseFirestore.getInstance(app);
									FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
											.setLocalCacheSettings(MemoryCacheSettings.newBuilder()
													.setGcSettings(MemoryLruGcSettings.newBuilder().build())
													.build())
											.build();
									firestore.setFirestoreSettings(settings);
									callback.onSuccess(firestore);
									pendingCallback = null;
								} else {
									Logger.error("FireStoreConnectionManager",
											"Error authenticating the user.", task.getException());
									callback.onError(-102);
									pendingCallback = null;
								}
								}
							}
						});
			} else {
				if (firestore == null) {
					firestore = FirebaseFirestore.getInstance(app);
					FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
							.setLocalCacheSettings(MemoryCacheSettings.newBuilder()
									.setGcSettings(MemoryLruGcSettings.newBuilder().build())
									.build())
							.build();
					firestore.setFirestoreSettings(settings);
					callback.onSuccess(firestore);
					pendingCallback = null;
				}
			}
		} catch (Exception e) {
			// Any synchronous failure while building the app or starting sign-in is reported as
			// -103.
			Logger.error("FireStoreConnectionManager",
					"Error completing fire store instance creation.", e);
			callback.onError(-103);
			pendingCallback = null;
		}
	}

	/**
	 * Lazy creation under the same lock that guards all other shared state.
	 */
	public static FireStoreConnectionManager getInstance() {
		synchronized (lock) {
			if (instance == null)
				instance = new FireStoreConnectionManager();
			return instance;
		}
	}

	/**
	 * Called after app.delete() issued by prepareFirestore; app is cleared so initializeFirestore
	 * creates a fresh app from the newly loaded options.
	 */
	@Override
	public void onDeleted(String appName, FirebaseOptions options) {
		Logger.log("FireStoreConnectionManager",
				"Firebase instance deleted. Completing the setup now.");
		app = null;
		if (pendingCallback != null)
			initializeFirestore(pendingCallback);
	}

	private void prepareFirestore (final FireStoreCallback callback) {
		synchronized (lock) {
			try {
				Logger.log("FireStoreConnectionManager",
						"setup called.");
				// Config is reloaded from preferences on every attempt, so values saved by
				// saveConfig since the last try are picked up.
				if (app == null || firestore == null) {
					apiKey = AppPreferences.getInstance().getString(
							"keyFireStoreApiKey", null);
					projectId = AppPreferences.getInstance().getString(
							"keyFireStoreProjectId", null);
					appId = AppPreferences.getInstance().getString(
							"keyFireStoreApplicationId", null);
					storageBucket = AppPreferences.getInstance().getString(
							"keyFireStoreStorageBucket", null);
					idToken = AppPreferences.getInstance().getString(
							"keyFireStoreIdToken", null);
					// A true result means the caller must stop and retry later; -101 is reported
					// without touching app.
					if (downloadConfigIfNeeded()) {
						Logger.log("FireStoreConnectionManager",
								"FireStore config not yet downloaded.");
						callback.onError(-101);
						return;
					}

					try {
						Logger.log("FireStoreConnectionManager",
								"Getting firebase instance.");
						// Throws when no app of this name exists yet; the catch below treats that
						// as first-time creation.
						app = FirebaseApp.getInstance("ExampleFirebaseSecondInstance");
						FirebaseOptions options = app.getOptions();
						// Only these four options are compared, because idToken is not part of
						// FirebaseOptions; for example, a changed projectId triggers deletion, and
						// initialization waits for onDeleted.
						if(!apiKey.equals(options.getApiKey())
								|| !projectId.equals(options.getProjectId())
								|| !appId.equals(options.getApplicationId())
								|| !storageBucket.equals(options.getStorageBucket())) {
							Logger.log("FireStoreConnectionManager",
									"Firebase options not same as config. Deleting the object.");
							pendingCallback = callback;
							// The listener must be registered before delete so onDeleted fires and
							// resumes the pending callback.
							app.addLifecycleEventListener(this);
							app.delete();
							return;
						}
					} catch (Exception ex) {
						Logger.log("FireStoreConnectionManager",
								"Firebase app instance is not yet created.");
					}
					initializeFirestore(callback);
				}
			} catch (Exception e) {
				Logger.error("FireStoreConnectionManager",
						"Error creating fire store instance.", e);
				callback.onError(-103);
			}
		}
	}


	/**
	 * Only the local references are dropped; the named FirebaseApp itself is not deleted, so the
	 * next prepareFirestore finds it again by name.
	 */
	public void releaseFirestore(boolean forced) {
		synchronized (lock) {
			if (clientIds.isEmpty() || forced) {
				if (firestore != null) {
					firestore.terminate();
					firestore = null;
				}
				if (app != null) {
					app = null;
				}
				if (user != null ) {
					user = null;
				}
			}
		}
	}

	/**
	 * Returns true when setup must wait: either the node is blank (nothing is queued) or any of
	 * the five values loaded by prepareFirestore is blank (a config download is queued).
	 */
	public boolean downloadConfigIfNeeded() {
		String node = UserManager.getCustomerNode();
		if (AppUtils.isBlankString(node)) {
			Logger.log("FireStoreConnectionManager",
					"Node is not set yet. Ignore config download call.");
			return true;
		}

		if (AppUtils.isBlankString(storageBucket)
				|| AppUtils.isBlankString(appId)
				|| AppUtils.isBlankString(projectId)
				|| AppUtils.isBlankString(apiKey)
				|| AppUtils.isBlankString(idToken)) {
			CommunicationService.getInstance().enqueue(new FirebaseConfigRequest());
			return true;
		}

		return false;
	}

	public void requestFirestore(String clientId, FireStoreCallback callback) {
		synchronized (lock) {
			if (app != null && firestore != null)
				callback.onSuccess(firestore);
			else
				prepareFirestore(callback);
			// The client is registered even when preparation failed or is still pending.
			clientIds.add(clientId);
		}
	}

	public void unregisterClient(String client) {
		synchronized (lock) {
			clientIds.remove(client);
			// The release has no effect while other clients remain registered.
			releaseFirestore(false);
		}
	}
	/**
	 * Writes under the same keys prepareFirestore reads; the in-memory fields and any live
	 * instance are left unchanged until the next preparation.
	 */
	public void saveConfig(String appId, String apiKey, String projectId, String bucket, String idToken) {
		AppPreferences.getInstance().putString(
				"keyFireStoreApplicationId", appId);
		AppPreferences.getInstance().putString(
				"keyFireStoreProjectId", projectId);
		AppPreferences.getInstance().putString(
				"keyFireStoreApiKey", apiKey);
		AppPreferences.getInstance().putString(
				"keyFireStoreStorageBucket", bucket);
		AppPreferences.getInstance().putString(
				"keyFireStoreIdToken", idToken);
	}
}
