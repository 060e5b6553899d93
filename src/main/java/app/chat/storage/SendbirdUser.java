/*
 * Stores a chat contact as one SENDBIRD_USER row keyed by USER_ID. The row holds the fleet user
 * type and the chat SDK's serialized user bytes in a BLOB. The bytes are kept exactly as given and
 * are turned back into an SDK User only when asked for.
 */
package app.chat.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.sendbird.android.User;

import database.DatabaseEntity;

/**
 * A chat contact as the chat service returned it: the user's serialized form (User.serialize())
 * kept by user id, with the fleet user type.
 */
public class SendbirdUser implements DatabaseEntity
{
	private String userId;
	private int userTypeId;
	private byte[] userJson;

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public void setUserTypeId(int userTypeId)
	{
		this.userTypeId = userTypeId;
	}

	public byte[] getUserJson()
	{
		return userJson;
	}

	public void setUserJson(byte[] userJson)
	{
		this.userJson = userJson;
	}

	public User getUser()
	{
		// Rebuilds the user from the stored bytes on every call; nothing is cached here.
		return User.buildFromSerializedData(userJson);
	}

	@Override
	public String getTableName()
	{
		return "SENDBIRD_USER";
	}

	@Override
	public String createTableSql()
	{
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (USER_ID TEXT NOT NULL PRIMARY KEY, USER_TYPE_ID INTEGER, USER_JSON BLOB)";
	}

	@Override
	public String[] getKeyColumns()
	{
		return new String[]{"USER_ID"};
	}

	@Override
	public Object[] getKeyValues()
	{
		return new Object[]{userId};
	}

	@Override
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("USER_ID", userId);
		values.put("USER_TYPE_ID", userTypeId);
		values.put("USER_JSON", userJson);
		return values;
	}

	@Override
	public SendbirdUser fromCursor(Cursor cursor)
	{
		// Reads the three columns into a new object; the blob comes back as the same raw bytes
		// that setUserJson stored.
		SendbirdUser user = new SendbirdUser();
		user.userId = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"));
		user.userTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("USER_TYPE_ID"));
		user.userJson = cursor.getBlob(cursor.getColumnIndexOrThrow("USER_JSON"));
		return user;
	}
}
