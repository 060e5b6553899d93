package chatbot;

import com.ibm.watson.assistant.v2.model.MessageContext;
import com.ibm.watson.assistant.v2.model.MessageInput;
import com.ibm.watson.assistant.v2.model.RuntimeEntity;
import com.ibm.watson.assistant.v2.model.RuntimeIntent;

import java.util.List;

/**
 * Sends a turn to the assistant on behalf of a ChatResponseHandler: the text (or a ready input,
 * e.g. a chosen option's), the dialog context, and the intents and entities to carry over from the
 * previous turn (null on a new question).
 */
public interface ChatCallback
{
	void sendQuery(long id, String text, MessageContext context, List<RuntimeIntent> intents, List<RuntimeEntity> entities, MessageInput input);
}
