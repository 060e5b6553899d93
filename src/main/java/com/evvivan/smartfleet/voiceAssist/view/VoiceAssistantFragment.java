/*
 * Runs a chat screen that takes typed text, spoken queries and tapped suggestion chips, sends each
 * to a ChatbotPresenter, and renders what the presenter pushes back through the ChatbotView
 * callbacks. The send button acts as a microphone while the input is blank. Speech goes through
 * SpeechRecognizerHelper, whose recognizer also drives the animated bars in a non-cancelable
 * progress sheet. stopVoiceRecognition closes that sheet when a bot message arrives, on a
 * recognition error, on pause, or from its dismiss button. The isListening flag is shared by these
 * paths.
 */
package com.evvivan.smartfleet.voiceAssist.view;

import android.content.Context;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.bot.BotMessage;
import app.chatbot.ChatbotPresenter;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.github.zagum.speechrecognitionview.RecognitionProgressView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.github.zagum.speechrecognitionview.adapters.RecognitionListenerAdapter;
import speech.ChatBotManager;
import speech.SpeechRecognizerHelper;
import dagger.android.support.AndroidSupportInjection;

import java.util.ArrayList;
import java.util.List;

public class VoiceAssistantFragment extends FleetBaseFragment implements ChatbotPresenter.ChatbotView
{
    /**
     * Package-visible so it can be assigned from outside the class. It must be set before
     * onCreateView, which calls attachView on it without a null check.
     */
    ChatbotPresenter presenter;
    private RecyclerView messagesRecyclerView;
    private RecyclerView suggestionsRecyclerView;
    private ChatBotRecyclerViewAdapter messageAdapter;
    private SuggestionsAdapter suggestionsAdapter;
    private LinearLayout optionsLayout, keyboardButtonLayout;
    private ImageView sendButton;
    private ImageView keyboardButton;
    private TextView clearAllButton;
    private EditText inputEditText;
    private ChatBotManager chatBotManager;
    private BottomSheetDialog optionsSheet;
    private ImageView optionsButton;
    private RecognitionProgressView recognitionProgressView;
    private BottomSheetDialog progressSheet;
    private TextView progressTextView;
    private ImageView progressDismissButton;
    /**
     * Set when speech recognition starts and cleared on results, on errors and in
     * stopVoiceRecognition. While it is true, spoken replies are suppressed and a second start is
     * ignored.
     */
    private boolean isListening;
    private SpeechRecognizerHelper speechRecognizerHelper;

    @Override
    public void initViews() {}

    @Override
    public String getLogTag() {
        return "VoiceAssistantFragment";
    }

    @Override
    public String getScreenName() {
        return "VoiceAssistance";
    }

    @Override
    public void showMessage(String message)
    {
        // Replies are spoken only while the fragment is resumed and visible and the microphone is
        // closed, so text-to-speech never talks over an open recognizer.
        if(getActivity() == null || !isResumed()) return;

        if(isListening)
        {
            return;
        }

        if (!isVisible()) return;

        chatBotManager.speak(message, 0, "0", null);
    }

    @Override
    public void showSuggestionChips(final List suggestions)
    {
        if(getActivity() == null) return;

        // The callback posts its work to the UI thread, so it can be called from any thread. It
        // silently does nothing once the fragment is detached from its activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            // An empty or null list hides the chip row entirely rather than showing an empty
            // strip.
            if(suggestions == null || suggestions.isEmpty())
            {
                suggestionsRecyclerView.setVisibility(View.GONE);
                return;
            }

            suggestionsRecyclerView.setVisibility(View.VISIBLE);
            suggestionsAdapter.setSuggestions(suggestions);
            // Scrolls back to the first chip, because a new list may be shorter than the scroll
            // offset left by the previous one.
            suggestionsRecyclerView.smoothScrollToPosition(0);
            }
        });
    }

    @Override
    public void showResults(final List results)
    {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // An empty or null result list starts a fresh session: the presenter connects, and
                // the progress sheet shows a connecting message with a short animation.
                if (results == null || results.isEmpty())
                {
                    presenter.connect();
                    suggestionsRecyclerView.setVisibility(View.GONE);
                    progressSheet.show();
                    progressTextView.setText(R.string.chatbot_connecting);
                    recognitionProgressView.play();
                    // There is no recognizer behind this animation, so end of speech is signalled
                    // by hand 100 ms after play starts.
                    recognitionProgressView.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            recognitionProgressView.onEndOfSpeech();
                        }
                    }, 100);
                     return;
                }

                if (messageAdapter == null) return;

                // Add only the messages that are not shown yet
                int changeCount = results.size() - messageAdapter.getItemCount();

                for (int i = changeCount; i > 0; i--)
                {
                    addMessage((BotMessage) results.get(results.size() - i));
                }
            }
        });
    }

    public void addMessage(BotMessage message)
    {
        messageAdapter.addMessage(message);
        // The adapter is told that its whole data set changed, not just the one inserted row.
        messageAdapter.notifyDataSetChanged();
        scrollToBottom();

        // A bot reply, marked by the string "false", closes the progress sheet if the microphone
        // is not open. After voice results, onResults has already cleared isListening, so the
        // reply arriving is what ends the processing state.
        if (!isListening && message.getIsMe().equals("false"))
        {
            stopVoiceRecognition();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Dependencies are injected before onCreate and onCreateView, which rely on them.
        AndroidSupportInjection.inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        chatBotManager = ChatBotManager.getInstance();
        // The text-to-speech manager is a shared instance, initialised once per fragment creation
        // and released in onDestroy.
        chatBotManager.initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_chat_bot, container, false);

        optionsLayout = (LinearLayout) view.findViewById(R.id.chatbot_options_layout);
        optionsButton = (ImageView) view.findViewById(R.id.chatbot_options_btn);
        keyboardButton = (ImageView) view.findViewById(R.id.chatbotKeyboardButton);
        keyboardButtonLayout = (LinearLayout) view.findViewById(R.id.chatbot_keyboard_button_layout);
        messagesRecyclerView = (RecyclerView) view.findViewById(R.id.chatbot_recycler_view);
        suggestionsRecyclerView = (RecyclerView) view.findViewById(R.id.chatbot_suggestions_view);
        inputEditText = (EditText) view.findViewById(R.id.chatbotEditText);
        sendButton = (ImageView) view.findViewById(R.id.chatbotSendButton);

        // Both bottom sheets must exist before the listeners below and the presenter callbacks can
        // show them. Each setup method returns early when there is no activity.
        setupProgressSheet();
        setupOptionsSheet();

        sendButton.setImageResource(R.drawable.sb_audio_recorder);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The check is on trimmed text, so whitespace-only input takes the voice branch,
                // matching the mic icon.
                if (TextUtils.isEmpty(inputEditText.getText().toString().trim()))
                {
                    // Handle voice recognition
                    if (keyboardButtonLayout.getVisibility() != View.VISIBLE)
                    {
                        hideKeyboard();
                        keyboardButtonLayout.setVisibility(View.VISIBLE);
                        inputEditText.setVisibility(View.GONE);
                        optionsLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    }

                    if (!SpeechRecognizer.isRecognitionAvailable(getActivity()))
                    {
                        AppNavigator.getInstance().showMessage(R.string.speech_recognition_unavailable);
                        return;
                    }

                    if(SpeechRecognizerHelper.checkAudioPermission(VoiceAssistantFragment.this))
                    {
                        // Speech output is stopped before the isListening check, so a tap silences
                        // a reply even when recognition is already running.
                        ChatBotManager.getInstance().stop();
                        if (isListening) return;

                        speechRecognizerHelper.startListening();
                        isListening = true;
                        progressSheet.show();
                        recognitionProgressView.play();
                    }
                }
                else
                {
                    // Handle Text recognition
                    String query = inputEditText.getText().toString();
                    presenter.sendQuery(query, false);
                    suggestionsRecyclerView.setVisibility(View.GONE);
                    inputEditText.setText("");

                    progressSheet.show();
                    recognitionProgressView.play();

                    // As with the connecting state, this animation has no recognizer, so it is
                    // ended by hand after 100 ms.
                    recognitionProgressView.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            recognitionProgressView.onEndOfSpeech();
                        }
                    }, 100);

                    hideKeyboard();
                    progressTextView.setText(R.string.chatbot_processing_query);
                }
            }
        });

        keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the text field and gives the options layout wrap-content width with
                // weight 0, undoing the voice-mode layout.
                keyboardButtonLayout.setVisibility(View.GONE);
                inputEditText.setVisibility(View.VISIBLE);
                optionsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }
        });

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Uses the same trimmed test as the send click, so the icon always matches the
                // branch a tap will take: send when there is real text, microphone otherwise.
                if (s.toString().trim().length() > 0)
                {
                    sendButton.setImageResource(R.drawable.sb_send_button);
                }
                else
                {
                    sendButton.setImageResource(R.drawable.sb_audio_recorder);
                }
            }
        });

        optionsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                optionsSheet.show();
            }
        });

        // The view is attached before loadSuggestions, so the presenter can call
        // showSuggestionChips back on it.
        presenter.attachView(this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        messagesRecyclerView.setLayoutManager(mLayoutManager);
        messageAdapter = new ChatBotRecyclerViewAdapter(new ArrayList<BotMessage>());
        messagesRecyclerView.setAdapter(messageAdapter);

        LinearLayoutManager suggestionsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        suggestionsRecyclerView.setLayoutManager(suggestionsLayoutManager);
        // A tapped chip is sent like a typed query, but with the true flag and without clearing
        // the input field.
        suggestionsAdapter = new SuggestionsAdapter(new SuggestionsAdapter.OnSuggestionClickListener() {
            @Override
            public void onSuggestionSelected(String query) {
                presenter.sendQuery(query, true);
                suggestionsRecyclerView.setVisibility(View.GONE);
                progressSheet.show();
                recognitionProgressView.play();

                recognitionProgressView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recognitionProgressView.onEndOfSpeech();
                    }
                }, 100);

                hideKeyboard();
                progressTextView.setText(R.string.chatbot_processing_query);
            }
        });
        suggestionsRecyclerView.setAdapter(suggestionsAdapter);
        // The chip row starts hidden and appears only once showSuggestionChips receives a
        // non-empty list.
        suggestionsRecyclerView.setVisibility(View.GONE);
        // Suggestions are seeded from a stored preference string, which is null when nothing has
        // been saved.
        presenter.loadSuggestions(AppPreferences.getInstance().getString("CHATBOT_PREF_SUGGESTIONS", null));

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (presenter != null)
        {
            // The presenter and both speech helpers are torn down only when the fragment itself is
            // destroyed, not when its view is. The helper fields are nulled, and the null checks
            // here keep a repeated call from touching them again.
            presenter.destroy();
        }

        if (speechRecognizerHelper != null)
        {
            speechRecognizerHelper.destroy();
            speechRecognizerHelper = null;
        }

        if (chatBotManager != null)
        {
            chatBotManager.release();
            chatBotManager = null;
        }
    }
        
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (presenter != null)
        {
            // Only the view is detached here, so the presenter can outlive the view until
            // onDestroy.
            presenter.detachView();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(chatBotManager != null)
            chatBotManager.stop();

        // Leaving the screen stops both speech output and any open recognition, and closes the
        // progress sheet if it is showing.
        stopVoiceRecognition();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.home_item_title_assistant);
    }

    private void stopVoiceRecognition()
    {
        // Does nothing unless the progress sheet is showing. In that case isListening stays as it
        // was, so callers that must reset it do so themselves.
        if (progressSheet.isShowing())
        {
            recognitionProgressView.stop();
            progressSheet.dismiss();
            isListening = false;

            if (speechRecognizerHelper.getSpeechRecognizer() != null)
                speechRecognizerHelper.getSpeechRecognizer().cancel();
        }
    }

    private void hideKeyboard()
    {
        if (getActivity() != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        }
    }

    private void scrollToBottom()
    {
        // Reached only after addMessage, so the adapter holds at least one row and the index is
        // never negative.
        messagesRecyclerView.smoothScrollToPosition(messageAdapter.getItemCount()-1);
    }

    private void setupOptionsSheet()
    {
        if (getActivity() == null) return;

        View view = getActivity().getLayoutInflater().inflate(R.layout.voice_assist_options_bottom_sheet, null);

        clearAllButton = (TextView) view.findViewById(R.id.chatbot_clear_all_btn);
        clearAllButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                optionsSheet.dismiss();
                // The presenter's chat and the local rows are both cleared, so a later showResults
                // call computes changeCount from zero again.
                presenter.clearChat();
                messageAdapter.clearMessages();
                messageAdapter.notifyDataSetChanged();
                
                // Passes null instead of the stored preference string used at startup.
                presenter.loadSuggestions(null);

                ChatBotManager.getInstance().stop();

                inputEditText.getText().clear();
            }
        });

        optionsSheet = new BottomSheetDialog(getActivity());
        optionsSheet.setCancelable(true);
        optionsSheet.setContentView(view);
    }

    private void setupProgressSheet()
    {
        if (getActivity() == null) return;

        View view = getActivity().getLayoutInflater().inflate(R.layout.voice_assist_progress_bottom_sheet, null);

        recognitionProgressView = (RecognitionProgressView) view.findViewById(R.id.recognition_progress_view);
        progressTextView = (TextView) view.findViewById(R.id.recognition_progress_text);
        progressDismissButton = (ImageView) view.findViewById(R.id.recognition_progress_dismiss);

        progressDismissButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stopVoiceRecognition();
            }
        });

        progressSheet = new BottomSheetDialog(getActivity());
        progressSheet.setContentView(view);
        // Non-cancelable, so back and outside taps do nothing. The sheet closes only through
        // stopVoiceRecognition, via the dismiss button or code.
        progressSheet.setCancelable(false);

        // Styling of progress view
        if (speechRecognizerHelper != null)
        {
            // Any helper left from an earlier view is destroyed before a new one is created, so
            // only one recognizer is held at a time.
            speechRecognizerHelper.destroy();
        }
        speechRecognizerHelper = new SpeechRecognizerHelper(getActivity());

        int[] colors = {
                ContextCompat.getColor(getActivity(), R.color.color1),
                ContextCompat.getColor(getActivity(), R.color.color2),
                ContextCompat.getColor(getActivity(), R.color.color3),
                ContextCompat.getColor(getActivity(), R.color.color4),
                ContextCompat.getColor(getActivity(), R.color.color5)
        };
        // Five maximum bar heights in dp, one per colour above. The two arrays are kept the same
        // length.
        int[] heights = {30, 36, 27, 35, 24};
        recognitionProgressView.setColors(colors);
        recognitionProgressView.setBarMaxHeightsInDp(heights);
        recognitionProgressView.setCircleRadiusInDp(2);
        recognitionProgressView.setSpacingInDp(4);
        recognitionProgressView.setIdleStateAmplitudeInDp(4);
        recognitionProgressView.setRotationRadiusInDp(10);
        // The progress view is wired to the recognizer, so it animates from live speech and
        // forwards the events handled below.
        recognitionProgressView.setSpeechRecognizer(speechRecognizerHelper.getSpeechRecognizer());

        recognitionProgressView.setRecognitionListener(new RecognitionListenerAdapter() {
            @Override
            public void onBeginningOfSpeech()
            {
                super.onBeginningOfSpeech();
                FileLogger.debug("VoiceAssistantFragment", "onBeginningOfSpeech");
            }

            @Override
            public void onEndOfSpeech()
            {
                super.onEndOfSpeech();
                FileLogger.debug("VoiceAssistantFragment", "onEndOfSpeech");
            }

            @Override
            public void onError(int error)
            {
                super.onError(error);
                FileLogger.debug("VoiceAssistantFragment", "onError");

                // The flag is cleared before stopVoiceRecognition, because that method only clears
                // it while the sheet is showing.
                isListening = false;
                stopVoiceRecognition();
            }

            @Override
            public void onPartialResults(Bundle partialResults)
            {
                super.onPartialResults(partialResults);

                // "results_recognition" is the key SpeechRecognizer uses for its result list.
                ArrayList<String> strlist = partialResults.getStringArrayList("results_recognition");
                if(strlist == null) return;

                StringBuilder sb = new StringBuilder();
                for (String str: strlist)
                {
                    // All partial hypotheses are joined with no separator and shown as running
                    // text in the sheet.
                    sb.append(str);
                }
                progressTextView.setText(sb.toString());
            }

            @Override
            public void onReadyForSpeech(Bundle params)
            {
                super.onReadyForSpeech(params);
                FileLogger.debug("VoiceAssistantFragment", "onReadyForSpeech");
                progressTextView.setText(R.string.chatbot_listening);
            }

            @Override
            public void onResults(Bundle results)
            {
                super.onResults(results);
                FileLogger.debug("VoiceAssistantFragment", "onResults");
                // The flag is cleared before the query is sent, so the bot's reply can close the
                // sheet through addMessage.
                isListening = false;

                ArrayList<String> strlist = results.getStringArrayList("results_recognition");
                if(strlist == null || strlist.size() <= 0) return;

                if (presenter != null)
                {
                    // Only the first, top-ranked hypothesis is sent. The sheet stays open showing
                    // the processing text until a reply arrives.
                    presenter.sendQuery(strlist.get(0), true);
                    suggestionsRecyclerView.setVisibility(View.GONE);
                    progressTextView.setText(R.string.chatbot_processing_query);
                }
            }

            @Override
            public void onRmsChanged(float rmsdB)
            {
                super.onRmsChanged(rmsdB);
                // Logs every volume change, which happens many times a second while listening.
                FileLogger.debug("VoiceAssistantFragment", "onRmsChanged rmsDb " + rmsdB);
            }
        });
    }
}
