/*
 * Runs a voice-assistant bottom sheet for one fragment. init, on the fragment's ON_CREATE, builds
 * the view model, the speech objects and two bottom sheets. launch then opens the listening sheet
 * with up to three random suggestions. Recognized speech goes to viewModel.ask, and each response
 * comes back through onQueryResponse, which switches the sheet between a suggestion view and an
 * option list and reports to the ResponseListener and SmartViewManager. The listening flag is
 * shared by launch, sendQuery, the recognition callbacks and dismissSpeechRecognition, and init
 * must run before launch because it assigns every view field.
 */
package com.evvivan.smartfleet.garleVio.view;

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
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;

import viewmodel.SmartAssistViewModel;

import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.R;
import com.github.zagum.speechrecognitionview.RecognitionProgressView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ibm.watson.assistant.v2.model.DialogNodeOutputOptionsElement;
import com.ibm.watson.assistant.v2.model.DialogNodeOutputOptionsElementValue;
import com.ibm.watson.assistant.v2.model.RuntimeResponseGenericRuntimeResponseTypeOption;
import com.ibm.watson.assistant.v2.model.RuntimeResponseGenericRuntimeResponseTypeSuggestion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import response.QueryResponseModel;

import adapter.OptionsAdapter;
import adapter.SuggestionsAdapter;

import vehicle.VehicleIcons;

import speech.SpeechHelper;
import speech.SpeechManager;

import navigation.Navigator;

import com.github.zagum.speechrecognitionview.adapters.RecognitionListenerAdapter;

import screen.ScreenType;

public class SmartView implements LifecycleObserver
{
	private static final String TAG = "SmartView";
	/**
	 * Used only by launch to draw suggestions; each draw is independent, so the same suggestion
	 * can appear more than once.
	 */
	private final Random random;
	private SmartAssistViewModel viewModel;

	//UI object references
	private BottomSheetDialog bottomSheet;
	private BottomSheetDialog tagSheet;

	private RecognitionProgressView progressView;
	private ListView suggestionsList;
	private ListView multilineList;
	private ListView optionsList;
	private ImageView backButton;
	private TextView progressText;
	private TextView optionsDesc;
	private TextView tagText;
	private View optionsLayout;
	/**
	 * True from speechHelper.start() in launch until a final result, a non-busy error or
	 * dismissSpeechRecognition; while it is true, launch and sendQuery do nothing.
	 */
	private boolean listening;
	/**
	 * Held weakly so this observer does not keep the fragment alive; deinitialize sets it to null,
	 * so init and launch must not run after that.
	 */
	private WeakReference<Fragment> fragmentRef;
	private final ScreenType screenType;

	//Object references for speech manager
	private SpeechHelper speechHelper;
	private SpeechManager speechManager;
	/**
	 * Set by an option click so that the next response shows the back button; onQueryResponse
	 * clears it.
	 */
	private boolean sentQuery = false;

	private final ResponseListener listener;
	/**
	 * The pool launch draws from; it must be non-null, and an empty list gives no suggestions.
	 */
	List<String> suggestions;

	public SmartView(Fragment fragment, ScreenType screenType, List<String> suggestions, ResponseListener listener)
	{
		Logger.f(TAG, "constructor thread id " + Thread.currentThread().getId());
		this.fragmentRef = new WeakReference<>(fragment);
		this.listener = listener;
		this.suggestions = suggestions;
		this.screenType = screenType;
		random = new Random();
	}

	//Called back once the query was sent; dismisses the widget if requested
	//Text -> the query passed back by the speech manager, currently unused
	private void dismissIfNeeded(final boolean dismiss, final String text)
	{
		// The dismissal is posted through Navigator rather than run inside the speech manager's
		// callback.
		if (dismiss)
		{
			Navigator.getInstance().post(new Runnable()
			{
				@Override
				public void run()
				{
					dismissSpeechRecognition();
				}
			});

		}
	}

	//Sends the given text to the speech manager
	private void sendQuery(String text, boolean dismiss)
	{
		// While recognition is running, the text is dropped entirely, so no dismissal is scheduled
		// either.
		if (listening)
		{
			return;// we are already listening. don't dismiss. don't do anything. Just return
		}

		progressView.stop();

		// dismissIfNeeded runs from the callback passed to sendText, so the sheet closes only
		// after the text has been handed to the speech manager.
		speechManager.sendText(text, 0, "0", s -> dismissIfNeeded(dismiss, s));
	}

	/**
	 * Switches the sheet to the option view: the description, if any, sits above the option list,
	 * and tapping an option submits that option's value.
	 */
	private void showOptions(QueryResponseModel queryResponseModel)
	{
		//Showing options never dismisses the widget, hence passed false here.
		sendQuery(queryResponseModel.getDescription(), false);
		progressText.setVisibility(View.GONE);
		multilineList.setVisibility(View.GONE);
		suggestionsList.setVisibility(View.GONE);
		optionsLayout.setVisibility(View.VISIBLE);
		// A blank description hides the header line instead of showing an empty one.
		if (VehicleIcons.isBlank(queryResponseModel.getDescription()))
		{
			optionsDesc.setVisibility(View.GONE);
		}
		else
		{
			optionsDesc.setVisibility(View.VISIBLE);
			optionsDesc.setText(queryResponseModel.getDescription());
		}

		List<DialogNodeOutputOptionsElement> options = queryResponseModel.getOptions();
		optionsList.setAdapter(new OptionsAdapter(options));
		// The lambda captures this response's options list, so click positions index the same list
		// the adapter shows.
		optionsList.setOnItemClickListener((parent, view, position, id) -> {
			onOptionClicked(options, parent, view, position, id);
		});
	}

	/**
	 * Shows the response text in progressText and any follow-up suggestions in multilineList, and
	 * hides the launch-time suggestions.
	 */
	private void showSuggestions(QueryResponseModel queryResponseModel)
	{
		progressText.setVisibility(View.VISIBLE);
		optionsLayout.setVisibility(View.GONE);
		suggestionsList.setVisibility(View.GONE);
		sendQuery(queryResponseModel.getText(),
				!queryResponseModel.isFinal());//Dismisses the speech recognition unless the response is final

		progressText.setText(queryResponseModel.getText());
		List<String> suggestions = queryResponseModel.getSuggestions();
		// A null or empty suggestion list hides multilineList rather than showing an empty one.
		if (suggestions != null && suggestions.size() > 0)
		{
			multilineList.setVisibility(View.VISIBLE);
			multilineList.setAdapter(new SuggestionsAdapter(suggestions));
		}
		else
		{
			multilineList.setVisibility(View.GONE);
		}
	}

	private void onOptionClicked(List<DialogNodeOutputOptionsElement> options,
	                             AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes the same options list that was given to OptionsAdapter in showOptions.
		DialogNodeOutputOptionsElementValue valueClicked = options.get(position).getValue();
		viewModel.submitInput(valueClicked.getInput());
		sentQuery = true;//Set flag so that back button is shown
	}

	/**
	 * Observer for the view model's results; LiveData delivers each emission on the main thread,
	 * so the view updates here need no posting.
	 */
	private void onQueryResponse(QueryResponseModel queryResponseModel)
	{
		Logger.f(TAG, "onChanged thread id " + Thread.currentThread().getId());
		Logger.f(TAG, "onChanged queryResponseModel " + queryResponseModel);
		// The back button appears only for the first response after an option click; any other
		// response hides it.
		if (sentQuery)
		{
			backButton.setVisibility(View.VISIBLE);
			sentQuery = false;
		}
		else
		{
			backButton.setVisibility(View.GONE);
		}

		// Response types are compared by class identity; any other type leaves the layout
		// unchanged but still reaches the listener, the manager and the tag text.
		if (queryResponseModel.getResponseType() == RuntimeResponseGenericRuntimeResponseTypeSuggestion.class)
		{
			showSuggestions(queryResponseModel);
		}

		else if (queryResponseModel.getResponseType() == RuntimeResponseGenericRuntimeResponseTypeOption.class)
		{
			showOptions(queryResponseModel);
		}

		listener.onResponse(queryResponseModel);//Notifies host class of a query response
		// setQuery also writes the button tag, so SmartViewManager.setButton must have been called
		// before any response arrives.
		SmartViewManager.getInstance().setQuery(queryResponseModel.getQuery());//Notifies Manager of the current query

		// The tag shows the response text, while the manager keeps the query.
		tagText.setText(queryResponseModel.getText());//Setting the tag shown in bottom sheet

	}

	private void onProgressDismissClicked(View v)
	{
		dismissSpeechRecognition();
	}

	/**
	 * Returns from a follow-up response to the option view left by the last showOptions, hiding
	 * the text and lists and clearing sentQuery.
	 */
	private void onBackClicked(View v)
	{
		optionsLayout.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.GONE);
		suggestionsList.setVisibility(View.GONE);
		multilineList.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		sentQuery = false;
	}

	/**
	 * A back press or an outside tap cancels the sheet and gets the same teardown as the dismiss
	 * icon.
	 */
	private void onSheetCancel(DialogInterface dialog)
	{
		dismissSpeechRecognition();
	}

	private void onTagBackClicked(View v)
	{
		tagSheet.dismiss();
	}

	/**
	 * Clears the active query: the listener receives null, and the manager's query and the button
	 * tag are set to null, so listeners must accept null.
	 */
	private void onTagClearClicked(View v)
	{
		tagSheet.dismiss();
		if (listener != null)
		{
			listener.onResponse(null);
		}
		SmartViewManager.getInstance().setQuery(null);
	}

	public void launch()
	{
		// Returns silently when the fragment has been collected or is detached from its activity.
		if (fragmentRef.get() == null || fragmentRef.get().getActivity() == null)
		{
			return;
		}

		FragmentActivity activity = fragmentRef.get().getActivity();

		//Setting current UI state
		sentQuery = false;
		progressText.setVisibility(View.VISIBLE);
		suggestionsList.setVisibility(View.VISIBLE);
		optionsLayout.setVisibility(View.GONE);
		multilineList.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);

		//We will show up to 3 random suggestions
		List<String> finalSuggestionList = new ArrayList<>();
		// The bound i < size caps the count at the pool size. For example, a pool of 5 gives 3
		// draws with replacement, a pool of 2 gives 2 draws, and an empty pool gives none.
		for (int i = 0; i < 3 && i < suggestions.size(); i++)
		{
			finalSuggestionList.add(suggestions.get(random.nextInt(suggestions.size())));
		}

		suggestionsList.setAdapter(
				new ArrayAdapter<>(activity, R.layout.smart_assist_suggestion_item, finalSuggestionList));

		//Initializing and calling speech manager/helper
		if (SpeechHelper.isAvailable(activity))
		{
			SpeechManager.getInstance()
					.stop();
			Logger.f(TAG, "launchGarleVioWidget isListening " + listening);
			// A second launch while listening returns here and leaves the open sheet as it is.
			if (listening)
			{
				// already listening. return
				return;
			}
			// listening is set right after start, so sendQuery ignores responses until a result or
			// an error clears it.
			speechHelper.start();
			listening = true;
			bottomSheet.show();//UI is shown
			progressView.play();//Speech parsing is ongoing
		}
	}

	//Displays the tag bottom sheet
	public void showTagSheet()
	{
		tagSheet.show();
	}

	/**
	 * dismissSpeechRecognition runs first, while speechHelper still exists, so its recognizer is
	 * cancelled before the helper is destroyed.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	public void deinitialize()
	{
		Logger.f(TAG, "deinitialize");
		dismissSpeechRecognition();// just in case dismiss speech recognition in destroy as well.
		if (speechHelper != null)
		{
			speechHelper.destroy();
			speechHelper = null;
		}

		if (speechManager != null)
		{
			speechManager.release();
			speechManager = null;
		}
		fragmentRef = null;//Remove reference to fragment
	}

	//Initialization to be done here
	@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
	public void init()
	{
		// Runs on the fragment's ON_CREATE. Every view field, both sheets and both speech objects
		// used later are assigned here.
		Logger.f(TAG, "init");

		//View model providing the query responses
		viewModel = new ViewModelProvider(fragmentRef.get()).get(SmartAssistViewModel.class);
		viewModel.init(screenType);
		// The observer is bound to the fragment's lifecycle, so LiveData removes it when the
		// fragment is destroyed.
		viewModel.getResults().observe(fragmentRef.get(), this::onQueryResponse);

		//Speech manager
		speechManager = SpeechManager.getInstance();
		// The speech manager is a shared singleton; deinitialize releases it and drops the
		// reference.
		speechManager.initialize();

		//UI and listener initialization
		FragmentActivity activity = fragmentRef.get().getActivity();

		View bottomLayout = fragmentRef.get().getActivity().getLayoutInflater()
				.inflate(R.layout.smart_assist_bottom_sheet, null);

		progressView = bottomLayout.findViewById(R.id.recognition_progress_view);
		progressText = bottomLayout.findViewById(R.id.recognition_progress_text);
		progressText.setVisibility(View.VISIBLE);
		ImageView progresDismiss = bottomLayout.findViewById(R.id.recognition_progress_dismiss);
		backButton = bottomLayout.findViewById(R.id.back_button);
		backButton.setVisibility(View.GONE);
		suggestionsList = bottomLayout.findViewById(R.id.suggestions_list_view);
		suggestionsList.setVisibility(View.VISIBLE);
		multilineList = bottomLayout.findViewById(R.id.multiline_list);
		multilineList.setVisibility(View.GONE);
		optionsLayout = bottomLayout.findViewById(R.id.options_layout);
		optionsDesc = bottomLayout.findViewById(R.id.options_desc);
		optionsList = bottomLayout.findViewById(R.id.options_list_view);
		optionsLayout.setVisibility(View.GONE);

		progresDismiss.setOnClickListener(this::onProgressDismissClicked);
		backButton.setOnClickListener(this::onBackClicked);

		bottomSheet = new BottomSheetDialog(activity);
		bottomSheet.setContentView(bottomLayout);
		bottomSheet.setCancelable(true);
		// Routing cancel to dismissal resets listening and cancels the recognizer when the user
		// closes the sheet.
		bottomSheet.setOnCancelListener(this::onSheetCancel);

		View tagLayout = fragmentRef.get().getActivity().getLayoutInflater()
				.inflate(R.layout.smart_assist_tag_layout, null);

		ImageView tagBackButton = tagLayout.findViewById(R.id.tag_back_button);
		TextView tagClearButton = tagLayout.findViewById(R.id.tag_clear_btn);
		tagText = tagLayout.findViewById(R.id.tag_text);
		tagSheet = new BottomSheetDialog(activity);
		tagSheet.setContentView(tagLayout);
		// The tag sheet has no cancel listener, so closing it that way keeps the current query.
		tagSheet.setCancelable(true);

		tagBackButton.setOnClickListener(this::onTagBackClicked);
		tagClearButton.setOnClickListener(this::onTagClearClicked);

		speechHelper = new SpeechHelper(activity);

		// Color array for progress view
		int[] colors = {
				ContextCompat.getColor(activity, R.color.color1),
				ContextCompat.getColor(activity, R.color.color2),
				ContextCompat.getColor(activity, R.color.color3),
				ContextCompat.getColor(activity, R.color.color4),
				ContextCompat.getColor(activity, R.color.color5)
		};

		// Heights of bars in progress view
		int[] heights = {30, 36, 27, 35, 24};

		// The five colors and five bar heights are listed in the same order.
		progressView.setColors(colors);
		progressView.setBarMaxHeightsInDp(heights);
		progressView.setCircleRadiusInDp(2);
		progressView.setSpacingInDp(4);
		progressView.setIdleStateAmplitudeInDp(4);
		progressView.setRotationRadiusInDp(10);

		// Each override below calls super first, so the library adapter's handling runs before the
		// extra logging and state changes.
		progressView.setSpeechRecognizer(speechHelper.getRecognizer());
		progressView.setRecognitionListener(new RecognitionListenerAdapter()
		{
			@Override
			public void onBeginningOfSpeech()
			{
				super.onBeginningOfSpeech();
				Logger.f(TAG, "onBeginningOfSpeech");
			}

			@Override
			public void onEndOfSpeech()
			{
				super.onEndOfSpeech();
				Logger.f(TAG, "onEndOfSpeech");
			}

			@Override
			public void onError(int error)
			{
				super.onError(error);
				Logger.f(TAG, "onError " + error);

				// A busy recognizer neither clears listening nor closes the sheet.
				if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
				{
					return;
				}
				listening = false;
				dismissSpeechRecognition();
			}

			@Override
			public void onPartialResults(Bundle partialResults)
			{
				super.onPartialResults(partialResults);
				// Partial hypotheses are joined with no separator; for example, ["turn", "left"]
				// is shown as "turnleft".
				ArrayList<String> results = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				if (results == null)
				{
					return;
				}

				StringBuilder str = new StringBuilder();
				for (String s : results)
				{
					str.append(s);
				}
				progressText.setText(str.toString());
			}

			@Override
			public void onReadyForSpeech(Bundle params)
			{
				super.onReadyForSpeech(params);
				Logger.f(TAG, "onReadyForSpeech");
				progressText.setText(R.string.smart_assist_listening);
			}

			@Override
			public void onResults(Bundle results)
			{
				//This will be triggered when user has stopped speaking and speech has been parsed as text
				super.onResults(results);
				Logger.f(TAG, "onResults");
				// listening is cleared before the empty check, so an empty result still allows
				// launch again, though the sheet stays open.
				listening = false;
				ArrayList<String> recognitionResults = results.getStringArrayList(
						SpeechRecognizer.RESULTS_RECOGNITION);

				if (recognitionResults == null || recognitionResults.size() <= 0)
				{
					return;
				}

				// Only the top hypothesis is used.
				String strRecognized = recognitionResults.get(0);
				// ask produces a response that arrives later in onQueryResponse; until then the
				// recognized text replaces the suggestions.
				viewModel.ask(strRecognized);
				progressText.setText(strRecognized);
				progressText.setVisibility(View.VISIBLE);
				suggestionsList.setVisibility(View.GONE);

			}

			@Override
			public void onRmsChanged(float rmsdB)
			{
				super.onRmsChanged(rmsdB);
			}
		});
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	public void onPause()
	{
		// Stops only the speech manager; the recognizer and the sheet are left as they are.
		Logger.f(TAG, "onPause");
		//Stops the speech manager if applicable
		if (speechManager != null)
		{
			speechManager.stop();
		}
	}

	public void dismissSpeechRecognition()
	{
		// Every object is null-checked, so this works before init and after deinitialize; the
		// sheet is dismissed only while it is showing.
		listening = false;
		Logger.f(TAG, "dismissSpeechRecognition " + (speechHelper != null ? speechHelper.getRecognizer() : null));
		if (speechHelper != null && speechHelper.getRecognizer() != null)
		{
			speechHelper.getRecognizer().cancel();
		}
		if (speechManager != null)
		{
			speechManager.stop();
		}
		if (bottomSheet != null && bottomSheet.isShowing())
		{
			progressView.stop();
			bottomSheet.dismiss();
		}
	}

	//Call back to communicate from view-model to host fragment
	public interface ResponseListener
	{
		/**
		 * Receives each response, and null when the query is cleared from the tag sheet.
		 */
		void onResponse(QueryResponseModel queryResponseModel);
	}
}
