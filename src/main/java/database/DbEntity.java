package database;

/**
 * The entity type under the name that some row classes implement.
 */
public interface DbEntity extends DatabaseEntity
{
}
