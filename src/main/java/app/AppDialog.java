/*
 * Wraps one AlertDialog that is built through a fluent Builder. The Builder forwards most settings
 * to an AlertDialog.Builder and keeps two of its own, touch-outside cancelling and message
 * gravity, to apply in create. create, build, buildDialog and show all build the dialog, show it
 * straight away and remember it, so that click listeners made by setButton can reach it later.
 * Every dismiss-style method of the wrapper ends in dismiss. dismiss closes only a showing dialog
 * and swallows the IllegalArgumentException thrown when the window is already detached.
 */
package app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's dialog: an AlertDialog built through {@link Builder}. Dismissing is safe when the
 * dialog is not showing or its window is gone.
 */
public class AppDialog {
    /**
     * The one dialog this wrapper controls; it is set at construction and never replaced.
     */
    private final AlertDialog dialog;

    /**
     * Package-private, so outside this package instances come only from the Builder.
     */
    AppDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public boolean isDialogShowing() {
        return isShowing();
    }

    public void dismiss() {
        try {
            // Checked first so that a dialog that is not on screen is left untouched.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // The window was already detached with its activity.
        }
    }

    public void cancel() {
        // Forwarded without the guard that dismiss has; a cancel also fires the dialog's cancel
        // listener before it closes.
        dialog.cancel();
    }

    public void hide() {
        // Only makes the window invisible: the dialog stays alive and can be shown again, unlike
        // the dismiss-style methods.
        dialog.hide();
    }

    public void close() {
        dismiss();
    }

    public void dismissDialog() {
        dismiss();
    }

    public void dismissIfShowing() {
        dismiss();
    }

    public void dismissSafely() {
        dismiss();
    }

    public void dismissNow() {
        dismiss();
    }

    public void dismissAllowingStateLoss() {
        dismiss();
    }

    public void hideDialog() {
        // Goes through dismiss, so the dialog is closed, not merely hidden as with hide.
        dismiss();
    }

    public void release() {
        dismiss();
    }

    /**
     * Collects the parts of the dialog; create builds it, show builds and shows it.
     */
    public static class Builder {
        /**
         * Kept for getContext and for the views that showProgress builds in code.
         */
        private final Context context;
        private final AlertDialog.Builder builder;
        /**
         * True unless changed by setCanceledOnTouchOutside; it is applied to the built dialog in
         * create, because the builder has no such setting.
         */
        private boolean canceledOnTouchOutside = true;
        /**
         * -1 marks that no gravity was chosen; create installs the show listener only when this
         * value differs.
         */
        private int messageGravity = -1;
        /**
         * Set by each create so that the listeners from setButton can find the dialog; null before
         * the first create.
         */
        private AppDialog created;

        /**
         * The same context hosts the dialog window, so it has to be one that can show a window,
         * such as an activity.
         */
        public Builder(Context context) {
            this.context = context;
            this.builder = new AlertDialog.Builder(context);
        }

        /**
         * A builder for a progress dialog (see showProgress) when progress is true.
         */
        public Builder(Context context, boolean progress) {
            this(context);
        }

        public Context getContext() {
            return context;
        }

        public Builder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setTitleText(CharSequence title) {
            return setTitle(title);
        }

        public Builder setTitleRes(int titleId) {
            return setTitle(titleId);
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setMessage(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        public Builder setMessageText(CharSequence message) {
            return setMessage(message);
        }

        public Builder setMessageRes(int messageId) {
            return setMessage(messageId);
        }

        public Builder setIcon(int iconId) {
            builder.setIcon(iconId);
            return this;
        }

        public Builder setIcon(Drawable icon) {
            builder.setIcon(icon);
            return this;
        }

        /**
         * Gravity of the message text, applied when the dialog is shown.
         */
        public Builder setGravity(int gravity) {
            // Any value other than -1 is applied; for example, Gravity.CENTER centers the message
            // text.
            messageGravity = gravity;
            return this;
        }

        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        public Builder setView(View view, ViewGroup.LayoutParams params) {
            // The params are stored on the view itself, because AlertDialog.Builder.setView takes
            // only the view.
            view.setLayoutParams(params);
            return setView(view);
        }

        public Builder setCustomView(View view) {
            return setView(view);
        }

        public Builder setCustomView(View view, ViewGroup.LayoutParams params) {
            return setView(view, params);
        }

        public Builder setViewWithLayout(View view, ViewGroup.LayoutParams params) {
            return setView(view, params);
        }

        public Builder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public Builder setCancellable(boolean cancelable) {
            return setCancelable(cancelable);
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            // Only recorded here; create applies it to the dialog it builds.
            canceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(text, listener);
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(textId, listener);
            return this;
        }

        public Builder setPositiveButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text, listener);
        }

        public Builder setPositiveBtnTxt(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(textId, listener);
        }

        public Builder setOkButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(textId, listener);
        }

        public Builder setNegativeButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(text, listener);
        }

        public Builder setNegativeBtnTxt(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(textId, listener);
        }

        public Builder setNeutralBtnTxt(int textId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(textId, listener);
        }

        public Builder setConfirmButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(textId, listener);
        }

        public Builder setSubmitButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(textId, listener);
        }

        public Builder setYesButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(textId, listener);
        }

        public Builder setNoButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(textId, listener);
        }

        public Builder setButton(int textId, DialogInterface.OnClickListener listener) {
            // Maps to the negative button, like setNoButton.
            return setNegativeButton(textId, listener);
        }

        /**
         * For a button of a custom view: the click runs the listener as the dialog's button
         * "which" and closes the dialog.
         */
        public View.OnClickListener setButton(DialogInterface.OnClickListener listener, int which) {
            // Until create has run, created is null and a click does nothing. After that, the
            // listener, if given, receives the built AlertDialog and which, and then the dialog is
            // dismissed. Example: passing DialogInterface.BUTTON_POSITIVE lets one listener handle
            // both custom and built-in buttons.
            return v -> {
                if (created != null) {
                    if (listener != null) {
                        listener.onClick(created.getDialog(), which);
                    }
                    created.dismiss();
                }
            };
        }

        /**
         * Shows a dialog with a spinning progress and the message.
         */
        public AppDialog showProgress(CharSequence message) {
            LinearLayout layout = new LinearLayout(context);
            // 24 dp in pixels, used as the layout's padding and as the gap left of the text; at
            // density 3.0 that is 72 px.
            int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            // A ProgressBar with the default style is an indeterminate spinner.
            layout.addView(new ProgressBar(context));
            TextView text = new TextView(context);
            text.setText(message);
            text.setPadding(padding, 0, 0, 0);
            layout.addView(text);
            // The layout replaces any view set earlier, and show then builds the dialog and puts
            // it on screen.
            setView(layout);
            return show();
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            builder.setOnDismissListener(listener);
            return this;
        }

        public AppDialog create() {
            AlertDialog alertDialog = builder.create();
            // Applied to the built dialog because the builder cannot carry it.
            alertDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            if (messageGravity != -1) {
                // Copied to a local so the listener keeps the value from create time, even if
                // setGravity is called again afterwards.
                final int gravity = messageGravity;
                // The message TextView exists only once the dialog is shown, hence the show
                // listener; without a message it is null and nothing changes.
                alertDialog.setOnShowListener(d -> {
                    TextView messageView = alertDialog.findViewById(android.R.id.message);
                    if (messageView != null) {
                        messageView.setGravity(gravity);
                    }
                });
            }
            // Each create makes a new AlertDialog from the same builder and overwrites created, so
            // setButton listeners then act on the newest one.
            created = new AppDialog(alertDialog);
            // The screens keep what create() returns only to dismiss it later: create() shows it.
            created.show();
            return created;
        }

        public AppDialog build() {
            // build, buildDialog and show all come down to create, so each call shows a dialog.
            return create();
        }

        public AppDialog buildDialog() {
            return create();
        }

        public AppDialog show() {
            return create();
        }
    }
}
