package app.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import java.io.File;

/**
 * Represents a sender (an entity) which can send attachment stuff to the chat.
 */
public abstract class Sender {

    /**
     * The callback that gets notified.
     */
    protected SenderCallback callback;

    /**
     * The name of the sender.
     */
    private final String name;

    /**
     * The code of the sender.
     */
    private final Integer code;

    /**
     * Set through setContext; getContext returns null until then, and subclasses call it when
     * building their options and when handing files on, so it must be set before start().
     */
    private Context context;

    /**
     * Starts true and is only stored here; setEnabled changes it and isEnabled reports it.
     */
    private boolean enabled = true;

    /**
     * Creates a new instance of a sender identified by the {@code name} and {@code code}.
     * @param name the name of the sender.
     * @param code the unique code.
     * @param callback the callback.
     */
    public Sender(String name, Integer code, SenderCallback callback) {
        this.name = name;
        this.code = code;
        this.callback = callback;
    }

    /**
     * Gets the code of the sender.
     * @return the code.
     */
    public Integer getCode() {
        return code;
    }

    /**
     * Gets the name of the sender.
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Dismisses sender UI here.
     */
    public abstract void dismiss();

    /**
     * Gets the context to be used by this sender.
     * @return the context.
     */
    protected Context getContext() {
        return context;
    }

    /**
     * Indicates if the sender is enabled or not.
     *
     * @return the enabled state of this sender.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the context for this sender.
     * @param context the context to be set.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Sets whether the sender is enabled or disabled.
     * @param enabled the new enabled value.
     * @return this sender itself.
     */
    public Sender setEnabled(boolean enabled) {
        // Returns this sender so the call can be chained right after construction.
        this.enabled = enabled;
        return this;
    }

    /**
     * Called when an activity result needs to be returned to the sender to complete the operation.
     * <p>
     *     Returns {@code true} if the activity result operation can be consumed (i.e. it was actually
     *     valid to this sender, otherwise {@code false}.
     * </p>
     * @param activity the activity receiving the result.
     * @param requestCode the request code.
     * @param resultCode the result code.
     * @param data the data if any.
     * @return {@code true} if the activity result operation can be consumed (i.e. it was actually
     * valid to this sender, otherwise {@code false}.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The base sender claims no result. A caller can offer a result to each sender in turn
        // until one returns true.
        return false;
    }

    /**
     * Called when the permissions have been granted or denied.
     * @param requestCode the request code that required the permission.
     * @param permissions the permissions.
     * @param grantResults the permission results.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Restores the previously saved state. See {@code saveState()}.
     * @param state the sender state previously saved.
     */
    public void restoreState(Parcelable state) {

    }

    /**
     * Saves this sender's state. An example is storing the file path of the file captured by the camera.
     * Later {@link #restoreState(Parcelable)} can restore this information.
     * @return the parcelable which is the saved state.
     */
    public Parcelable saveState() {
        // Null means there is nothing to save; subclasses return their own state and must accept
        // it back in restoreState.
        return null;
    }

    /**
     * Kicks of the sender to initiate the sender process.
     * @return true, if the sender was able to start. False indicates sender got restricted or needs to wait.
     */
    public abstract boolean start();

    /**
     * Callback to notify media wrapper to send media file.
     */
    public interface SenderCallback {
        /**
         * Called when the file is ready to be sent to the media wrapper.
         * @param mediaUri the media to be sent.
         * @param file the file which is backing the media.
         * @param type the mime type of the file.
         * @param name an optional name, may be null.
         */
        void onReady(Uri mediaUri, File file, String type, String name);

        /**
         * Called on error while sending file.
         *
         * @param errorCode the error code.
         * @param mediaUri the media file.
         * @param file the file object.
         */
        void onError(int errorCode, Uri mediaUri, File file);
    }
}
