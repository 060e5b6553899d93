package db;

/**
 * The entity type under the name that the trip rows (app.trip.data) implement; the trip database
 * (database.TripDatabase) reads and writes them as the app's store does its entities.
 */
public interface TableEntity extends database.DatabaseEntity
{

    /**
     * Whether the table's key is a generated row id rather than the entity's own key columns.
     */
    boolean hasAutoIncrementId();
}
