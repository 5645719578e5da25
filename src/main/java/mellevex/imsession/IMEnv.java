/*
 * Holds process-wide state: a fixed pool of shared JDBC connections to the imagemedical MySQL
 * database, and a cache of configuration readers. The pool size comes from the MaxDBConnections
 * system property, and every slot is opened when the class loads. getDB asks getBestConnection for
 * a slot, which probes that slot and reopens it if it is dead before returning it. Configuration
 * lookups create one reader per key on first use, call checkAndLoad on each request and return the
 * reader's properties.
 */
package mellevex.imsession;

import mellevex.dotcom.DotcomConfig;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IMPropsConfigReader;
import mellevex.util.IMPropsConfiguration;
import mellevex.util.MergingIMPropsConfigReader;
import mellevex.util.Syslog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a class with helping constants
 *
 */

public class IMEnv extends IMEnvBase {

    public static final String DEFAULT_USERS_TIMEOUT_MINUTES = "60";
    public static final String SECURE = "On";
    public static final String AUTO = "Auto";
    public static final String INSECURE = "Off";

    // DB Connection variables

    private static int CONNECTIONCOUNT= 8; // The maximum number of DB Connections required by the DICOMserver

    static {
        // A non-numeric MaxDBConnections value is ignored and the pool keeps 8 slots. Static
        // initializers run in textual order, so this block runs before the arrays below are sized
        // from CONNECTIONCOUNT.
        try{
            // Check if MaxDBConnections system property is set
            CONNECTIONCOUNT = Integer.parseInt(System.getProperty("MaxDBConnections","8"));
        }
        catch(NumberFormatException nfe){}
    }

    public static int getConnectionCount() { return CONNECTIONCOUNT; }

    /**
     * One shared Connection per slot. getDB hands a slot out without reserving it, so several
     * callers may use the same Connection at once.
     */
    static Connection[] IMDBS = new Connection[CONNECTIONCOUNT];
    private static int[] connectionCounters= new int[CONNECTIONCOUNT];
    static{for(int i=0;i<CONNECTIONCOUNT;i++){connectionCounters[i]=0;}}
    /**
     * Counts the callers that are between selection and the end of the health check in
     * getBestConnection. It drops again before getDB returns, so it does not cover the caller's
     * use of the connection.
     */
    private static int[] connectionQueueSizes= new int[CONNECTIONCOUNT];
    static{for(int i=0;i<CONNECTIONCOUNT;i++){connectionQueueSizes[i]=0;}}
    private static int lastReturnedConnection=0; //The last connection returned by getBestConnection()
    /**
     * Per-slot locks, so that probing or reopening one slot does not block callers of other slots.
     * GBCMUTEX guards only the selection and the rotation point.
     */
    private static final Integer[] MUTEXES= new Integer[CONNECTIONCOUNT];
    static { for(int i=0;i<CONNECTIONCOUNT;i++){ MUTEXES[i]= new Integer(i);} }
    private static final String GBCMUTEX ="gbcmutex";

    /**
     * Returns false, so only a null or closed connection or a failed probe triggers a reconnect.
     */
    static synchronized boolean needReconnectJDBC(int  i) { return false; }

    static final int JDBC_CONNECTION_LIMIT = -1;

    static IMProperties secProp= new IMProperties();

   // Creates the DB connections when the class is loaded
    static {
        // If any slot fails to open, the loop stops, leaving that slot and the later ones null.
        // The failure is logged and the class still loads, and getBestConnection reopens such
        // slots lazily.
        try {
            try{
               for(int i=0;i<CONNECTIONCOUNT;i++){
                  createDBconnection(i);
                }
            }
            catch(Throwable sqle){Syslog.debugLog("IMEnv::INIT", "Initial creation of BD connections failed: "+Helper.throwable2String(sqle)); }
        }
        catch(Throwable t)  {
            Syslog.debugLog("IMEnv::INIT", "Initializing IMEnv failed: "+Helper.throwable2String(t)); throw new RuntimeException(Helper.throwable2String(t));
        }
    }

    // Loads configuration

    public static final String ARCHIVE_CONF = getEnv("ARCHIVE_VAR") + "/archive.cfg";
    public static final String ENV_CONF     = getEnv("CONF");
    public static final String GUI_CONF     = getEnv("CONF")+"/gui.conf";
    public static final String SITE_CONF    = getEnv("CONF")+"/site.conf";
    public static final String SECURITY_REC = getEnv("CONF")+"/security.rec";

    /**
     * The plain map holds both bare file names and keys of the form prefix & fileName, and the
     * merging map holds only the latter. The same pair can therefore have a plain reader and a
     * merging reader at once.
     */
    final static Map<String, IMPropsConfigReader> COMMONCONFIGMAP = Collections.synchronizedMap(new HashMap<String, IMPropsConfigReader>());
    final static Map<String, IMPropsConfigReader> COMMONMERGINGCONFIGMAP = Collections.synchronizedMap(new HashMap<String, IMPropsConfigReader>());

    /**
     * Returns global IMProperties object
     *
     * @param file configuration file name
     *
     * @return global IMProperties object
     */

    public static IMProperties getConfigProperties(String file) {
        // The reader is created once per file and reused, and checkAndLoad runs on every call
        // before the properties are read.
        if (!COMMONCONFIGMAP.containsKey(file)) {
            COMMONCONFIGMAP.put(file, new IMPropsConfigReader(file));
        }
        IMPropsConfigReader configReader = COMMONCONFIGMAP.get(file);
        configReader.checkAndLoad();
        return ((IMPropsConfiguration)configReader.getConfiguration()).getProperties();
    }

    /**
     * Returns global IMProperties object
     *
     * @param prefix configuration prefix
     * @param fileName configuration file name
     *
     * @return global IMProperties object
     */

    public static IMProperties getConfigProperties(String prefix, String fileName) {
        return getConfigProperties(prefix, fileName, false);
    }

    public static IMProperties getMergedConfigProperties(String prefix, String fileName) {
        return getConfigProperties(prefix, fileName, true);
    }

    /**
     * Example: prefix "A" and file "b.conf" give the key "A & b.conf". With mergeWithSite a
     * MergingIMPropsConfigReader is cached in COMMONMERGINGCONFIGMAP, otherwise a plain reader
     * goes into COMMONCONFIGMAP.
     */
    public static IMProperties getConfigProperties(String prefix, String fileName, boolean mergeWithSite) {
        String key = prefix + " & " + fileName;
        Map m = mergeWithSite ? COMMONMERGINGCONFIGMAP : COMMONCONFIGMAP;
        if (!m.containsKey(key)) {
            m.put(key, mergeWithSite ?
                new MergingIMPropsConfigReader(prefix, fileName) :
                new IMPropsConfigReader(prefix, fileName));
        }
        IMPropsConfigReader configReader = (IMPropsConfigReader)m.get(key);
        configReader.checkAndLoad();
        return ((IMPropsConfiguration)configReader.getConfiguration()).getProperties();
    }

    public static IMProperties getConfigProperties(String[] fileNames) {
        // A one-element array is read as a bare file name, and a longer one as prefix then file
        // name, with any elements after the second ignored. An empty array throws
        // ArrayIndexOutOfBoundsException.
        if (fileNames.length < 2) {
          return getConfigProperties(fileNames[0]);
        }
        return getConfigProperties(fileNames[0],fileNames[1]);
    }

    public static String getCompTypePrefix() {
        return getCompPrefix() + DicomSrvToolbox.getProductTypePrefix();
    }

    public static String getCompPrefix() {
        // An unset or empty COMP_PREF yields "", so getCompTypePrefix then returns just the
        // product type prefix.
        String PREFIX = getEnv("COMP_PREF");
        if(PREFIX == null || PREFIX.length() == 0)
            PREFIX="";

        return PREFIX;
    }

    public static String getConfigProperty(String file, String key,
                                                        String defaultValue) {
        return getConfigProperties(file).getProperty(key, defaultValue);
    }

    public static String getConfigProperty(String[] fileNames, String key,
                                                        String defaultValue) {
        return getConfigProperties(fileNames).getProperty(key, defaultValue);
    }

    public static String getConfigProperty(String file, String key) {
        return getConfigProperty(file, key, null);
    }

    public static String getConfigProperty(String[] fileNames, String key) {
        return getConfigProperties(fileNames).getProperty(key, null);
    }

    /**
     * Uses the class lock rather than GBCMUTEX, because the decrement in getBestConnection runs
     * outside the selection block.
     */
    private static synchronized void alterQueueSize(int i, boolean increment){
        if(increment)
            connectionQueueSizes[i]++;

        else
            connectionQueueSizes[i]--;

    }

    // Returns the index of the least busy connection
    private static int getBestConnection() throws SQLException {

        int bestConnection = 0;
        synchronized(GBCMUTEX) {

            // The first idle slot in rotation order wins; otherwise the smallest queue wins, with
            // ties going to the earliest slot. Example with 4 slots, last returned 1 and queue
            // sizes [2,1,3,1]: the scan visits 2,3,0,1, starts from a minimum of 3 and takes slot
            // 3 at size 1. Slot 1 does not replace it because the comparison is strict.
            bestConnection =(lastReturnedConnection+1)%CONNECTIONCOUNT;

            int minsize= connectionQueueSizes[bestConnection];
            for(int index=0;index<CONNECTIONCOUNT;index++){
                int currentConnection= (index+lastReturnedConnection+1)%CONNECTIONCOUNT;
                if(connectionQueueSizes[currentConnection]==0){
                    lastReturnedConnection=currentConnection;
                    bestConnection= currentConnection;
                    break;
                }
                if(connectionQueueSizes[currentConnection]<minsize){
                    bestConnection=currentConnection;
                    minsize= connectionQueueSizes[currentConnection];
                }

            }

            lastReturnedConnection=bestConnection;

            alterQueueSize(bestConnection,true);
        }
       //In case the connection is not initialized or is closed,
       //use createDBconnection();

        try{
            // Only one thread at a time checks or reopens a given slot. Others that chose the same
            // slot wait here, then probe the fresh connection.
            synchronized(MUTEXES[bestConnection]){
                if(! hasIMDBconnection(bestConnection)){
                    // A connection that failed its probe is closed before it is replaced.
                    try { if (IMDBS[bestConnection] != null) IMDBS[bestConnection].close(); } catch (SQLException e) {}
                    createDBconnection(bestConnection);
                }
            }
        }
        finally{
            // Runs even when reopening throws, so a failed reconnect does not leave the slot
            // looking busy.
            alterQueueSize(bestConnection,false);
        }



        return bestConnection;
    }

    public static Connection getDB() throws SQLException {

        // If a caller closes the returned Connection, the next selection of that slot sees it
        // closed and replaces it.
        int connectionId= getBestConnection();
        return IMDBS[connectionId];
    }

    static boolean hasIMDBconnection(int i) {

        // Returns true only for a non-null, open connection that answers a select 1 probe. Any
        // Throwable raised along the way counts as dead.
        Connection c= IMDBS[i];
        if (c == null) { return false; }
        try {
          if (c.isClosed()){ return false; }

             if(needReconnectJDBC(i)){return false;}

            // probe the connection with a trivial query
            try (Statement select = c.createStatement()) {
                ResultSet result= select.executeQuery("select 1");
                result.close();
            }
            return true;
        }
        catch (Throwable t) { return false; }

    }

    private static void createDBconnection(int i) throws SQLException
    {
        try {
          // The host defaults to localhost. Port, driver class and user come from ENV, and the
          // connection opens with a null password.
          String host= ENV.getProperty("MYSQL_HOST", "localhost") + ":" + ENV.getProperty("MYSQL_TCP_PORT");
          String url= "jdbc:mysql://"+host+"/imagemedical?dontTrackOpenResources=true&jdbcCompliantTruncation=false";

          Class.forName(ENV.getProperty("MYSQL_JDBC_DRIVER")).newInstance();

          IMDBS[i]=DriverManager.getConnection(url,ENV.getProperty("USER"),null);

        }
        catch (SQLException e)
        {
          throw e;
        }
        catch(Throwable t)
        {
          // Any other failure, such as a missing driver property or driver class, becomes a
          // generic SQLException without the original cause.
          throw new SQLException("No Environment for SQL connection!");
        }

    }

               // Writes simple text string to debuging file
        public static void debugLog(String t) {

            Helper.DEBUG(t);
        }

        /**
         * @deprecated use DotcomConfig.getConfig() directly
         * @return
         */
    @Deprecated
        public static DotcomConfig getDotcomConfig() {
            return DotcomConfig.getConfig();
        }


}
