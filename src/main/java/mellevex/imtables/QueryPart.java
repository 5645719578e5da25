/*
 * Bundles an SQL fragment with the tables it needs and the messages it produced; the shorter
 * constructors fill in an empty set or list and chain to the last one.
 */
package mellevex.imtables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A piece of an SQL query, the tables it needs and the warnings it gave.
 */
public class QueryPart {

  public String m_queryPart;
  public Set<String> m_neededTables;
  public List<String> m_errorMessages;

  public QueryPart(String sql) {
    this(sql, new HashSet<String>());
  }

  public QueryPart(String sql, String neededTable) {
    this(sql);
    m_neededTables.add(neededTable);
  }

  public QueryPart(String sql, Set<String> neededTables) {
    this(sql, neededTables, new ArrayList<String>());
  }

  public QueryPart(String sql, Set<String> neededTables, List<String> errorMessages) {
    m_queryPart = sql;
    // The set and list are stored as passed, not copied, so a caller that keeps them sees later
    // additions.
    m_neededTables = neededTables;
    m_errorMessages = errorMessages;
  }

  public String toString() {
    return m_queryPart;
  }

  public String toStringFull() {
    return m_queryPart + " tables=" + m_neededTables + " errors=" + m_errorMessages;
  }
}
