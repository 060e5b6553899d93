package chatbot;

import java.util.List;

/**
 * One answer of the assistant as a screen shows it: the text, the kind of response it came from
 * (type: a RuntimeResponseGeneric subclass), whether the sheet stays open after it is spoken
 * (sticky), a title for the tag, and for option answers a description and the options
 * (DialogNodeOutputOptionsElement), for list answers the lines (options).
 */
public class ChatResponseEvent
{
	private final String text;
	private final Class type;
	private final boolean sticky;
	private String title;
	private String description;
	private List entities;
	private List options;

	public ChatResponseEvent(String text, Class type, boolean sticky)
	{
		this.text = text;
		this.type = type;
		this.sticky = sticky;
	}

	public String getText()
	{
		return text;
	}

	public Class getType()
	{
		return type;
	}

	public boolean isSticky()
	{
		return sticky;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List getEntities()
	{
		return entities;
	}

	public void setEntities(List entities)
	{
		this.entities = entities;
	}

	public List getOptions()
	{
		return options;
	}

	public void setOptions(List options)
	{
		this.options = options;
	}

	@Override
	public String toString()
	{
		return "ChatResponseEvent{text=" + text + ", type=" + (type == null ? null : type.getSimpleName()) + ", title=" + title + "}";
	}
}
