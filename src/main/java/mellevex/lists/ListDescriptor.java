package mellevex.lists;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved list of a user or a "#group": the file $USERS_DATA/&lt;owner&gt;/filters/&lt;list&gt;.rec
 * of colid=filter lines and of settings, whose keys start with a lower-case letter (expanded,
 * priorityfirst, fields, sort, compound).
 */
public class ListDescriptor {

  /** The folder of the lists of each list type. */
  private static final String[] FOLDERS = { "filters" };

  private final int m_type;
  private final String m_owner;
  private final String m_name;

  public ListDescriptor(int listType, String userOrGroupId, String listName) {
    m_type = listType;
    m_owner = userOrGroupId;
    m_name = listName;
  }

  public String getFileName() {
    // m_type indexes FOLDERS, so any type but 0 (such as -1 for a layout that is no list) throws
    // ArrayIndexOutOfBoundsException.
    return IMEnvBase.getEnv("USERS_DATA") + "/" + m_owner + "/" + FOLDERS[m_type] + "/" + m_name + ".rec";
  }

  /** A setting of the list, or null. */
  public String getSetting(String key) {
    // The file is read again on every call, so each setting costs one read but always reflects the
    // file on disk.
    IMProperties content = new IMProperties();
    content.recRead(getFileName());
    return content.getProperty(key);
  }

  /** Whether the list is a compound of other lists (the setting compound). */
  public boolean isStateCompound() {
    return getSetting("compound") != null;
  }

  /** The lists of the compound, of the same owner. */
  public List<ListDescriptor> getCompLists() {
    List<ListDescriptor> lists = new ArrayList<ListDescriptor>();
    // Names are comma-separated and trimmed: "a, b" gives the lists a and b, with this list's
    // owner and type. The compound setting must be set.
    for (String name : getSetting("compound").split(",")) {
      lists.add(new ListDescriptor(m_type, m_owner, name.trim()));
    }
    return lists;
  }

  public String toString() {
    return getFileName();
  }
}
