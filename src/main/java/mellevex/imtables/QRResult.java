package mellevex.imtables;

import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.SQLFilter;
import mellevex.tables.TableParams;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The series that a DICOM query/retrieve device finds (C-FIND at series level with dcmtk's
 * findscu): the fields with a DICOM tag in the catalogue, the filters as matching keys and matched
 * again on the responses.
 */
public class QRResult extends LimitedRowsResult {

  /** The tags of the catalogue's UIDs (VR UI). */
  private static final String UID_TAGS = "0008,0016 0008,0018 0020,000d 0020,000e";

  private final String m_device;
  private final DeviceConfig m_config;
  private boolean m_cleanupOnClose = true;
  /** The folder of the device's responses. */
  private File m_responses;

  public QRResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields, String device, int limit)
      throws SQLException {
    super(fieldManager, tableParams, requiredFields, limit);
    m_device = device;
    m_config = new DeviceConfig(device);
  }

  /** Whether the responses are deleted when the result is closed. */
  public void setCleanupOnClose(boolean cleanupOnClose) {
    m_cleanupOnClose = cleanupOnClose;
  }

  void load(List<Map<String, String>> rows) throws IOException {
    // STUI and SYUI are always asked and come first, whatever the fields are.
    Set<String> colids = new LinkedHashSet<String>(Arrays.asList("STUI", "SYUI"));
    colids.addAll(Arrays.asList(m_tableParams.getFields()));
    if (m_requiredFields != null) colids.addAll(Arrays.asList(m_requiredFields));
    // Filtered fields are asked too, so that their values come back to be matched below.
    colids.addAll(m_tableParams.getFilters().stringPropertyNames());
    // A new folder for each query, so concurrent queries do not read each other's responses.
    m_responses = new File(IMEnvBase.getEnv("ARCHIVE_VAR") + "/qr/" + UUID.randomUUID());
    m_responses.mkdirs();
    // -S uses the study root model, -X writes each response to a file in the -od folder, and the
    // query level is SERIES.
    List<String> cmd = new ArrayList<String>(Arrays.asList("findscu", "-S", "-aet", IMEnvBase.getEnv("AETITLE"), "-aec",
        m_config.getAETitle(), m_config.getHost(), String.valueOf(m_config.getPort()), "-X", "-od", m_responses.getPath(),
        "-k", "0008,0052=SERIES"));
    Map<String, String> tags = new HashMap<String, String>();
    for (String colid : colids) {
      String tag = IMBaseFieldManager.staticGetDicomTag(colid);
      // A field without a tag is neither asked nor returned.
      if (tag != null && tag.length() > 0) {
        tags.put(colid, tag);
        String filter = m_tableParams.getFilters().getProperty(colid, "");
        // A device matches a UID only whole: a UID filter with wildcards is matched here alone.
        boolean wildcardUid = UID_TAGS.contains(tag.toLowerCase()) && SQLFilter.likePattern(filter) != null;
        cmd.add("-k");
        // An empty key asks the device for the value without matching on it.
        cmd.add(tag + "=" + (wildcardUid ? "" : filter));
      }
    }
    // The device is not told the limit; rows() cuts the responses afterwards.
    RunCommandResult result = Helper.runCommandEx(cmd.toArray(new String[0]), null);
    // A non-zero exit fails the whole source, and rows() then marks it incomplete.
    if (result.getExitCode() != 0) throw new IOException("findscu: " + result.getError());
    String[] responses = m_responses.list();
    // Sorted by file name so that rows are added in a fixed order.
    Arrays.sort(responses);
    for (String response : responses) {
      DicomItem dataset = new DicomParser(new File(m_responses, response).getPath()).getDataset();
      Map<String, String> row = new HashMap<String, String>();
      boolean matching = true;
      for (Map.Entry<String, String> tag : tags.entrySet()) {
        String[] ge = tag.getValue().split(",");
        // "gggg,eeee" is read as two hex numbers, e.g. "0020,000e" gives group 0x20 and element
        // 0x0e.
        String value = dataset.getElementValue(Integer.parseInt(ge[0], 16), Integer.parseInt(ge[1], 16));
        // An empty value is left out of the row, as if the device had not returned it.
        if (value != null && value.length() > 0) row.put(tag.getKey(), value);
        // The device matches only the keys of the series and the unique keys above them, so every
        // filter is matched here too, as the local archive's SQL does: wildcards, case ignored.
        String filter = m_tableParams.getFilters().getProperty(tag.getKey());
        // m_fieldManager must be an IMFieldManager here. A response without the filtered value
        // never matches and is dropped.
        if (filter != null && !((IMFieldManager) m_fieldManager).isMatching(tag.getKey(), filter, value, false)) matching = false;
      }
      if (matching) {
        row.put("RSRC", m_device);
        rows.add(row);
      }
    }
  }

  public void close() {
    try {
      // The responses are kept when cleanup is off or the query never ran.
      if (m_cleanupOnClose && m_responses != null) Helper.removeDirectoryRecursively(m_responses.getPath());
    } catch (IOException e) {
      Helper.ERRORLOG("QRResult", e.toString());
    }
  }

  public String toString() {
    return "QR device " + m_device;
  }
}
