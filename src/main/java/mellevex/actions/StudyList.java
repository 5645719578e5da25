package mellevex.actions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The study UIDs of a list (of an expanded list: each study UID followed by its series UIDs), kept
 * in a file one a line.
 */
public class StudyList {

  /**
   * Insertion order is kept and duplicates are allowed; only mergeTo drops them.
   */
  private final List<String> m_uids = new ArrayList<String>();

  /**
   * @param studiesOnly whether the list holds study UIDs only; the entries are kept alike either way.
   */
  public StudyList(boolean studiesOnly) {
  }

  public void add(String uid) {
    m_uids.add(uid);
  }

  /** Adds the entries of other to this list. */
  public void appendTo(StudyList other) {
    m_uids.addAll(other.m_uids);
  }

  /** Adds the entries of other that this list does not hold yet. */
  public void mergeTo(StudyList other) {
    // Keeps first occurrences in order, so duplicates already in this list go too: [a,a,b] merged
    // with [b,c] gives [a,b,c].
    LinkedHashSet<String> all = new LinkedHashSet<String>(m_uids);
    all.addAll(other.m_uids);
    m_uids.clear();
    m_uids.addAll(all);
  }

  public void clear() {
    m_uids.clear();
  }

  public int size() {
    return m_uids.size();
  }

  public boolean isEmpty() {
    return m_uids.isEmpty();
  }

  /** The entries; removing through the iterator removes from this list. */
  public Iterator<String> getIterator() {
    return m_uids.iterator();
  }

  /** Adds the entries of the file; a missing file adds none. */
  public void readFrom(File f) throws IOException {
    // Entries are trimmed and blank lines skipped; they add to what the list already holds.
    if (!f.exists()) return;
    for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
      if (line.trim().length() > 0) m_uids.add(line.trim());
    }
  }

  public void writeTo(File f) throws IOException {
    // Overwrites the file; an empty list writes an empty file.
    Files.write(f.toPath(), m_uids, StandardCharsets.UTF_8);
  }

  /**
   * Leaves in currentState the entries that storedState does not hold (the new ones), and drops
   * from storedState the entries that are gone from currentState.
   */
  public static void prepareForProcess(StudyList storedState, StudyList currentState) {
    // Example: stored [a,b] and current [b,c] leave stored [b] and current [c]; every copy of a
    // known UID leaves current.
    storedState.m_uids.retainAll(new HashSet<String>(currentState.m_uids));
    currentState.m_uids.removeAll(new HashSet<String>(storedState.m_uids));
  }

  public String toString() {
    return m_uids.toString();
  }
}
