package mellevex.tables;

/**
 * The fields that a result knows: their names in the database and in the pages.
 */
public abstract class FieldManager {
}
