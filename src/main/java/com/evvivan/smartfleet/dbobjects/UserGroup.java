/*
 * Plain Gson model of a user group with its parent, configuration, colors and member list; it has
 * no table mapping and holds only what the JSON supplies. The alias methods at the end read and
 * write the same fields, so a change made through either name shows through both.
 */
package com.evvivan.smartfleet.dbobjects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class UserGroup implements Serializable
{

	@SerializedName("parentId")
	private String parentId;

	@SerializedName("parentName")
	private String parentName;

	@SerializedName("description")
	private String description;

	@SerializedName("color")
	private String color;

	@SerializedName("configId")
	private String configId;

	@SerializedName("bgColor")
	private String bgColor;

	@SerializedName("configName")
	private String configName;

	@SerializedName("name")
	private String name;

	@SerializedName("groupId")
	private String groupId;

	@SerializedName("userList")
	private List<UserInfo> userList;

	public String getBgColor()
	{
		return bgColor;
	}

	public String getColor()
	{
		return color;
	}

	public String getConfigId()
	{
		return configId;
	}

	public String getConfigName()
	{
		return configName;
	}

	public String getDescription()
	{
		return description;
	}

	public String getGroupId()
	{
		return groupId;
	}

	public String getName()
	{
		return name;
	}

	public String getParentId()
	{
		return parentId;
	}

	public String getParentName()
	{
		return parentName;
	}

	/**
	 * Returned as a raw List; it is the same list object getAdmins returns, not a copy, so changes
	 * to it show up through both getters.
	 */
	public List getUserList()
	{
		return userList;
	}

	public boolean isDefaultGroup()
	{
		// Calling equalsIgnoreCase on the literal makes a null name give false instead of
		// throwing; "default group" in any letter case also matches.
		return "Default Group".equalsIgnoreCase(name);
	}

	public void setBgColor(String bgColor)
	{
		this.bgColor = bgColor;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public void setConfigId(String configId)
	{
		this.configId = configId;
	}

	public void setConfigName(String configName)
	{
		this.configName = configName;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setParentId(String parentId)
	{
		this.parentId = parentId;
	}

	public void setParentName(String parentName)
	{
		this.parentName = parentName;
	}

	public void setUserList(List userList)
	{
		this.userList = userList;
	}

	// The group screens read the group under these names; its admins are its user list.

	public String getId()
	{
		return groupId;
	}

	public String getGroupName()
	{
		return name;
	}

	public String getBackgroundColor()
	{
		return bgColor;
	}

	public String getTextColor()
	{
		return color;
	}

	/**
	 * Same field as userList, so setAdmins and setUserList replace the one list.
	 */
	public List<UserInfo> getAdmins()
	{
		return userList;
	}

	public void setAdmins(List<UserInfo> admins)
	{
		this.userList = admins;
	}
}
