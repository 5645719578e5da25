package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Imports the DICOM files under the given folders: writes the study and object rows of each file
 * and stores the file in the study's folder of the DATA repository.
 * Usage: DicomImport &lt;folder&gt;...
 */
public class DicomImport {

  public static void main(String[] args) throws Exception {
    // Keeps studies in the order first met, so they are imported in file order.
    Map<String, List<DicomFile>> studies = new LinkedHashMap<String, List<DicomFile>>();
    List<File> files = new ArrayList<File>();
    for (String dir : args) {
      collect(new File(dir), files);
    }
    for (File f : files) {
      // A DICOMDIR indexes the media rather than being an object, so it is not imported.
      if (f.getName().equalsIgnoreCase("DICOMDIR")) {
        System.out.println("Skipped " + f + ": DICOMDIR");
        continue;
      }
      DicomParser parser;
      try {
        parser = new DicomParser(f.getPath());
      } catch (IOException e) {
        System.out.println("Skipped " + f + ": " + e.getMessage());
        continue;
      }
      if (parser.getStudy() == null) {
        System.out.println("Skipped " + f + ": no study instance UID");
        continue;
      }
      if (!studies.containsKey(parser.getStudy())) {
        studies.put(parser.getStudy(), new ArrayList<DicomFile>());
      }
      studies.get(parser.getStudy()).add(DicomFile.createDicomFile(parser));
    }
    for (Map.Entry<String, List<DicomFile>> study : studies.entrySet()) {
      importStudy(study.getKey(), study.getValue());
    }
  }

  private static void collect(File f, List<File> files) {
    // listFiles gives null for anything that is not a readable directory, so it is taken as a
    // file.
    File[] children = f.listFiles();
    if (children == null) {
      files.add(f);
      return;
    }
    // Sorted so that files are imported, and the first file of each study chosen, in name order.
    Arrays.sort(children);
    for (File child : children) collect(child, files);
  }

  private static void importStudy(String study, List<DicomFile> files) throws SQLException, IOException {
    // Date and time are worked out over all files of the study before any row is written.
    DicomFile.calcTheDateTime(files.toArray(new DicomFile[0]));
    DicomFile.fillDbNameTagMap();
    String folder = RepositoryHandler.createDirectory(RepositoryHandler.DATA, study, false);
    String studyTable = IMEnvBase.getEnv("STUDYTBL");
    String objectTable = IMEnvBase.getEnv("OBJECTTBL");
    for (int i = 0; i < files.size(); i++) {
      DicomFile file = files.get(i);
      DicomParser parser = file.getDicomParser();
      String stored = file.getValueForDbName("MINSOPIUID");
      // Stored under the MINSOPIUID value, else under its own file name; an existing copy is
      // overwritten.
      if (stored == null) stored = parser.getFile();
      Files.copy(new File(parser.getFileName()).toPath(), new File(folder, stored).toPath(), StandardCopyOption.REPLACE_EXISTING);
      Properties props = file.toProperties();
      // Only the first file writes the study row. Insert ignore leaves a row already there
      // unchanged, while replace into overwrites an object row.
      if (i == 0) {
        insert("insert ignore into " + studyTable, studyTable, file, props, "FOLDER", folder);
      }
      insert("replace into " + objectTable, objectTable, file, props, "FNAME", stored);
      file.moveTemp2Processed();
      file.cleanup();
      System.out.println("Imported " + parser.getFileName() + " as " + file.getClass().getSimpleName() + " into study " + study);
    }
  }

  /**
   * Inserts a row of the table: the value of each of its catalogue DB names that the file gives
   * (calculated fields are no columns), and one more column.
   */
  private static void insert(String insert, String table, DicomFile file, Properties props, String column, String value)
      throws SQLException {
    List<String> values = new ArrayList<String>();
    StringBuilder columns = new StringBuilder(column);
    values.add(value);
    PreparedStatement ps = IMEnv.getDB().prepareStatement("select DBNAME from " + IMEnvBase.getEnv("FIELDSTBL") + " where TBL=? and SQLEXPR is null");
    ps.setString(1, table);
    ResultSet rs = ps.executeQuery();
    while (rs.next()) {
      String dbName = rs.getString(1);
      // Properties take precedence over the file's own value; a null value leaves the column out.
      String dbValue = props.containsKey(dbName) ? props.getProperty(dbName) : file.getValueForDbName(dbName);
      if (dbValue != null) {
        columns.append(',').append(dbName);
        values.add(dbValue);
      }
    }
    rs.close();
    // The extra column always comes first. Example: three values give "(?,?,?)"; values is never
    // empty.
    ps = IMEnv.getDB().prepareStatement(insert + " (" + columns + ") values (?" + new String(new char[values.size() - 1]).replace("\0", ",?") + ")");
    for (int i = 0; i < values.size(); i++) {
      ps.setString(i + 1, values.get(i));
    }
    ps.executeUpdate();
    ps.close();
  }
}
