package mellevex.tables;

/**
 * A result whose rows a limit may cut short.
 */
public interface Limited {

  /** The most rows; -1 for no limit. */
  int getLimit();

  /** Whether all rows are there: no limit cut any off. Final once the rows have been read. */
  boolean isComplete();

  /** Whether the limit applies after the rows were fetched rather than in the query. */
  boolean isPostLimit();
}
