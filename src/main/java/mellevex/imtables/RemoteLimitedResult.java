/*
 * Fetches another server's archive list over HTTP. The constructor resolves the server's base
 * address. load, called once through LimitedRowsResult.rows, sends the mode, fields, sort and
 * filters as query parameters. It then parses each response line as URL-encoded key=value pairs,
 * taking a line with ISCOMPLETE as the remote side's completeness and any other non-empty line as
 * a row.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The archive list of another server: its page archive/archives.jsp, asked as a peer that names
 * this server, so that the other server leaves this one out.
 */
public class RemoteLimitedResult extends LimitedRowsResult {

  private final String m_remoteId;
  private final String m_address;

  public RemoteLimitedResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields, String remoteId, int limit)
      throws SQLException {
    super(fieldManager, tableParams, requiredFields, limit);
    m_remoteId = remoteId;
    String address = null;
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select URL from Target where ID=?")) {
      ps.setString(1, remoteId);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) address = rs.getString(1);
    }
    // The Target table's URL wins, and the Dotcom configuration is asked only without one. With
    // neither, the address stays null, which load reports as an IOException, so the result becomes
    // incomplete.
    m_address = address != null || DotcomConfig.getConfig() == null ? address : DotcomConfig.getConfig().getServerAddress(remoteId);
  }

  void load(List<Map<String, String>> rows) throws IOException {
    if (m_address == null) throw new IOException("no address of " + m_remoteId);
    // The field manager must be an ArchivesFieldManager, as the cast for the mode assumes; the
    // mode is sent by its enum name.
    StringBuilder url = new StringBuilder(m_address + "/archive/archives.jsp?cPeer=" + Helper.URLEncodeUTF8(DotcomConfig.selfId())
        + "&cMode=" + ((ArchivesFieldManager) m_fieldManager).getMode() + "&cFields=" + Helper.URLEncodeUTF8(String.join(",", m_tableParams.getFields())));
    if (m_tableParams.getSort() != null) url.append("&cSort=").append(Helper.URLEncodeUTF8(String.join(",", m_tableParams.getSort())));
    for (String colid : m_tableParams.getFilters().stringPropertyNames()) {
      // Each filter except RSRC is sent as its own cFilter_<colid> parameter, with the colid
      // appended unencoded.
      if (!colid.equals("RSRC")) url.append("&cFilter_").append(colid).append('=').append(Helper.URLEncodeUTF8(m_tableParams.getFilters().getProperty(colid)));
    }
    URLConnection c = new URL(url.toString()).openConnection();
    c.setConnectTimeout(5000);
    c.setReadTimeout(60000);
    try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = in.readLine()) != null; ) {
        Map<String, String> row = new HashMap<String, String>();
        for (String pair : line.split("&")) {
          int eq = pair.indexOf('=');
          // A pair without '=' or with an empty key is skipped; values are decoded, keys are taken
          // as they are.
          if (eq > 0) row.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        if (row.containsKey("ISCOMPLETE")) {
          // A line such as ISCOMPLETE=false sets completeness; rows() can still mark the result
          // incomplete afterwards when the rows exceed the limit.
          m_complete = "true".equals(row.get("ISCOMPLETE"));
        } else if (!row.isEmpty()) {
          rows.add(row);
        }
      }
    }
  }

  public String toString() {
    return "server " + m_remoteId;
  }
}
