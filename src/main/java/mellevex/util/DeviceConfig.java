package mellevex.util;

import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The configuration of a device or a server: its row of the table Device (AE title, host, port
 * and the most rows a query of it gives).
 */
public class DeviceConfig {

  private String m_aeTitle;
  private String m_host;
  private int m_port;
  /** The limit of a device or server without a row. */
  private int m_queryRetrieveLimit = 1000;

  public DeviceConfig(String deviceOrServerId) throws SQLException {
    // Without a row, the AE title stays the id itself, the host stays null, the port 0 and the
    // limit 1000.
    m_aeTitle = deviceOrServerId;
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select AETITLE, HOST, PORT, QRLIMIT from Device where ID=?")) {
      ps.setString(1, deviceOrServerId);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        m_aeTitle = rs.getString(1);
        m_host = rs.getString(2);
        m_port = rs.getInt(3);
        // A NULL QRLIMIT in the row reads as 0, not as the default 1000.
        m_queryRetrieveLimit = rs.getInt(4);
      }
    }
  }

  public int getQueryRetrieveLimit() {
    return m_queryRetrieveLimit;
  }

  public String getAETitle() {
    return m_aeTitle;
  }

  public String getHost() {
    return m_host;
  }

  public int getPort() {
    return m_port;
  }
}
