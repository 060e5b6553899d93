package chatbot;

import androidx.lifecycle.MutableLiveData;

import com.ibm.watson.assistant.v2.model.DialogNodeOutputOptionsElement;
import com.ibm.watson.assistant.v2.model.MessageResponse;
import com.ibm.watson.assistant.v2.model.RuntimeEntity;
import com.ibm.watson.assistant.v2.model.RuntimeResponseGeneric;
import com.ibm.watson.assistant.v2.model.RuntimeResponseGenericRuntimeResponseTypeOption;
import com.ibm.watson.assistant.v2.model.RuntimeResponseGenericRuntimeResponseTypeText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads an assistant response into the fields a screen's handler acts on (intent, variables,
 * texts, options, entities); the subclass turns them into ChatResponseEvents on liveData, or asks
 * listener for a follow-up turn.
 */
public class ChatResponseHandler
{
	protected final ChatCallback listener;
	protected final Conversation conversation;
	protected final MutableLiveData liveData;

	/**
	 * The first intent, "default" when there is none.
	 */
	protected String intent;
	/**
	 * The main skill's user-defined variables of this response (the conversation's map).
	 */
	protected Map userContext;
	/**
	 * The assistant's skip_user_input: it wants the app's data and a turn back without the user.
	 */
	protected boolean skipUserInput;
	/**
	 * The first text answer (for an option answer, its title).
	 */
	protected String responseText;
	/**
	 * The text answers after the first.
	 */
	protected List<String> responseLines;
	protected String description;
	protected List<DialogNodeOutputOptionsElement> options;
	protected List<RuntimeEntity> entities;

	public ChatResponseHandler(ChatCallback listener, Conversation conversation, MutableLiveData liveData)
	{
		this.listener = listener;
		this.conversation = conversation;
		this.liveData = liveData;
	}

	public void handleResponse(long id, MessageResponse response)
	{
		conversation.update(response);
		userContext = conversation.getUserDefinedContext();
		skipUserInput = Boolean.TRUE.equals(userContext.get("skip_user_input"));

		intent = "default";
		entities = null;
		responseText = null;
		responseLines = new ArrayList<>();
		description = null;
		options = null;
		if (response.getOutput() == null)
		{
			return;
		}
		if (response.getOutput().getIntents() != null && !response.getOutput().getIntents().isEmpty())
		{
			intent = response.getOutput().getIntents().get(0).intent();
		}
		entities = response.getOutput().getEntities();
		if (response.getOutput().getGeneric() == null)
		{
			return;
		}
		for (RuntimeResponseGeneric generic : response.getOutput().getGeneric())
		{
			if (generic instanceof RuntimeResponseGenericRuntimeResponseTypeText)
			{
				if (responseText == null)
				{
					responseText = generic.text();
				}
				else
				{
					responseLines.add(generic.text());
				}
			}
			else if (generic instanceof RuntimeResponseGenericRuntimeResponseTypeOption)
			{
				if (responseText == null)
				{
					responseText = generic.title();
				}
				description = generic.description();
				options = generic.options();
			}
		}
	}
}
