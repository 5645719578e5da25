package mellevex.types.enumeration;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMFieldManager;
import mellevex.types.IMType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The values of the field RSRC, the source of an archive row: this server's id (its enterprise
 * archive), "@" and its id (its old-style archive), "Device@id" for each of its query/retrieve
 * devices, and the devices of the network that the dotcom configuration names, bare or as
 * "Device@server".
 */
public class IMTypeRSRC extends IMType {

  /**
   * The order is fixed: self, "@" plus self, the local devices sorted by name, then the configured
   * network devices in the map's order.
   */
  public String[] enumValues(IMFieldManager fieldManager) throws SQLException {
    String self = DotcomConfig.selfId();
    List<String> values = new ArrayList<String>();
    values.add(self);
    values.add("@" + self);
    // Closing the statement on return or error also closes its result set.
    try (Statement st = IMEnv.getDB().createStatement()) {
      ResultSet rs = st.executeQuery("select distinct DEVICE from " + IMEnvBase.getEnv("DEVSERVTBL") + " where SERVICE='QR_P' order by 1");
      while (rs.next()) values.add(rs.getString(1) + "@" + self);
    }
    DotcomConfig config = DotcomConfig.getConfig();
    // Without a dotcom configuration, only this server's own values are listed.
    if (config != null) {
      for (Map.Entry<String, String> device : config.getDevices().entrySet()) {
        // An empty server name lists the device bare.
        values.add(device.getValue().length() == 0 ? device.getKey() : device.getKey() + "@" + device.getValue());
      }
    }
    return values.toArray(new String[0]);
  }
}
