package database;

import java.util.HashMap;

/**
 * The schema that {@link DatabaseManager#init(DatabaseSettings)} opens: the entity classes with
 * their table names, the file name and the version.
 */
public interface DatabaseSettings
{

    HashMap getEntityTables();

    String getDatabaseName();

    int getVersion();
}
