/*
 * Stores a fleet chat user as one EVVIVAN_CHAT_USER row keyed by USER_ID, through the
 * DatabaseEntity contract: toContentValues writes the row and fromCursor reads it back into a new
 * instance. Besides the server fields, the row carries a processed flag. That flag comes from a
 * private field that only the setter or a row read from the database can change.
 */
package app.chat.storage;

import android.content.ContentValues;
import android.database.Cursor;

import database.DatabaseEntity;

/**
 * A user of the fleet back end that may be messaged (the chat user list, v1/users/view.json). Gson
 * fills the public fields from the server's "users" array; IS_SENDBIRD_CAL_PROCESSED marks the rows
 * whose chat profile SendBirdContactsProvider has already looked up.
 */
public class EvvivanChatUser implements DatabaseEntity
{
	public String userId;
	public String firstName;
	public String lastName;
	public String userName;
	public String profilePicUrl;
	public String personalContactNumber;
	public String workContactNumber;
	public int userTypeId;
	/**
	 * Not a column of the table, so it is never written, and users read back from the database
	 * always have it false.
	 */
	public boolean deleted;

	/**
	 * Stored as an integer in IS_SENDBIRD_CAL_PROCESSED; a new instance holds 0, which matches the
	 * column default.
	 */
	private int sendbirdCallProcessed;

	public void setSendbirdCallProcessed(int sendbirdCallProcessed)
	{
		this.sendbirdCallProcessed = sendbirdCallProcessed;
	}

	@Override
	public String getTableName()
	{
		return "EVVIVAN_CHAT_USER";
	}

	@Override
	public String createTableSql()
	{
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (USER_ID TEXT NOT NULL PRIMARY KEY, FIRST_NAME TEXT, "
				+ "LAST_NAME TEXT, USER_NAME TEXT, PROFILE_PIC_URL TEXT, PERSONAL_CONTACT_NUMBER TEXT, WORK_CONTACT_NUMBER TEXT, "
				+ "USER_TYPE_ID INTEGER, IS_SENDBIRD_CAL_PROCESSED INTEGER DEFAULT 0)";
	}

	@Override
	public String[] getKeyColumns()
	{
		// One key column, with the matching value returned by getKeyValues; the two arrays must
		// stay in the same order.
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
		values.put("FIRST_NAME", firstName);
		values.put("LAST_NAME", lastName);
		values.put("USER_NAME", userName);
		values.put("PROFILE_PIC_URL", profilePicUrl);
		values.put("PERSONAL_CONTACT_NUMBER", personalContactNumber);
		values.put("WORK_CONTACT_NUMBER", workContactNumber);
		values.put("USER_TYPE_ID", userTypeId);
		values.put("IS_SENDBIRD_CAL_PROCESSED", sendbirdCallProcessed);
		return values;
	}

	@Override
	public EvvivanChatUser fromCursor(Cursor cursor)
	{
		// Builds a fresh user instead of filling this one, so a single instance can act as the
		// reader for many rows.
		EvvivanChatUser user = new EvvivanChatUser();
		user.userId = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"));
		user.firstName = cursor.getString(cursor.getColumnIndexOrThrow("FIRST_NAME"));
		user.lastName = cursor.getString(cursor.getColumnIndexOrThrow("LAST_NAME"));
		user.userName = cursor.getString(cursor.getColumnIndexOrThrow("USER_NAME"));
		user.profilePicUrl = cursor.getString(cursor.getColumnIndexOrThrow("PROFILE_PIC_URL"));
		user.personalContactNumber = cursor.getString(cursor.getColumnIndexOrThrow("PERSONAL_CONTACT_NUMBER"));
		user.workContactNumber = cursor.getString(cursor.getColumnIndexOrThrow("WORK_CONTACT_NUMBER"));
		user.userTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("USER_TYPE_ID"));
		user.sendbirdCallProcessed = cursor.getInt(cursor.getColumnIndexOrThrow("IS_SENDBIRD_CAL_PROCESSED"));
		return user;
	}
}
