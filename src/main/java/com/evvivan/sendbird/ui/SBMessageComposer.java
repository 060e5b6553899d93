/*
 * Implements a chat input bar that sends typed text to a Sendbird group channel, edits an existing
 * user message, opens attachment senders from a popup menu, and records voice messages while the
 * send button is held down. A host constructs it, calls initViews to inflate the layout and wire
 * the listeners, then calls setAttachmentHandlers and setGroupChannel. The send button's icon
 * switches between send and recorder based on keyboardUp, whether the input is empty, whether the
 * bound VoiceSender is enabled, and the recording flag. Recording runs through runnables on a
 * main-looper handler: a press posts startRecordingRunnable, a timer counts elapsed time, and the
 * release either hands the recording to the VoiceSender or shows a "too short" tooltip. Activity
 * results, permission results and saved state are passed on to every registered sender.
 */
package com.evvivan.sendbird.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.PopupWindowCompat;

import app.AppNavigator;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.ui.widget.BackAwareEditText;
import com.evvivan.sendbird.utils.ChannelUtils;
import com.evvivan.sendbird.utils.ChatUtils;
import com.evvivan.sendbird.utils.SBAudioPlayerHelper;
import com.evvivan.smartfleet.R;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.UserMessage;

import app.attachment.CameraSender;
import app.attachment.GallerySender;
import app.attachment.Sender;
import app.attachment.VoiceSender;

import java.util.ArrayList;

/**
 * Most setup happens in initViews, which must run before setAttachmentHandlers, setState,
 * setKeyboardUp, setText, hideKeyboard or showKeyboard, because those methods use the inflated
 * child views.
 */
public class SBMessageComposer extends FrameLayout {

    private static final String TAG = "SBMessageComposer";
    /**
     * Every sender registered by setAttachmentHandlers, including a VoiceSender that gets no menu
     * row. Activity results, permission results, saved state and release calls are passed on
     * through this list.
     */
    private final ArrayList<Sender> attachments = new ArrayList<>();
    /**
     * Scaled touch slop in pixels; horizontal drags shorter than this leave the send button in
     * place.
     */
    private final int touchSlop;
    /**
     * Pixel width of the default display, read once in the constructor. Sliding the held button
     * farther than a third of it cancels the recording.
     */
    private final int screenWidth;
    // Shows a tooltip above the send button when a recording was too short.
    Runnable showTooltipRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing when the navigator reports no current activity or that activity is
            // finishing, so a delayed post that lands after the screen closes shows nothing.
            Activity activity = AppNavigator.getInstance().getCurrentActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            View layout = LayoutInflater.from(getContext())
                    .inflate(R.layout.sb_message_composer_audio_tooltip, null);


            // Dismisses any earlier tooltip before the field is replaced, so no popup stays on
            // screen without a reference to it.
            if (audioTooltip != null && audioTooltip.isShowing()) {
                audioTooltip.dismiss();
            }
            audioTooltip = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            audioTooltip.setElevation(10.0f);
            PopupWindowCompat.setOverlapAnchor(audioTooltip, false);
            TextView tooltipText = (TextView) layout.findViewById(R.id.audio_tooltip_text);
            // Measures the tooltip's text in pixels so the popup can be placed to the left of and
            // above the send button.
            String s = tooltipText.getText().toString();
            Rect bounds = new Rect();
            TextPaint textPaint = tooltipText.getPaint();
            textPaint.getTextBounds(s, 0, s.length(), bounds);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.trip_ic_tag_arrow_down);
            // For example, a 200 px text, a 48 px button and 8 px of right padding give an xOff of
            // -160, which moves the popup's left edge 160 px left of the button's left edge.
            if (drawable != null) {
                // The extra yOff is added to cover the speech bubble arrow.
                audioTooltip.showAsDropDown(sendButton, -(bounds.width() - sendButton.getWidth() + sendButton.getPaddingRight()),
                        -(sendButton.getHeight() + bounds.height() + tooltipText.getPaddingTop() + tooltipText.getPaddingBottom() + (2 * drawable.getIntrinsicHeight())));
            }


            // Restarts the three-second auto-hide. Removing the old callback first stops an
            // earlier pending hide from closing this new popup early.
            uiHandler.removeCallbacks(hideTooltipRunnable);
            uiHandler.postDelayed(hideTooltipRunnable, 3000);
        }
    };
    /**
     * Posted through uiHandler three seconds after the tooltip appears, to close it.
     */
    Runnable hideTooltipRunnable = new Runnable() {
        @Override
        public void run() {
            audioTooltip.dismiss();
        }
    };
    // Starts audio recording and shows the recording UI; posted on ACTION_DOWN.
    Runnable startRecordingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Both flags are checked when the runnable runs, not when it is posted, because
                // the touch handler may already have cleared recording by then.
                if (recording && canRecord) {
                    audioHandler.startRecording();
                    showRecordingUi();
                }
            } catch (IllegalStateException e) {
                FileLogger.error(TAG, e.getMessage(), e);
                audioHandler.releaseRecorder();
                resetRecordingUi();

            }
        }
    };
    // Used to update the audio timer chronometer text.
    Runnable recordingTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Adds one second per tick and reposts itself through uiHandler every second. The
            // chain stops only when a removeCallbacks call on uiHandler clears it.
            recordingElapsedMs += 1000;
            audioTimerText.setText(ChatUtils.formatDuration(recordingElapsedMs));
            uiHandler.postDelayed(recordingTimerRunnable, 1000);
        }
    };
    private Context context;
    private Typeface typeface;
    private Typeface menuTypeface;
    /**
     * Read from styled attribute index 0, default true. applyStyles applies it through setEnabled.
     */
    private boolean inputEnabled;
    private int textColor;
    private float textSize;
    private int accentColor;
    /**
     * In the three-argument constructor this is read before initAttachmentMenu sets it as the menu
     * background.
     */
    private Drawable popupBackground;
    private ImageView attachmentButton;
    private BackAwareEditText messageEditText;
    private ImageView sendButton;
    /**
     * Created once in each constructor. Its content view is a LinearLayout holding one row per
     * non-voice sender.
     */
    private PopupWindow attachmentMenu;
    private PopupWindow audioTooltip;
    /**
     * Target of sends, edits and typing status. While it is null, those calls return without doing
     * anything.
     */
    private GroupChannel groupChannel;
    /**
     * True from a successfully prepared ACTION_DOWN until resetRecordingUi clears it.
     */
    private boolean recording = false;
    /**
     * Set by setText and cleared when the input trims to empty or a send is tapped. setState(0)
     * reads it to decide whether to keep the input's text.
     */
    private String draftText;
    private View textComposerLayout;
    private View audioComposerLayout;
    private TextView audioTimerText;
    private ImageView audioTimerIcon;
    /**
     * Result of the permission request made on the last press. It gates whether recording starts
     * and whether the recorder is released on release or cancel.
     */
    private boolean canRecord = false;
    /**
     * Taken from the send button's tag during a touch; it keeps that value after the touch ends.
     */
    private VoiceSender audioHandler;
    /**
     * -1 means no pointer owns a recording. Only the pointer that started a recording can slide
     * the button.
     */
    private int activePointerId = -1;
    private float touchStartX;
    /**
     * Milliseconds counted by the timer runnable. ACTION_UP compares it against 999 to decide
     * whether to keep or discard the recording.
     */
    private int recordingElapsedMs = 0;
    /**
     * Main-thread handler for the tooltip and timer runnables. Its removeCallbacks calls clear
     * only posts made through this handler.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Tracked by this view rather than queried from the input method. It is updated by
     * showKeyboard, hideKeyboard, touches on the input and back presses.
     */
    private boolean keyboardUp = false;


    /**
     * Requires an Activity context, because the context is cast to read the display width. This
     * path skips readAttributes, so the style fields keep their Java defaults and popupBackground
     * stays null.
     */
    public SBMessageComposer(Context context) {
        super(context);
        this.context = context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = (Activity) context;
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        // screenWidth is final, so it keeps the width measured at construction.
        display.getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        initAttachmentMenu(context, null, 0);
    }

    /**
     * Delegates to the three-argument constructor with defStyle 0.
     */
    public SBMessageComposer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters here: readAttributes fills popupBackground before initAttachmentMenu gives it
     * to the popup.
     */
    public SBMessageComposer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = (Activity) context;
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        readAttributes(context, attrs, defStyle);
        initAttachmentMenu(context, attrs, defStyle);
    }

    /**
     * Inflates one menu row for a sender and stores the sender in the row's tag. The click handler
     * and the visibility pass in the attachment button listener both read the sender back from
     * that tag.
     */
    private void addAttachmentMenuItem(Sender sender, LinearLayout parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.sb_message_composer_attachment_menu_item, parent, false);
        ((TextView) view.findViewById(R.id.title)).setText(sender.getName());
        ((TextView) view.findViewById(R.id.title)).setTypeface(menuTypeface);
        view.setTag(sender);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentMenu.dismiss();
                Sender sender = (Sender) v.getTag();
                sender.start();
            }
        });

        // getCode is used as a drawable resource id. A row with no code shows only its title; a
        // row with a code shows the icon tinted with the enabled colour.
        if (sender.getCode() != null) {
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageResource(sender.getCode());
            icon.setVisibility(View.VISIBLE);
            Drawable wrappedDrawable = DrawableCompat.wrap(icon.getDrawable());
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getContext(), R.color.sb_icon_enabled));
        }
        parent.addView(view);
    }

    /**
     * Pushes the attribute-derived fields onto the inflated views. It runs at the end of
     * initViews, so setTypefaces must be called before initViews for the input typeface to take
     * effect.
     */
    private void applyStyles() {
        // Calls the overridden setEnabled, which now also reaches the attachment button and the
        // input because they exist.
        this.setEnabled(inputEnabled);

        messageEditText.setTextColor(textColor);
        // textSize already holds pixels from getDimensionPixelSize, hence COMPLEX_UNIT_PX.
        messageEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ChannelUtils.tintEditText(messageEditText, accentColor);

        applyTypeface();
        ColorStateList colorStateList = AppCompatResources.getColorStateList(getContext(), R.color.sb_message_composer_attach_button);
        // mutate keeps the tint from changing other users of the same drawable. The colour state
        // list lets the tint follow the button's enabled and pressed states.
        Drawable attachDrawable = DrawableCompat.wrap(attachmentButton.getDrawable().mutate());
        DrawableCompat.setTintList(attachDrawable, colorStateList);
        attachmentButton.setImageDrawable(attachDrawable);
    }

    private void applyTypeface() {
        messageEditText.setTypeface(typeface);
    }

    /**
     * Switches the composer from recording back to text mode and clears the recording state. It
     * does not stop recordingTimerRunnable, so callers that need the timer stopped remove it
     * themselves.
     */
    private void resetRecordingUi() {
        recording = false;
        recordingElapsedMs = 0;
        audioTimerIcon.clearAnimation();
        audioComposerLayout.setVisibility(View.GONE);
        textComposerLayout.setVisibility(View.VISIBLE);
        // Undoes any slide offset from ACTION_MOVE and shrinks the button back from the 2x size it
        // takes while pressed.
        sendButton.setTranslationX(0);
        sendButton.animate().cancel();
        sendButton.animate().scaleX(1.0f).setDuration(200).start();
        sendButton.animate().scaleY(1.0f).setDuration(200).start();
        activePointerId = -1;
        uiHandler.removeCallbacks(startRecordingRunnable);
        messageEditText.requestFocus();
        // Assumes any tag is a VoiceSender. When that sender is disabled, the recorder icon is
        // replaced with the send icon.
        if (sendButton.getTag() != null && !((VoiceSender) sendButton.getTag()).isEnabled()) {
            sendButton.setImageResource(R.drawable.sb_send_button);
            sendButton.setPressed(false);
        }
    }


    private void showRecordingUi() {
        textComposerLayout.setVisibility(View.GONE);
        audioComposerLayout.setVisibility(View.VISIBLE);

        // Fades from 1 to 0 over 500 ms and back again, repeating until resetRecordingUi clears
        // the animation, which gives a one-second blink cycle.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        audioTimerIcon.startAnimation(anim);

        audioTimerText.setText(ChatUtils.formatDuration(0));
        // Starts at -1000 because the timer runnable adds 1000 before displaying. The tick posted
        // with zero delay shows 0, and the next one, 1000 ms later, shows one second.
        recordingElapsedMs = -1000;
        uiHandler.postDelayed(recordingTimerRunnable, 0);
    }

    /**
     * True only for null or zero-length text. Whitespace-only input counts as not empty here,
     * unlike the trimmed check in afterTextChanged.
     */
    private boolean isInputEmpty() {
        return TextUtils.isEmpty(messageEditText.getText());
    }

    public void setGroupChannel(GroupChannel channel) {
        groupChannel = channel;
    }

    /**
     * Sets attachment handlers.
     */
    public void setAttachmentHandlers(Sender... senders) {
        // Replaces rather than appends: each call rebuilds the menu rows and the sender list from
        // the given senders.
        LinearLayout view = (LinearLayout) attachmentMenu.getContentView();
        view.removeAllViews();
        attachments.clear();

        for (Sender sender : senders) {
            // A sender with neither a name nor an icon code is rejected; a sender with only one of
            // the two still gets a row.
            if (sender.getName() == null && sender.getCode() == null) {
                throw new NullPointerException("Attachment handlers must have at least a title or " + "icon specified.");
            }

            // Each sender receives the application context, not the activity.
            sender.setContext(getContext().getApplicationContext());
            attachments.add(sender);
            // A VoiceSender gets no menu row; instead it is stored in the send button's tag, which
            // the touch listener and the icon rules read. If several VoiceSenders are passed, the
            // last one stays in the tag.
            if (sender instanceof VoiceSender) {
                sendButton.setTag(sender);
                if (sender.isEnabled()) {
                    // With an enabled voice sender, the keyboard down and empty input give the
                    // recorder icon, and the keyboard up gives the send icon. With the keyboard
                    // down and text present, the icon is left unchanged.
                    if (!keyboardUp && isInputEmpty()) {
                        sendButton.setImageResource(R.drawable.sb_audio_recorder);
                    } else if (keyboardUp) {
                        sendButton.setImageResource(R.drawable.sb_send_button);
                    }
                } else {
                    sendButton.setImageResource(R.drawable.sb_send_button);
                }
            } else {
                addAttachmentMenuItem(sender, view);
            }
        }

        // The button is shown when any sender was registered, even a lone VoiceSender. An empty
        // call leaves its visibility as it was.
        if (!attachments.isEmpty()) {
            attachmentButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Discards the recorded audio and returns to text mode. It does nothing until a touch has set
     * audioHandler. The timer runnable is not removed here, so the slide-cancel path removes it
     * separately.
     */
    public void cancelRecording() {
        if (audioHandler != null) {
            audioHandler.discardRecording();
            resetRecordingUi();
        }
    }

    /**
     * Toggles gallery, camera and voice senders and leaves other sender types as they are. The
     * voice sender is stored in the send button's tag again, and then the icon is chosen from the
     * new state.
     */
    public void setAttachmentsEnabled(boolean attachmentsEnabled) {
        dismissAttachmentMenu();
        for (Sender sender : attachments) {
            if (sender instanceof GallerySender || sender instanceof CameraSender) {
                sender.setEnabled(attachmentsEnabled);
            } else if (sender instanceof VoiceSender) {
                sender.setEnabled(attachmentsEnabled);
                sendButton.setTag(sender);
            }
        }

        // While enabled, the keyboard down with empty input gives the recorder icon, and the
        // keyboard up gives the send icon unless recording. Disabling shows the send icon unless
        // recording.
        if (attachmentsEnabled) {
            if (!keyboardUp && isInputEmpty()) {
                sendButton.setImageResource(R.drawable.sb_audio_recorder);
            } else if (keyboardUp && !recording) {
                sendButton.setImageResource(R.drawable.sb_send_button);
            }
        } else if (!recording) {
            sendButton.setImageResource(R.drawable.sb_send_button);
        }
    }

    public void dismissAttachmentMenu() {
        if (attachmentMenu != null && attachmentMenu.isShowing()) {
            attachmentMenu.dismiss();
        }
    }

    public void dismissTooltip() {
        if (audioTooltip != null && audioTooltip.isShowing()) {
            audioTooltip.dismiss();
        }
    }

    /**
     * Calls dismiss on each registered sender, skipping null entries.
     */
    public void release() {
        for (Sender sender : attachments) {
            if (sender != null) {
                sender.dismiss();
            }
        }
    }

    /**
     * Asks the input method to hide and sets keyboardUp to false. That choice also picks the send
     * button's icon again through setKeyboardUp.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
        setKeyboardUp(false);
    }

    /**
     * Inflates the layout into this view, wires every listener and applies styles, then returns
     * this for chaining. Anything that touches the child views depends on this having run.
     */
    public SBMessageComposer initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.sb_message_composer, this);

        textComposerLayout = findViewById(R.id.text_message_composer_layout);
        audioComposerLayout = findViewById(R.id.audio_message_composer_layout);
        audioComposerLayout.setVisibility(View.GONE);
        textComposerLayout.setVisibility(View.VISIBLE);

        audioTimerText = (TextView) findViewById(R.id.audio_message_timer);
        audioTimerIcon = (ImageView) findViewById(R.id.audio_message_timer_icon);

        attachmentButton = (ImageView) findViewById(R.id.attachment);
        attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Hides the keyboard first, then shows the menu 300 ms later in a runnable posted
                // on the button.
                hideKeyboard();
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout view = (LinearLayout) attachmentMenu.getContentView();
                        // Hides rows whose sender is currently disabled, so the menu reflects
                        // setAttachmentsEnabled at the moment it opens.
                        for (int i = 0; i < view.getChildCount(); i++) {
                            View child = view.getChildAt(i);
                            if (child != null) {
                                Object tag = child.getTag();
                                if (tag instanceof Sender) {
                                    if (((Sender) tag).isEnabled()) {
                                        child.setVisibility(View.VISIBLE);
                                    } else {
                                        child.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                        // Measured unbounded, so the height counts only the visible rows. The
                        // drop-down is then shifted up by that height plus the button's height so
                        // it opens above the button; for example, a 240 px menu over a 48 px
                        // button gives a yOff of -288.
                        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int measuredHeight = view.getMeasuredHeight();
                        attachmentMenu.showAsDropDown(v, 0, -measuredHeight - v.getHeight());
                    }
                }, 300);
            }
        });

        messageEditText = (BackAwareEditText) findViewById(R.id.message_edit_text);
        messageEditText.setFocusableInTouchMode(true);
        // Touching the input leaves the recording UI and marks the keyboard as up. Returning false
        // lets the EditText still handle the touch itself.
        messageEditText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (recording) {
                    resetRecordingUi();
                }
                setKeyboardUp(true);
                return false;
            }
        });
        // Marks the keyboard as down when the edit text reports a back press, so the icon can
        // switch back to the recorder.
        messageEditText.setBackPressedListener(new BackAwareEditText.OnBackPressedListener() {
            @Override
            public void onBackPressed(BackAwareEditText backAwareEditText) {
                setKeyboardUp(false);
            }
        });
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The text is trimmed, so whitespace-only text counts as empty for the icon and
                // also clears draftText.
                String s = editable.toString().trim();
                if (TextUtils.isEmpty(s)) {
                    draftText = null;
                }
                if (s.length() > 0) {
                    sendButton.setImageResource(R.drawable.sb_send_button);
                } else {
                    // With the keyboard up and empty text, the icon is left unchanged.
                    if (!keyboardUp) {
                        // Shows the send icon when the bound voice sender is disabled. Otherwise
                        // it shows the recorder icon, including when no voice sender is bound at
                        // all.
                        if (sendButton.getTag() != null && !((VoiceSender) sendButton.getTag()).isEnabled()) {
                            sendButton.setImageResource(R.drawable.sb_send_button);
                        } else {
                            sendButton.setImageResource(R.drawable.sb_audio_recorder);
                        }
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Uses the untrimmed length, so whitespace counts as typing. This runs on every
                // edit.
                setTypingStatus(charSequence.length() != 0);
            }
        });

        this.sendButton = (ImageView) findViewById(R.id.send_button);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (messageEditText.getText() == null) {
                    return;
                }
                // Clearing the draft before either path lets setState(0) empty the input and reset
                // the icon afterwards.
                draftText = null;

                // In edit mode the button saves instead of sending. Non-empty text updates
                // editingMessage, and the composer always returns to normal mode, even when the
                // text was emptied.
                if (composerState == 1) {
                    String modifiedString = messageEditText.getText().toString();
                    if (modifiedString.length() > 0 && editingMessage != null) {
                        sendEditingMessage(editingMessage, modifiedString);
                    }
                    setState(0, null, -1);
                    return;
                }

                // Not trimmed, so whitespace-only text is sent; only zero-length input is ignored.
                String s = messageEditText.getText().toString();
                if (s.length() == 0) {
                    return;
                }
                sendMessage(s);
                // Cleared right after the send is queued, without waiting for the server's reply.
                messageEditText.setText("");
            }
        });

        // Implements press-and-hold voice recording. It claims touches only when the input is
        // empty and the keyboard is down; otherwise it returns false so the click listener can
        // send text.
        sendButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isInputEmpty() || keyboardUp) {
                    return false;
                }

                // audioHandler keeps its previous value when the tag is not a VoiceSender.
                if (sendButton.getTag() != null && sendButton.getTag() instanceof VoiceSender) {
                    audioHandler = (VoiceSender) sendButton.getTag();
                }

                if (audioHandler == null) {
                    return false;
                }
                // A disabled sender can still finish a recording already in progress, because this
                // check applies only when not recording.
                if (!audioHandler.isEnabled() && !recording) {
                    return false;
                }

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        final int pointerIndex = event.getActionIndex();
                        final int pointerId = event.getPointerId(pointerIndex);
                        // Recording starts only when no pointer already owns one.
                        if (activePointerId == -1) {
                            // When permission is not granted, nothing else happens on this press
                            // and canRecord stays false for the later branches.
                            canRecord = audioHandler.requestPermission();
                            if (canRecord) {
                                boolean prepared = audioHandler.prepareRecorder();
                                if (prepared) {
                                    recording = true;
                                    // Posted on a new main-looper handler, so the recording starts
                                    // after this touch event returns.
                                    final Handler handler = new Handler(Looper.getMainLooper());
                                    activePointerId = pointerId;
                                    touchStartX = event.getRawX();
                                    handler.post(startRecordingRunnable);
                                    sendButton.animate().cancel();
                                    // The button grows to twice its size while held;
                                    // resetRecordingUi scales it back.
                                    sendButton.animate().scaleX(2.0f).setDuration(200).start();
                                    sendButton.animate().scaleY(2.0f).setDuration(200).start();
                                    sendButton.playSoundEffect(SoundEffectConstants.CLICK);
                                    // dismiss audio tooltip if showing
                                    if (audioTooltip != null && audioTooltip.isShowing()) {
                                        audioTooltip.dismiss();
                                    }

                                    // stop player if playing
                                    MediaPlayer player = SBAudioPlayerHelper.getInstance().getPlayer();
                                    if (player != null && player.isPlaying()) {
                                        SBAudioPlayerHelper.getInstance().stop(null);
                                    }
                                } else {
                                    // If the recorder cannot be prepared, the pointer is freed and
                                    // an error alert is shown.
                                    activePointerId = -1;
                                    AppNavigator.getInstance().showAlert(context.getString(R.string.error), context.getString(R.string.sb_audio_recorder_prepare_error));
                                }
                            }
                        }

                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        // A count above 999 means at least one tick past zero. For example, a hold
                        // of about 1.2 s has reached 1000 and is handed to the sender by start;
                        // shorter holds are discarded.
                        if (recordingElapsedMs > 999) {
                            try {
                                audioHandler.start();
                            } catch (IllegalStateException e) {
                                FileLogger.error(TAG, e.getMessage(), e);
                                audioHandler.releaseRecorder();
                                resetRecordingUi();

                            }
                        } else if (canRecord) {
                            audioHandler.releaseRecorder();
                            if (recording) {
                                // Audio recording is too short, show the tooltip info
                                uiHandler.postDelayed(showTooltipRunnable, 300);
                            }
                        }
                        // ACTION_UP always resets the UI, frees the pointer and stops the timer,
                        // whichever branch ran above.
                        resetRecordingUi();
                        activePointerId = -1;
                        uiHandler.removeCallbacks(recordingTimerRunnable);
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        // A horizontal drag by the owning pointer slides the button by the drag
                        // distance minus the slop. For example, with a slop of 24 a 100 px drag
                        // moves it 76 px, and passing a third of a 1080 px screen (360 px) cancels
                        // the recording.
                        final int pointerIndex = event.getActionIndex();
                        final int pointerId = event.getPointerId(pointerIndex);
                        if (activePointerId == pointerId) {
                            float dist = event.getRawX() - touchStartX;
                            if (Math.abs(dist) > touchSlop) {
                                int slop = (dist > 0) ? touchSlop : -touchSlop;
                                sendButton.setTranslationX(dist - slop);
                                if (Math.abs(dist) > (screenWidth / 3.0)) {
                                    cancelRecording();
                                    uiHandler.removeCallbacks(recordingTimerRunnable);
                                }
                            }
                        }
                        break;
                    }

                    // A cancel releases the recorder, resets the recording UI, stops the timer and
                    // frees the pointer.
                    case MotionEvent.ACTION_CANCEL:
                        if (canRecord) {
                            audioHandler.releaseRecorder();
                        }
                        resetRecordingUi();
                        activePointerId = -1;
                        uiHandler.removeCallbacks(recordingTimerRunnable);
                        break;
                }

                // Consumes every event that gets past the early returns, so the click listener
                // does not fire for voice presses.
                return true;
            }
        });

        applyStyles();

        return this;
    }

    public boolean isAttachmentMenuShowing() {
        return (attachmentMenu != null && attachmentMenu.isShowing());
    }

    /**
     * Passes the result to every registered sender, whatever the request code, and returns this
     * for chaining.
     */
    public SBMessageComposer onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (Sender sender : attachments) {
            sender.onActivityResult(activity, requestCode, resultCode, data);
        }
        return this;
    }

    /**
     * Passes the permission result to every registered sender, whatever the request code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Sender sender : attachments) {
            sender.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sends the text as a user message when a channel is set. A failure is logged and shown as an
     * error; success is not handled here.
     */
    public void sendMessage(String message) {
        if (groupChannel == null) {
            return;
        }
        groupChannel.sendUserMessage(message, new BaseChannel.SendUserMessageHandler() {
            @Override
            public void onSent(UserMessage message, SendBirdException e) {
                if (e != null) {
                    FileLogger.error(TAG, e.toString());
                    AppNavigator.getInstance().showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Sets the {@link Typeface} objects to customize elements of this component
     *
     * @param customTypeface The general typeface to be used for most elements of this component
     * @return This composer for chaining calls
     */
    public SBMessageComposer setTypefaces(Typeface customTypeface, Typeface textStyle, Typeface menuTypeface) {
        // Only stores the typefaces. The input typeface is applied in applyStyles during
        // initViews, and the menu typeface when setAttachmentHandlers adds rows, so call this
        // before both.
        typeface = customTypeface;
        this.menuTypeface = menuTypeface;
        return this;
    }

    /**
     * toggleSoftInputFromWindow toggles the keyboard, so setState calls this only when keyboardUp
     * is false. keyboardUp becomes true whatever the input method actually does.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(messageEditText.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
        setKeyboardUp(true);
    }

    /**
     * Listens for the back key and dismisses the attachment menu when it is showing
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Runs before the input method sees the key, so a back press closes a showing attachment
        // menu and is consumed; otherwise the key is handled as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (attachmentMenu != null && attachmentMenu.isShowing()) {
                attachmentMenu.dismiss();
                return true;
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not built by onSaveInstanceState pass straight to the superclass.
        // onSaveInstanceState returns the plain superclass state when no senders exist.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Restores each sender by its class name, so the senders must already be registered
        // through setAttachmentHandlers. Two senders of the same class share one entry.
        for (Sender sender : attachments) {
            Parcelable parcelable = savedState.getChannelState(sender.getClass());
            if (parcelable == null) continue;
            sender.restoreState(parcelable);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        if (attachments.isEmpty()) {
            return superState;
        }
        // Each sender's state is stored in a Bundle keyed by its class name; senders that return
        // null are skipped.
        SavedState ss = new SavedState(superState);
        for (Sender sender : attachments) {
            Parcelable parcelable = sender.saveState();
            if (parcelable == null) continue;
            ss.putChannelState(sender.getClass(), parcelable);
        }
        return ss;
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray ta = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.AtlasMessageComposer, R.attr.AtlasMessageComposer, defStyle);
        // The indices are positions in R.styleable.AtlasMessageComposer; index 2 is not read here.
        inputEnabled = ta.getBoolean(0, true);
        textColor = ta.getColor(3, Color.BLACK);
        // Falls back to the sb_text_size_input dimension, which is already in pixels.
        textSize = ta.getDimensionPixelSize(4, context.getResources()
                .getDimensionPixelSize(R.dimen.sb_text_size_input));
        int textStyle = ta.getInt(5, 0);
        String customTypefaceName = ta.getString(6);
        // A typeface name is resolved through Typeface.create with the style int. Without a name,
        // typeface stays null.
        typeface = customTypefaceName == null ? null : Typeface.create(customTypefaceName, textStyle);
        accentColor = ta.getColor(7, ContextCompat.getColor(context, R.color.color_accent));
        popupBackground = ta.getDrawable(1);
        if (popupBackground == null) {
            popupBackground = ContextCompat.getDrawable(context, R.drawable.atlas_popup_background);
        }
        // A TypedArray must be recycled once its values have been read.
        ta.recycle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (attachmentButton != null) {
            attachmentButton.setEnabled(enabled);
        }
        if (messageEditText != null) {
            messageEditText.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    /**
     * Builds the popup once; a second call throws. When attrs are given, the popup is built with
     * the same attribute set and style.
     */
    private void initAttachmentMenu(Context context, AttributeSet attrs, int defStyle) {
        if (attachmentMenu != null) {
            throw new IllegalStateException("Already initialized menu");
        }
        if (attrs == null) {
            attachmentMenu = new PopupWindow(context);
        } else {
            attachmentMenu = new PopupWindow(context, attrs, defStyle);
        }
        attachmentMenu.setContentView(LayoutInflater.from(context).inflate(R.layout.sb_message_composer_attachment_menu, null));
        attachmentMenu.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside-touchable and focusable, so taps outside the popup and the back key can dismiss
        // it.
        attachmentMenu.setOutsideTouchable(true);
        attachmentMenu.setBackgroundDrawable(popupBackground);
        attachmentMenu.setFocusable(true);
    }

    /**
     * Sets the button's icon: a disabled voice sender forces the send icon unless recording.
     * Otherwise the keyboard down with empty input shows the recorder and the keyboard up shows
     * send. With the keyboard down and text present, the icon stays as it is.
     */
    public void setKeyboardUp(boolean keyboardUp) {
        this.keyboardUp = keyboardUp;
        if (sendButton.getTag() != null && !((VoiceSender) sendButton.getTag()).isEnabled() && !recording) {
            sendButton.setPressed(false);
            sendButton.setImageResource(R.drawable.sb_send_button);
        } else if (!keyboardUp && isInputEmpty()) {
            sendButton.setPressed(false);
            sendButton.setImageResource(R.drawable.sb_audio_recorder);
        } else if (keyboardUp) {
            sendButton.setPressed(false);
            sendButton.setImageResource(R.drawable.sb_send_button);
        }
    }


    /*
     * STATE SECTION
     */
    // 0 = normal, 1 = editing a message
    private int composerState = 0;

    /**
     * Switches between normal mode (0) and editing mode (1); any other value does nothing.
     */
    public void setState(int state, BaseMessage message, int position) {
        switch (state) {
            case 0:
                composerState = 0;
                attachmentButton.setVisibility(View.VISIBLE);
                // With no draft, the input is cleared, the recorder icon set and the keyboard
                // hidden. A draft set through setText keeps its text and the send icon.
                if (TextUtils.isEmpty(draftText)) {
                    sendButton.setImageResource(R.drawable.sb_audio_recorder);
                    messageEditText.setText("");
                    if (keyboardUp) {
                        hideKeyboard();
                    }
                } else {
                    sendButton.setImageResource(R.drawable.sb_send_button);
                }
                editingMessage = null;
                break;

            case 1:
                composerState = 1;
                attachmentButton.setVisibility(View.GONE);
                sendButton.setImageResource(android.R.drawable.ic_menu_save);

                // Null message text becomes an empty string so its length can be used for the
                // selection.
                String text = message.getMessage();
                if (text == null) {
                    text = "";
                }
                messageEditText.setText(text);
                if (text.length() > 0) {
                    messageEditText.setSelection(text.length());
                }
                messageEditText.requestFocus();
                if (!keyboardUp) {
                    showKeyboard();
                }
                // Set last; the send button reads it while composerState is 1.
                editingMessage = message;
        }
    }

    /**
     * Stores the text as a draft so that setState(0) keeps it. Setting the text fires the text
     * watcher, which clears the draft again if the text trims to empty.
     */
    public void setText(String text) {
        draftText = text;
        messageEditText.setText(text);
    }

    private BaseMessage editingMessage = null;

    /**
     * Updates the message text, passing null for the two remaining update fields. Only failures
     * are handled, by showing the error.
     */
    private void sendEditingMessage(BaseMessage message, String modifiedMessage) {
        if (groupChannel == null) {
            return;
        }
        groupChannel.updateUserMessage(message.getMessageId(), modifiedMessage, null, null, new BaseChannel.UpdateUserMessageHandler() {
            @Override
            public void onUpdated(UserMessage userMessage, SendBirdException e) {
                if (e != null) {
                    AppNavigator.getInstance().showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Sets the current typing state.  Typing is enabled with a text length > 0.
     */
    public void setTypingStatus(boolean isTyping) {
        // Does nothing without a channel. Because onTextChanged calls this on every edit,
        // startTyping repeats on each keystroke while text is present.
        if (groupChannel == null) {
            return;
        }

        if (isTyping) {
            groupChannel.startTyping();
        } else {
            groupChannel.endTyping();
        }
    }

    /**
     * Carries the superclass state plus a Bundle of per-sender Parcelables keyed by sender class
     * name.
     */
    private static class SavedState extends BaseSavedState {

        Bundle bundle;

        public SavedState(Parcelable superState) {
            super(superState);
            bundle = new Bundle();
        }

        /**
         * Used by CREATOR. It reads the bundle after the superclass state, matching the write
         * order in writeToParcel.
         */
        private SavedState(Parcel in) {
            super(in);
            bundle = in.readBundle();
        }

        Parcelable getChannelState(Class channel) {
            return bundle.getParcelable(channel.getName());
        }

        SavedState putChannelState(Class channel, Parcelable state) {
            bundle.putParcelable(channel.getName(), state);
            return this;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBundle(bundle);
        }

        /**
         * The framework uses CREATOR to rebuild a SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }


}
