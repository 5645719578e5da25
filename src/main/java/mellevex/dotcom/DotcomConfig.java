package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * The configuration of the network of servers, the file $CONF/dotcom.cfg: ADDRESS.&lt;server&gt;=
 * the address (http://host:port) of a server, ROUTE.&lt;server or device&gt;= the next server on
 * the way to it, DEVICE.&lt;device&gt;= the server of a device of the network (empty when only its
 * route is known), and this server's own settings Archive (no, yes, readonly) and NO_DELETE.
 * This server's id is the setting SERVER_ID.
 */
public class DotcomConfig {

  private final IMProperties m_props;

  private DotcomConfig(IMProperties props) {
    m_props = props;
  }

  /** The configuration, or null when this server has none. */
  public static DotcomConfig getConfig() {
    String file = IMEnvBase.getEnv("CONF") + "/dotcom.cfg";
    // The file is read again on every call; without it there is no configuration.
    if (!new File(file).exists()) return null;
    IMProperties props = new IMProperties();
    props.recRead(file);
    return new DotcomConfig(props);
  }

  /** This server's id. */
  public static String selfId() {
    return IMEnvBase.getEnv("SERVER_ID");
  }

  public String getSelfId() {
    return selfId();
  }

  /** This server as a device of the network. */
  public static DotcomDevice selfDevice() {
    DotcomConfig config = getConfig();
    // Without a configuration the device has no settings: no archive settings and empty limits.
    return new DotcomDevice(config == null ? new IMProperties() : config.m_props);
  }

  /** The id of the next server on the way to the hub, server or device. */
  public String getServerNameTowards(String hubOrDeviceId) throws IMException {
    // ROUTE wins, then a device's server is followed, then a server with an address is reached
    // directly. Example: DEVICE.d1=s2 and ROUTE.s2=s1 give s1 for d1.
    String route = m_props.getProperty("ROUTE." + hubOrDeviceId);
    if (route != null) return route;
    // An empty DEVICE entry counts as no server.
    String server = m_props.getProperty("DEVICE." + hubOrDeviceId, "");
    if (server.length() > 0) return getServerNameTowards(server);
    if (m_props.containsKey("ADDRESS." + hubOrDeviceId)) return hubOrDeviceId;
    throw new IMException("No route to " + hubOrDeviceId);
  }

  /** The address (http://host:port) of a server, or null. */
  public String getServerAddress(String serverId) {
    return m_props.getProperty("ADDRESS." + serverId);
  }

  /** The devices of the network, each with its server ("" when only its route is known). */
  public Map<String, String> getDevices() {
    Map<String, String> devices = new TreeMap<String, String>();
    for (String key : m_props.stringPropertyNames()) {
      // 7 is the length of "DEVICE."; the TreeMap sorts the devices by id.
      if (key.startsWith("DEVICE.")) devices.put(key.substring(7), m_props.getProperty(key));
    }
    return devices;
  }
}
