/*
 * Persists a group's name, parent id and admin list in the GroupInfo table, one row per group id.
 * The admin list is stored as JSON text and parsed back on read. The parent id column lets
 * hasChildGroups count subgroups with a database query. Equality and hashing rest on groupId
 * alone.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import database.DatabaseEntity;
import database.DatabaseManager;

public class GroupInfo implements DatabaseEntity {

	@SerializedName("groupId")
	public String			groupId;

	@SerializedName("groupName")
	public String			groupName;

	@SerializedName("adminUsers")
	public ArrayList<Object>	adminUsers;

	@SerializedName("parentGroupId")
	public String			parentId;

	@Override
	public ContentValues toContentValues() {
		ContentValues value = new ContentValues();
		value.put("GROUP_ID", groupId);
		value.put("GROUP_NAME", groupName);
		value.put("PARENT_ID", parentId);

		// Gson writes a null adminUsers as the text null. fromCursor parses that to a JSON null,
		// which is not an array, so the list comes back null.
		value.put("ADMIN_LIST", new Gson().toJson(adminUsers));
		return value;
	}

	@Override
	public String createTableSql() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");

		builder.append("GROUP_ID TEXT NOT NULL PRIMARY KEY, ");
		builder.append("GROUP_NAME TEXT, ");
		builder.append("PARENT_ID TEXT, ");
		builder.append("ADMIN_LIST TEXT");

		builder.append(");");

		return builder.toString();
	}

	@Override
	public GroupInfo fromCursor(Cursor cursor) {
		GroupInfo item = new GroupInfo();
		item.groupId = cursor.getString(cursor.getColumnIndexOrThrow("GROUP_ID"));
		item.groupName = cursor.getString(cursor.getColumnIndexOrThrow("GROUP_NAME"));
		item.parentId = cursor.getString(cursor.getColumnIndexOrThrow("PARENT_ID"));

		String admins = cursor.getString(cursor.getColumnIndexOrThrow("ADMIN_LIST"));

		if(!Utils.isBlankString(admins)) {
			JsonElement element = JsonParser.parseString(admins);

			// Only a JSON array is kept. A stored object or primitive, such as {"a":1}, leaves
			// adminUsers null instead of failing. Because the list is typed Object, elements come
			// back as Gson's generic values (maps, strings, numbers).
			if(element != null && !element.isJsonNull() && element instanceof JsonArray) {
				Type type = new TypeToken<ArrayList<Object>>() {}.getType();

				item.adminUsers = new Gson().fromJson(element.getAsJsonArray(), type);
			} else {
				item.adminUsers = null;
			}

		} else {
			item.adminUsers = null;
		}

		return item;
	}

	public String getGroupId() {
		return groupId;
	}

	@Override
	public String getTableName() {
		return "GroupInfo";
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if(o == null || getClass() != o.getClass()) {
			return false;
		}

		GroupInfo groupInfo = (GroupInfo)o;

		// Only groupId decides equality, which matches hashCode. groupId must be non-null on this
		// object or both methods throw.
		return groupId.equals(groupInfo.groupId);
	}

	public boolean hasChildGroups() {
		// A null id cannot match any parent, so no query runs. Otherwise the rows whose PARENT_ID
		// equals this id are counted; an id of g'1, for example, becomes the literal 'g''1'.
		if(groupId == null) {
			return false;
		}
		// Quotes are doubled so the id stays a single SQL string literal
		return DatabaseManager.getInstance().getCount(GroupInfo.class, "PARENT_ID ='" + groupId.replace("'", "''") + "'") > 0;
	}

	@Override
	public boolean isSyncable() {
		return true;
	}

	@Override
	public int hashCode() {
		return groupId.hashCode();
	}

	@Override
	public Object[] getPrimaryKeyValues() {
		return new Object[] { groupId };
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public String[] getPrimaryKeyColumns() {
		return new String[] { "GROUP_ID" };
	}

	@Override
	public String toString() {
		// Shows the group name, which is null when unset.
		return groupName;
	}
}
