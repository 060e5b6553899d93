package chatbot;

import com.ibm.watson.assistant.v2.model.MessageContext;
import com.ibm.watson.assistant.v2.model.MessageContextGlobal;
import com.ibm.watson.assistant.v2.model.MessageContextGlobalSystem;
import com.ibm.watson.assistant.v2.model.MessageContextSkillDialog;
import com.ibm.watson.assistant.v2.model.MessageContextSkills;
import com.ibm.watson.assistant.v2.model.MessageResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The dialog state of one assistant conversation: the global context and the main skill's
 * user-defined variables, taken from each response and sent back with the next turn.
 */
public class Conversation
{
	private MessageContextGlobal globalContext;
	private Map userDefinedContext = new HashMap();

	/**
	 * Keeps the context the assistant returned; a response without one keeps the global part and
	 * starts the variables empty.
	 */
	public synchronized void update(MessageResponse response)
	{
		userDefinedContext = new HashMap();
		MessageContext context = response.getContext();
		if (context == null)
		{
			return;
		}
		if (context.global() != null)
		{
			globalContext = context.global();
		}
		if (context.skills() != null && context.skills().mainSkill() != null && context.skills().mainSkill().userDefined() != null)
		{
			userDefinedContext = new HashMap(context.skills().mainSkill().userDefined());
		}
	}

	public synchronized Map getUserDefinedContext()
	{
		return userDefinedContext;
	}

	public synchronized void setUserDefinedContext(Map userDefinedContext)
	{
		this.userDefinedContext = userDefinedContext == null ? new HashMap() : userDefinedContext;
	}

	public synchronized MessageContext getContext()
	{
		MessageContextGlobal global = globalContext;
		if (global == null)
		{
			global = new MessageContextGlobal.Builder().system(new MessageContextGlobalSystem.Builder().build()).build();
		}
		MessageContextSkillDialog mainSkill = new MessageContextSkillDialog.Builder().userDefined(userDefinedContext).build();
		MessageContextSkills skills = new MessageContextSkills.Builder().mainSkill(mainSkill).build();
		return new MessageContext.Builder().skills(skills).global(global).build();
	}

	/**
	 * Forgets the dialog state; the next turn starts a new dialog.
	 */
	public synchronized void clear()
	{
		globalContext = null;
		userDefinedContext = new HashMap();
	}
}
