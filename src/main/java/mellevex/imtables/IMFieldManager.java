package mellevex.imtables;

/**
 * The field manager of the pages' tables.
 */
public class IMFieldManager extends IMBaseFieldManager {

  /**
   * Whether the value matches the filter pattern of the field, in which '*' stands for any text
   * and '?' for one character.
   */
  public boolean isMatching(String colid, String filterPattern, String value, boolean caseSensitive) {
    StringBuilder regex = new StringBuilder(caseSensitive ? "" : "(?i)");
    // The split keeps each '*' and '?' as a part of its own, e.g. "ab*c?" gives ab, *, c, ?. Every
    // other part is quoted, so regex characters in the pattern match literally.
    for (String part : filterPattern.split("((?<=[*?])|(?=[*?]))")) {
      regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : java.util.regex.Pattern.quote(part));
    }
    // The whole value must match; a null value never does.
    return value != null && value.matches(regex.toString());
  }
}
