/*
 * Runs a voice-assistant bottom sheet for a fragment. Speech is captured and sent as text to a
 * SmartAssistViewModel, and each response observed from it is shown, spoken and passed to the
 * ResponseCallback. Lifecycle events set the order: init on ON_CREATE builds the view model, both
 * bottom sheets and the recognition listener, and show must come after it. onPause stops speech
 * output, and deinitialize on ON_DESTROY releases the recognizer and speech controller. The
 * listening flag links the recognizer callbacks and fetchResponse, so nothing is spoken while
 * recognition is active. Non-sticky text replies auto-dismiss the sheet through a posted
 * DismissTask, while option replies keep it open.
 */
package app.garlevio.ui;

import com.ibm.watson.assistant.v2.model.DialogNodeOutputOptionsElement;
import com.ibm.watson.assistant.v2.model.DialogNodeOutputOptionsElementValue;
import com.ibm.watson.assistant.v2.model.RuntimeResponseGenericRuntimeResponseTypeOption;
import com.ibm.watson.assistant.v2.model.RuntimeResponseGenericRuntimeResponseTypeText;
import android.content.DialogInterface;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import app.AppNavigator;

import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.github.zagum.speechrecognitionview.RecognitionProgressView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import chatbot.ChatResponseEvent;
import com.github.zagum.speechrecognitionview.adapters.RecognitionListenerAdapter;
import speech.ChatBotManager;
import speech.SpeechRecognizerHelper;
import viewmodel.SmartAssistViewModel;
import watson.assistant.ViewMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GarleVioView implements LifecycleObserver {
    
    private ImageView backButton ;
    private TextView progressText ;
    private RecognitionProgressView speechView ;
    
    private ListView suggestionsList ;
    private ListView multilineList ;
    
    /**
     * Set when the user picks an option, so that the next response shows the back button;
     * onResponseChanged then clears it.
     */
    private boolean backVisible = false;
    
    private View optionsLayout ;
    private ListView optionsList ;
    private TextView optionsDesc ;
    /**
     * True from startListening in show until a result, a non-busy error or a dismissal. While
     * true, show will not restart listening and fetchResponse speaks nothing.
     */
    private boolean listening ;
    
    private SmartAssistViewModel viewModel ;
    private TextView tagText ;
    private BottomSheetDialog speechDialog, tagDialog;
    
    
    private ChatBotManager speechController ;
    /**
     * Used only by show, to pick suggestion strings.
     */
    private final Random random ;
    /**
     * A weak reference, so this object alone does not keep the fragment reachable; each use
     * dereferences it again, and deinitialize drops it.
     */
    private WeakReference fragmentRef ;
    
    
    
    private SpeechRecognizerHelper speechRecognizer ;
    private final ResponseCallback callback;
    private final ViewMode assistantRepo;
    
    
    /**
     * Expected to hold String elements, because show casts each chosen entry.
     */
    List suggestions;
    
    /**
     * Receives each observed response, or null when the tag is cleared.
     */
    public interface ResponseCallback  {
        
        public void onResponse(ChatResponseEvent model);
    }
    
    public GarleVioView(Fragment fragment, ViewMode repo, List suggestions, ResponseCallback listener) {
        
        Logger.debug("SmartView", "constructor thread id " + Thread.currentThread().getId());
        this.fragmentRef = new WeakReference(fragment);
        this.callback = listener;
        this.suggestions = suggestions;
        assistantRepo = repo;
        
        random = new Random();
        
    }
    
    
    /**
     * Clearing the tag closes its sheet, notifies the callback with null and clears the manager's
     * tag.
     */
    private void onTagClearClicked(View view) {
        tagDialog.dismiss();
        if (this.callback != null) {
            this.callback.onResponse(null);
        }
        GarleVioManager.getInstance().setTag(null);
    }
    
    /**
     * utteranceId arrives from the speech completion callback but is not used; only the dismiss
     * flag decides whether a DismissTask is posted.
     */
    private void scheduleDismiss(boolean dismiss , String utteranceId) {
        
        if(dismiss) {
            AppNavigator.getInstance().post(new DismissTask(this));
        }
    }
    
    /**
     * Speaking is skipped while the recognizer is listening; otherwise the recognition animation
     * stops, and the completion callback decides on dismissal.
     */
    private void fetchResponse(String message, boolean dismiss) {
        
        if(listening) {
            return;
        }
        
        speechView.stop();
        speechController.speak(message,0,"0", result -> scheduleDismiss(dismiss, result));
    }
    
    private void showOptionsResponse(ChatResponseEvent model){
        fetchResponse(model.getDescription(),false);
        
        progressText.setVisibility(View.GONE);
        
        multilineList.setVisibility(View.GONE);
        suggestionsList.setVisibility(View.GONE);
        
        optionsLayout.setVisibility(View.VISIBLE);
        // A blank description hides only the label; the description was still passed to
        // fetchResponse above.
        if(AppUtils.isBlankString(model.getDescription()))
        {
            optionsDesc.setVisibility(View.GONE);
        }
        else
        {
            optionsDesc.setVisibility(View.VISIBLE);
            optionsDesc.setText(model.getDescription());
        }
        
        final List options = model.getEntities();
        optionsList.setAdapter(new OptionListAdapter(options));
        
        // The listener captures this response's option list, so a click position indexes the same
        // list that built the adapter.
        optionsList.setOnItemClickListener((adapterView, view, position, id) ->
                onOptionSelected(options, adapterView, view, position, id));
    }
    
    private void showTextResponse(ChatResponseEvent model){
        
        progressText.setVisibility(View.VISIBLE);
        
        optionsLayout.setVisibility(View.GONE);
        suggestionsList.setVisibility(View.GONE);
        
        // Non-sticky text replies dismiss the sheet once speaking completes; sticky ones leave it
        // open.
        fetchResponse(model.getText(), !model.isSticky());
        progressText.setText(model.getText());
        
        List options = model.getOptions();
        // Follow-up options in a text reply are shown as plain strings in the multiline list; a
        // null or empty list hides it.
        if(options == null || options.size() <= 0) {
            multilineList.setVisibility(View.GONE);
            return;
        }
        
        multilineList.setVisibility(View.VISIBLE);
        multilineList.setAdapter(new StringListAdapter(options));
    }
    
    private void onOptionSelected(List responseOptions, AdapterView adapterView,
                                  View view, int position, long id){
        // Each element must be an options element. The chosen option's input goes back to the view
        // model, and backVisible makes the next response offer a way back.
        DialogNodeOutputOptionsElement option = (DialogNodeOutputOptionsElement) responseOptions.get(position);
        DialogNodeOutputOptionsElementValue value = option.getValue();
        viewModel.sendInput(value.getInput());
        backVisible = true ;
    }
    
    private void onResponseChanged(ChatResponseEvent model) {
        
        Logger.debug("SmartView", "onChanged thread id " + Thread.currentThread().getId());
        Logger.debug("SmartView", "onChanged queryResponseModel " + model);
        
        // The back button appears only on the response that directly follows an option selection.
        if(backVisible) {
            backButton.setVisibility(View.VISIBLE);
            backVisible = false ;
        }
        else {
            backButton.setVisibility(View.GONE);
        }
        
        
        // Responses are matched by their type class. Any other type leaves the panels unchanged,
        // but it still reaches the callback and updates the tag below.
        if(model.getType() == RuntimeResponseGenericRuntimeResponseTypeText.class) {
            showTextResponse(model);
        }
        
        else if(model.getType() == RuntimeResponseGenericRuntimeResponseTypeOption.class) {
            showOptionsResponse(model);
        }
        
        

        this.callback.onResponse(model);
        
        // The response title becomes the current tag, both in the shared manager and in the tag
        // sheet.
        GarleVioManager.getInstance().setTag(model.getTitle());
        tagText.setText(model.getTitle());
        
        
        
    }
    
    private void onSpeechDismissClicked(View view) {
        dismissSpeechRecognition();
    }
    
    /**
     * Returns to the options panel. Its list still holds the adapter from the last options
     * response, because text responses only hide that panel.
     */
    private void onBackClicked(View view) {
        optionsLayout.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.GONE);
        suggestionsList.setVisibility(View.GONE);
        multilineList.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        backVisible = false ;
    }
    
    
    private void onDialogCancelled(DialogInterface dialogInterface) {
        dismissSpeechRecognition();
    }
    
    private void onTagBackClicked(View view) {
        tagDialog.dismiss();
    }
    
    public void show() {
        
        // Does nothing once the fragment is collected or detached; init must already have run,
        // since it creates the views used here.
        if(fragmentRef.get() == null || ((Fragment) fragmentRef.get()).getActivity() == null) {
            return;
        }
        FragmentActivity activity = ((Fragment) fragmentRef.get()).getActivity();
        
        backVisible = false ;
        
        progressText.setVisibility(View.VISIBLE);
        suggestionsList.setVisibility(View.VISIBLE);
        optionsLayout.setVisibility(View.GONE);
        
        multilineList.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        
        ArrayList displayList = new ArrayList();
        
        // Draws min(3, size) suggestions at random with replacement, so repeats are possible. With
        // 5 suggestions, three indices in 0..4 are drawn; with 2, two are drawn; with none, the
        // loop never runs.
        for (int i = 0; i < 3 && i < suggestions.size(); i++) {
            displayList.add((String) suggestions.get(random.nextInt(suggestions.size())));
        }
        
        ArrayAdapter listAdapter = new ArrayAdapter(activity,
                R.layout.smart_assist_suggestion_item, displayList);
        
        suggestionsList.setAdapter(listAdapter);
        
        // Listening starts only when recognition is available. Speech from the ChatBotManager
        // singleton is stopped first, and a session already in progress is left alone.
        if (SpeechRecognizerHelper.isAvailable(activity)) {
            ChatBotManager.getInstance().stop();
            Logger.debug("SmartView", "launchGarleVioWidget isListening " + listening);
            if (listening) {
                return;
            }
            
            speechRecognizer.startListening();
            listening = true;
            speechDialog.show();
            
            speechView.play();
        }
    }
    
    public void showTagDialog() {
        tagDialog.show();
    }
    
    /**
     * The sheet is closed and recognition cancelled before the recognizer and speech controller
     * are released and nulled, so later dismiss calls skip them; the fragment reference is dropped
     * last.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void deinitialize() {
        Logger.debug("SmartView", "deinitialize");
        dismissSpeechRecognition();
        if(speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        
        if(speechController != null) {
            speechController.release();
            speechController = null;
        }
        
        this.fragmentRef = null ;
        
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void init(){
        
        Logger.debug("SmartView", "init");
        
        // The fragment serves as both ViewModelStoreOwner and LifecycleOwner, so the view model
        // and its response observer are scoped to it.
        viewModel = new ViewModelProvider((ViewModelStoreOwner) fragmentRef.get()).get(SmartAssistViewModel.class);
        viewModel.setRepository(this.assistantRepo);
        
        viewModel.getResponse().observe((LifecycleOwner) fragmentRef.get(), model -> onResponseChanged((ChatResponseEvent) model));
        
        // This is the same singleton that show stops before listening.
        speechController = ChatBotManager.getInstance();
        speechController.initialize();
        
        int[] colors = new int[]{
                ContextCompat.getColor(((Fragment) fragmentRef.get()).getActivity(), R.color.color1),
                ContextCompat.getColor(((Fragment) fragmentRef.get()).getActivity(), R.color.color2),
                ContextCompat.getColor(((Fragment) fragmentRef.get()).getActivity(), R.color.color3),
                ContextCompat.getColor(((Fragment) fragmentRef.get()).getActivity(), R.color.color4),
                ContextCompat.getColor(((Fragment) fragmentRef.get()).getActivity(), R.color.color5)
        };
        
        // Maximum bar heights in dp, one per colour above, for five bars.
        int[] heights = new int[]{30, 36, 27, 35, 24};
        
        View speechLayout = ((Fragment) fragmentRef.get()).getActivity().getLayoutInflater().inflate(R.layout.smart_assist_bottom_sheet, null);
        speechView = speechLayout.findViewById(R.id.recognition_progress_view);
        progressText = speechLayout.findViewById(R.id.recognition_progress_text);
        progressText.setVisibility(View.VISIBLE);
        
        ImageView dismissView = speechLayout.findViewById(R.id.recognition_progress_dismiss);
        backButton = speechLayout.findViewById(R.id.back_button);
        this.backButton.setVisibility(View.GONE);
        
        
        suggestionsList = speechLayout.findViewById(R.id.suggestions_list_view);
        suggestionsList.setVisibility(View.VISIBLE);
        
        multilineList = speechLayout.findViewById(R.id.multiline_list);
        multilineList.setVisibility(View.GONE);
        
        optionsLayout = speechLayout.findViewById(R.id.options_layout);
        optionsDesc = speechLayout.findViewById(R.id.options_desc);
        optionsList = speechLayout.findViewById(R.id.options_list_view);
        optionsLayout.setVisibility(View.GONE);
        
        dismissView.setOnClickListener((v)-> {
            onSpeechDismissClicked(v);
        });
        
        backButton.setOnClickListener((v)-> {
            onBackClicked(v);
        });
        
        speechDialog = new BottomSheetDialog(((Fragment) fragmentRef.get()).getActivity());
        speechDialog.setContentView(speechLayout);
        speechDialog.setCancelable(true);
        
        speechDialog.setOnCancelListener((dialogInterface)-> {
            onDialogCancelled(dialogInterface);
        });
        
        
        View tagLayout = ((Fragment) fragmentRef.get()).getActivity().getLayoutInflater().inflate(R.layout.smart_assist_tag_layout, null);
        ImageView back = tagLayout.findViewById(R.id.tag_back_button);
        TextView btnClear = tagLayout.findViewById(R.id.tag_clear_btn);
        tagText = tagLayout.findViewById(R.id.tag_text);
        
        tagDialog = new BottomSheetDialog(((Fragment) fragmentRef.get()).getActivity());
        tagDialog.setContentView(tagLayout);
        tagDialog.setCancelable(true);
        
        back.setOnClickListener((v)-> {
            onTagBackClicked(v);
        });
        
        btnClear.setOnClickListener((v)-> {
            onTagClearClicked(v);
        });
        
        RecognitionListenerAdapter listener = new RecognitionListenerAdapter() {
            @Override
            public void onBeginningOfSpeech() {
                super.onBeginningOfSpeech();
                Logger.debug("SmartView", "onBeginningOfSpeech");
            }
            
            @Override
            public void onEndOfSpeech() {
                super.onEndOfSpeech();
                Logger.debug("SmartView", "onEndOfSpeech");
                
            }
            
            @java.lang.Override
            public void onError(int error) {
                super.onError(error);
                
                Logger.debug("SmartView", "onError " + error);
                
                // A busy error keeps both the session and the listening flag; any other error ends
                // the session and closes the sheet.
                if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                    return;
                }
                listening = false;
                
                dismissSpeechRecognition();
                
            }
            
            @java.lang.Override
            public void onPartialResults(Bundle bundle) {
                super.onPartialResults(bundle);
                List<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                
                if(results == null) {
                    return;
                }
                
                StringBuilder str = new StringBuilder();
                // Partial hypotheses are joined with no separator and shown as they arrive.
                for (String partialString : results) {
                    str.append(partialString);
                }
                progressText.setText(str.toString());
            }
            
            @java.lang.Override
            public void onReadyForSpeech(Bundle params) {
                super.onReadyForSpeech(params);
                Logger.debug("SmartView", "onReadyForSpeech");
                progressText.setText(R.string.smart_assist_listening);
            }
            
            @java.lang.Override
            public void onResults(Bundle bundle){
                
                super.onResults(bundle);
                Logger.debug("SmartView", "onResults");
                
                // The flag is cleared before sending, so fetchResponse can speak the reply. An
                // empty result list also clears it but leaves the sheet open.
                listening = false;
                
                List<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                
                if(results != null && results.size() > 0) {
                    
                    // Only the top hypothesis is sent to the view model and shown.
                    String response = results.get(0);
                    viewModel.sendText(response);
                    progressText.setText(response);
                    progressText.setVisibility(View.VISIBLE);
                    suggestionsList.setVisibility(View.GONE);
                }
                
            }
            
            @java.lang.Override
            public void onRmsChanged(float v) {
                super.onRmsChanged(v);
            }
        };
        
        speechRecognizer = new SpeechRecognizerHelper(((Fragment) fragmentRef.get()).getActivity());
        speechView.setColors(colors);
        speechView.setBarMaxHeightsInDp(heights);
        speechView.setCircleRadiusInDp(2);
        speechView.setSpacingInDp(4);
        speechView.setIdleStateAmplitudeInDp(4);
        speechView.setRotationRadiusInDp(10);
        // Ties the progress view to the helper's SpeechRecognizer, so recognition events reach the
        // listener above through it.
        speechView.setSpeechRecognizer(speechRecognizer.getSpeechRecognizer());
        speechView.setRecognitionListener(listener);
            
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        
        Logger.debug("SmartView", "onPause");
        
        if(speechController != null) {
            speechController.stop();
        }
        
    }
    
    /**
     * Has the same effect as clearing the tag from its sheet, but tolerates a dialog that init has
     * not yet created.
     */
    public void dismissTagDialog() {
        if(tagDialog != null) {
            tagDialog.dismiss();
        }
        
        if (this.callback != null) {
            this.callback.onResponse(null);
        }
        GarleVioManager.getInstance().setTag(null);
    }
    
    /**
     * Each part is null-checked, so this can run before init or after deinitialize. It is called
     * by the dismiss button, sheet cancellation, non-busy recognizer errors and DismissTask.
     */
    public void dismissSpeechRecognition() {
        
        listening = false;
        Logger.debug("SmartView", "dismissSpeechRecognition "
                + (speechRecognizer != null ? speechRecognizer.getSpeechRecognizer() : null));
        
        if (speechRecognizer != null && speechRecognizer.getSpeechRecognizer() != null) {
            speechRecognizer.getSpeechRecognizer().cancel();
        }
        
        if(speechController != null) {
            speechController.stop();
        }
        // The animation is stopped and the sheet dismissed only when the sheet is actually
        // showing.
        if(speechDialog != null && speechDialog.isShowing()) {
            speechView.stop();
            speechDialog.dismiss();
        }
    }
    
}
