package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * A result kept in a text file, $ARCHIVE_VAR/results/&lt;result id&gt;.txt, so that a later request
 * with the same result id (TableParams.getResultID) reads it again instead of making it anew. The
 * file holds the meta data, then a line a row of URL-encoded values separated by tabs ("~" for
 * no value). It is made when its first row is asked for.
 */
public abstract class TextFileResult extends Result {

  /** Whether the text file is deleted when the result is closed. */
  protected boolean m_cleanupOnClose;
  /** The fields of the rows: the required ones, the id fields and the hidden ones. */
  protected String[] m_fields;
  protected String[][] m_content;
  protected TextFileMetaData m_metaData;
  private int m_row = -1;

  protected TextFileResult(TableDescriptor tableDescriptor) throws IMException {
    this(tableDescriptor.getFieldManager(), tableDescriptor.getTableParams(), tableDescriptor.getFields());
  }

  protected TextFileResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields) {
    super(fieldManager, tableParams, requiredFields);
  }

  /** Makes the rows and writes them with writeContent; false when they cannot be made. */
  protected abstract boolean createTextFile();

  public abstract String[] getIDFields();

  /** Finds the text file of the result id, and reads it if it may be used again. */
  protected void objectInit() {
    // These fields are used when the rows are made here; readContent replaces them with the file's
    // own field list so that indexes match the stored columns.
    m_fields = getFields(m_requiredFields != null ? m_requiredFields : m_tableParams.getFields());
    String id = m_tableParams.getResultID();
    // Only an id of lower-case hex digits and hyphens reaches the file name, so it cannot hold "/"
    // or "."; any other id, or none, gets a new random UUID, and no earlier file is read.
    m_resultID = id != null && id.matches("[0-9a-f-]+") ? id : UUID.randomUUID().toString();
    // When the meta data cannot be read, m_content stays null and nextRow makes the rows instead.
    if (checkTextFile()) readContent();
  }

  private File getTextFile() {
    return new File(IMEnvBase.getEnv("ARCHIVE_VAR") + "/results/" + m_resultID + ".txt");
  }

  /** Whether the text file exists with its meta data (read into m_metaData). */
  protected boolean checkTextFile() {
    try (BufferedReader in = Files.newBufferedReader(getTextFile().toPath(), StandardCharsets.UTF_8)) {
      m_metaData = TextFileMetaData.read(in);
    } catch (IOException e) {
      m_metaData = null;
    }
    return m_metaData != null;
  }

  /** Whether the text file was made with the filters of the parameters. */
  protected boolean isFilteredCorrectly() {
    Properties filters = m_tableParams.getFilters() == null ? new Properties() : m_tableParams.getFilters();
    return m_metaData.getFilters().equals(filters);
  }

  /** Whether the text file was made with the sort of the parameters. */
  protected boolean isSortedCorrectly() {
    return Arrays.equals(m_metaData.getSorts(), m_tableParams.getSort() == null ? new String[0] : m_tableParams.getSort());
  }

  /** Reads the rows of the text file. */
  protected void readContent() {
    List<String[]> rows = new ArrayList<String[]>();
    try (BufferedReader in = Files.newBufferedReader(getTextFile().toPath(), StandardCharsets.UTF_8)) {
      m_metaData = TextFileMetaData.read(in);
      m_fields = m_metaData.getFields();
      for (String line; (line = in.readLine()) != null; ) {
        // The limit -1 keeps trailing empty values, so "a\t\t" gives three values, not one, and a
        // row keeps its column count.
        String[] values = line.split("\t", -1);
        // "~" cannot be a stored value, because URLEncoder writes a real "~" as "%7E".
        for (int i = 0; i < values.length; i++) values[i] = values[i].equals("~") ? null : URLDecoder.decode(values[i], "UTF-8");
        rows.add(values);
      }
    } catch (IOException e) {
      Helper.ERRORLOG("TextFileResult", "reading " + getTextFile() + ": " + e);
    }
    // After a read error, the rows read up to that point are kept.
    m_content = rows.toArray(new String[0][]);
  }

  /** Writes the meta data and the rows to the text file. */
  protected void writeContent() {
    // Creates the results folder when the first file is written.
    getTextFile().getParentFile().mkdirs();
    try (Writer out = Files.newBufferedWriter(getTextFile().toPath(), StandardCharsets.UTF_8)) {
      m_metaData.write(out);
      for (String[] row : m_content) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
          // Encoding turns a tab or newline inside a value into %09 or %0A, so a value cannot
          // split a column or a row.
          line.append(i == 0 ? "" : "\t").append(row[i] == null ? "~" : URLEncoder.encode(row[i], "UTF-8"));
        }
        out.write(line + "\n");
      }
    } catch (IOException e) {
      Helper.ERRORLOG("TextFileResult", "writing " + getTextFile() + ": " + e);
    }
  }

  /** The fields that the rows hold but a page does not show. */
  protected List<String> getHiddenFields() {
    return new ArrayList<String>();
  }

  /** The fields of the rows for the fields asked for: those, the id fields and the hidden fields. */
  protected String[] getFields(String[] fields) {
    // The fields asked for come first, and duplicates are dropped: {"A","STUI"} with the id field
    // STUI gives {"A","STUI"}.
    Set<String> all = new LinkedHashSet<String>(Arrays.asList(fields));
    all.addAll(Arrays.asList(getIDFields()));
    all.addAll(getHiddenFields());
    return all.toArray(new String[0]);
  }

  /** The id of the result, with which a later request reads the same text file. */
  public String getResultID() {
    return m_resultID;
  }

  protected boolean nextRow() {
    // The rows are made only on the first call. If createTextFile fails, m_content is empty and
    // next() returns false.
    if (m_content == null) {
      m_metaData = new TextFileMetaData();
      if (!createTextFile()) m_content = new String[0][];
    }
    // m_row starts at -1, so the first call moves to row 0.
    return ++m_row < m_content.length;
  }

  protected String getFieldValue(String colid, String defaultValue) {
    int i = Arrays.asList(m_fields).indexOf(colid);
    // A field not in m_fields, or a row shorter than m_fields, gives the default.
    String value = i < 0 || i >= m_content[m_row].length ? null : m_content[m_row][i];
    return value == null ? defaultValue : value;
  }

  public void close() {
    // Without the cleanup flag the file stays, so a later request with the same id reads it.
    if (m_cleanupOnClose) getTextFile().delete();
  }
}
