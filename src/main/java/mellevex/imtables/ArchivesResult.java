/*
 * Gathers archive entries from several sources into one LimitedMergeResult and serves them either
 * as a cached text file or as a URL-encoded stream. collect picks the sources. Without a Dotcom
 * configuration it queries local QR devices and Target rows directly; otherwise it walks the RSRC
 * source list and maps each entry to a local SQL archive, a local QR device or a remote server.
 * createTextFile drains the merge into m_content and records completeness in the metadata, which
 * readContent restores, while writeFor streams rows straight from a fresh merge.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.enumeration.IMTypeRSRC;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ArchivesResult extends TextFileResult implements Limited {
    /**
     * Server or target id left out of remote queries in both collect paths; null excludes nothing.
     */
    String m_peer;
    /**
     * Set from the merge after all rows are read, and restored from the IsComplete metadata value
     * when cached content is read.
     */
    boolean m_isComplete;
    /**
     * Passed to every LimitedMergeResult as its unique-field list, and matches getIDFields.
     */
    private static String[] m_uniqueFields = { "SYUI" };
    static final IMTypeRSRC m_sources = new IMTypeRSRC();

    /**
     * collectWithoutDotcomConfig casts m_fieldManager to ArchivesFieldManager, so any other field
     * manager is rejected before objectInit runs.
     */
    public ArchivesResult(TableDescriptor tableDescriptor, String peer) throws IMException {
		super(tableDescriptor);
		m_peer = peer;
		m_isComplete = false;
		m_cleanupOnClose = false;
		if (!(m_fieldManager instanceof ArchivesFieldManager))
			throw new IMException("ArchivesResult requires ArchivesFieldManager to be assigned!!");
		objectInit();
		DEBUG("ArchivesResult::ArchivesResult objectInit() returned");
	}

    /**
     * The parameter type already guarantees an ArchivesFieldManager. No peer is excluded, and the
     * cleanup flag is later passed on to local QR results.
     */
    public ArchivesResult(ArchivesFieldManager fieldManager, TableParams tableParams,String[]requiredFields,boolean cleanupOnClose) {
		super(fieldManager, tableParams, requiredFields);
		m_peer = null;
		m_isComplete = false;
		m_cleanupOnClose=cleanupOnClose;
		DEBUG("ArchivesResult::ArchivesResult(fieldManager, tableParams, requiredFields)");
		objectInit();
	}

	public boolean isComplete() {
		return m_isComplete;
	}

	public int getLimit() {
		return -1;
	}

	protected boolean checkTextFile() {
		// A cached file is reused only if the base check passes and its stored filters and sort
		// also match the current request.
		return super.checkTextFile() && isFilteredCorrectly() && isSortedCorrectly();
	}

	protected boolean createTextFile() {
		// Reset first, so that a failed collect leaves the result marked incomplete.
		m_isComplete = false;
		DEBUG("ArchivesResult::createTextFile()");
		LimitedMergeResult mergeResult = collect();
		if (mergeResult == null) {
			DEBUG("ArchivesResult::createTextFile() mergeResult is null");
			return false;
		}
		Vector vect = new Vector();
		while (mergeResult.next()) {
			String[] values = new String[m_fields.length];
			// Each row is copied in m_fields order, so the stored columns line up with the fields
			// written to the metadata below.
			for (int j = 0; j < m_fields.length; j++) {
				values[j] = mergeResult.getValue(m_fields[j]);
			}
			vect.add(values);
		}
		// Read after every row has been consumed and before the merge is closed.
		m_isComplete = mergeResult.isComplete();
		DEBUG("MergeResult::DEBUG: \n"+mergeResult.getDebug());
		mergeResult.close();
		m_content = (String[][])vect.toArray(new String[0][]);
		// Stored as the string "true" or "false", which readContent compares back exactly.
		m_metaData.setMetaValue("IsComplete", m_isComplete+"");
		m_metaData.setFields(m_fields);
		// Sort and filters are recorded only when the request has them.
		if (null!=m_tableParams.getSort()) {
			m_metaData.setSorts(m_tableParams.getSort());
		}
		if (null!=m_tableParams.getFilters()) {
			m_metaData.setFilters(m_tableParams.getFilters());
		}
		writeContent();
		return true;
	}

	protected void readContent() {
		super.readContent();
		if (null!=m_metaData) {
			// Any value other than exactly "true", including a missing one, leaves the result
			// incomplete.
			m_isComplete = "true".equals(m_metaData.getMetaValue("IsComplete"));
		}
	}

	public void writeFor(Writer out) throws IOException{
    LimitedMergeResult mergeResult = collect();
    // If collect failed, nothing is written, not even the ISCOMPLETE line.
    if(mergeResult == null)
        return;	
    try {
        // The streamed columns come from the request's field list, not from m_fields.
        String fields[] = getFields(m_tableParams.getFields());
        // The first row is fetched before the ISCOMPLETE line is written. Each row then becomes
        // one line of &FIELD=encoded value pairs, for example "&A=<value>&B=<value>" ending in a
        // newline.
        boolean hasMoreValues = mergeResult.next();
        out.write("&ISCOMPLETE=" + mergeResult.isComplete() + "\n");
        while (hasMoreValues) {
            for (int j = 0; j < fields.length; j++) {
                //Values may be missing; null values are skipped since they cannot be URL-encoded
                String fieldVal = mergeResult.getValue(fields[j]);
                if(fieldVal == null) {
                    DEBUG("SKIPPING null value for field " + fields[j]);
                    continue;
                }
                out.write("&" + fields[j] + "=" + Helper.URLEncodeUTF8(fieldVal));
            }
            out.write("\n");
            hasMoreValues = mergeResult.next();
        }
        DEBUG(mergeResult.getDebug());
    } finally {
        mergeResult.close();
    }
} 

	LimitedMergeResult collectWithoutDotcomConfig() throws SQLException {
	  DEBUG("ArchivesResult::collectWithoutDotcomConfig()");
		Vector vect = new Vector();
		String infoQuery = null;
		ArchivesFieldManager.MODE fieldMode = ((ArchivesFieldManager)m_fieldManager).getMode();
		// local QR devices are queried in every mode except EP_ARCHIVES
		if (fieldMode != ArchivesFieldManager.MODE.EP_ARCHIVES) {
			if (fieldMode == ArchivesFieldManager.MODE.AUTORETRIEVES) {
				infoQuery = "select distinct a.DEVICE as DEVICE from " + IMEnvBase.getEnv("DEVSERVTBL") + " as a, "
					+ IMEnvBase.getEnv("DEVSERVTBL") + " as b where a.SERVICE='ARtv' AND a.DEVICE=b.DEVICE and b.SERVICE='QR_P'";

			} else {
				infoQuery = "select distinct DEVICE from " + IMEnvBase.getEnv("DEVSERVTBL") + " where SERVICE='QR_P'";
			}
			// Each IMEnv.getDB call may pick a different pooled connection, so the two queries
			// here need not share one.
			ResultSet infoResult = IMEnv.getDB().prepareStatement(infoQuery).executeQuery();
			while (infoResult.next()) {
				String device = infoResult.getString("DEVICE");
				int limit = new DeviceConfig(device).getQueryRetrieveLimit();
				QRResult qrResult = new QRResult(m_fieldManager, m_tableParams, m_requiredFields, device, limit);
				vect.add(qrResult);
			}
			// The prepared statement is reached through the result set, because no reference to it
			// was kept.
			infoResult.getStatement().close();
		}

		// The peer is bound as a parameter only when it is set, matching the optional placeholder.
		String peerPart = (m_peer == null ? "" : " and ID != ?");
		infoQuery = "select ID from Target where (TYPE='C' or TYPE='P')" + peerPart;
		PreparedStatement infoStatement = IMEnv.getDB().prepareStatement(infoQuery);
		if (m_peer != null) {
			infoStatement.setString(1, m_peer);
		}
		try {
			ResultSet infoResult = infoStatement.executeQuery();
			while (infoResult.next()) {
				int limit = new DeviceConfig(infoResult.getString("ID")).getQueryRetrieveLimit();
				RemoteLimitedResult rmtResult = new RemoteLimitedResult(m_fieldManager, m_tableParams, m_requiredFields, infoResult.getString("ID"), limit);
				vect.add(rmtResult);
			}
			infoResult.close();
		} finally {
			infoStatement.close();
		}
		Result results[] = (Result[])vect.toArray(new Result[0]);
    DEBUG("DotcomResult::collectWithoutDotcomConfig()  RemoteLimitedResult creates LimitedMergeResult("+results.length+")");
		LimitedMergeResult mergeResult = new LimitedMergeResult(results, m_fieldManager, m_tableParams, m_uniqueFields);
		// Records this result's id in the table parameters once the merge is built.
		m_tableParams.setResultID(m_resultID);
    DEBUG(
      "MergeResult::DEBUG: \n" + mergeResult.getDebug()
    );

		return mergeResult;
	}

	protected List<String> getHiddenFields() {
		List<String> fields = super.getHiddenFields();
		fields.add("RSRC");
		return fields;
	}

    LimitedMergeResult collect() {
        Vector vect = new Vector();
        // Every failure below is logged and turned into null, which createTextFile reports as
        // false and writeFor as writing nothing.
        DotcomConfig config = DotcomConfig.getConfig();
        DEBUG("ArchivesResult::collect()");
        try {
            if (config == null) { // if there is no dotcom config
                DEBUG("ArchivesResult::collect()   There is no Dotcom Configuration");
                return collectWithoutDotcomConfig();
            }
            DEBUG("ArchivesResult::collect()   Dotcom Configuration exists");
            String sourcePattern = null;
            DotcomDevice dev;
            HashSet peers = new HashSet();
            String defaultRemote = config.getSelfId();
            try {
                // A missing filter set or RSRC filter leaves the pattern null, and then every
                // source is queried.
                sourcePattern = m_tableParams.getFilters().getProperty("RSRC");
            }
            catch (Throwable t) {}
            DEBUG("ArchivesResult::collect()   Source Pattern: "+sourcePattern);
            String sourceArray[] = m_sources.enumValues((IMFieldManager)m_fieldManager);
             // cannot be null
            dev = DotcomConfig.selfDevice();
            String devEnterprise;
            // The Archive setting defaults to "no"; the branches below accept "no", "yes" and
            // "readonly".
            IMProperties archiveConfig = dev.getArchiveSettings();
            if (archiveConfig == null) {
                devEnterprise = "no";
            }
            else {
                devEnterprise = archiveConfig.getProperty("Archive", "no");
            }
            for ( int i =0;  i<sourceArray.length; i++) {
                DEBUG("ArchivesResult::collect()   Archive #"+i+" : "+sourceArray[i]);
                if (sourcePattern != null) {
                    if (!((IMFieldManager)m_fieldManager).isMatching("RSRC", sourcePattern, sourceArray[i], false)) {
                        DEBUG("ArchivesResult::collect()   Is not queried");
                        continue; // device is not queried
                    }
                }
                // SKOŃCZONE EVENTUALNE CHECKI

                // POCZĄTEK ZADEKLAROWANYCH OPCJI
                if (sourceArray[i].equals(defaultRemote)) {
                    DEBUG("ArchivesResult::collect()   Local Worklist (enterprise archive)");

                    int limit = new DeviceConfig(defaultRemote).getQueryRetrieveLimit();
                    IMProperties limits = dev.getLimitSettings();
                    String noDelete = limits.getProperty("NO_DELETE", "false");
                    if (!"true".equals(noDelete)) {
                        DEBUG("ArchivesResult::collect()   NO_DELETE is not set to server supposed to be an enterprise archive");
                        continue; // not an enterprise archive
                    }
                    if (!"no".equals(devEnterprise) && !"readonly".equals(devEnterprise)) {
                        continue; // local, but it's EP archive
                    }
                    DEBUG("ArchivesResult::collect()   Enterprise Archive");
                    ArchivesFieldManager afm = new ArchivesFieldManager(ArchivesFieldManager.MODE.ENTERPRISE_ONLY, ArchivesFieldManager.ISSUER.LOCAL);
                    vect.add(new LimitedSQLResult(afm, m_tableParams, getFields(m_fields), limit, defaultRemote));
                }
                else if (sourceArray[i].equals("@"+defaultRemote)) {
                        DEBUG("ArchivesResult::collect()   Local EP Archive");
                       int limit = new DeviceConfig(defaultRemote).getQueryRetrieveLimit();
                       // Archive "readonly" passes both this check and the enterprise one, so both
                       // local archive results are built.
                       if (!"yes".equals(devEnterprise) && !"readonly".equals(devEnterprise)) {
                           continue; // local, but it's regular/enterprise archive
                       }
                       DEBUG("ArchivesResult::collect()   Old Style Archive");
                       ArchivesFieldManager afm = new ArchivesFieldManager(ArchivesFieldManager.MODE.OLD_STYLE_ONLY, ArchivesFieldManager.ISSUER.LOCAL);
                       vect.add(new LimitedSQLResult(afm, m_tableParams, getFields(m_fields), limit, "@"+defaultRemote));
                }
                else { // Device or @Device
                    int atIndex = sourceArray[i].indexOf("@");
                    if (atIndex == -1) { // Device without '@'
                        String devAtServ = config.getServerNameTowards(sourceArray[i]);
                        DEBUG("ArchivesResult::collect()   Add peer"+devAtServ);
                        // peers is a set, so several devices reached through the same server yield
                        // a single remote query.
                        if (m_peer == null || !m_peer.equals(devAtServ)) {
                            peers.add(devAtServ);
                        }
                    }
                    else {
                        if (sourceArray[i].endsWith("@"+defaultRemote)) { //Device@localhost
                            DEBUG("ArchivesResult::collect()   connected to the local server");
                            // Example: "CT1@S1", where S1 is this server's id, queries device CT1
                            // through a local QRResult with its own retrieve limit.
                            String devName = sourceArray[i].substring(0, atIndex);
                            int limit = new DeviceConfig(devName).getQueryRetrieveLimit();
                            QRResult qrResult = new QRResult(m_fieldManager, m_tableParams, m_requiredFields, devName, limit);
                            qrResult.setCleanupOnClose(m_cleanupOnClose);
                            vect.add(qrResult);
                        }
                        else { //Device@server2
                            DEBUG("ArchivesResult::collect()   connected to other dotcom server");
                            // The part after the first @ names the server, and
                            // getServerNameTowards maps it to the peer to query.
                            String devAtServ = config.getServerNameTowards(sourceArray[i].substring(atIndex+1));
                            if (m_peer == null || !m_peer.equals(devAtServ)) {
                                peers.add(devAtServ);
                            }
                        }
                    }
                }
            }
            Iterator iterator = peers.iterator();
            String remote;
            // After the loop, each distinct peer gets one RemoteLimitedResult with its retrieve
            // limit.
            while(iterator.hasNext()) {
                remote = (String)iterator.next();
                int limit = new DeviceConfig(remote).getQueryRetrieveLimit();
                vect.add(new RemoteLimitedResult(m_fieldManager, m_tableParams, m_requiredFields, remote, limit));
            }
        }
        catch (SQLException sqle) {
            Helper.ERRORLOG("ArchivesResult", Helper.throwable2String(sqle));
            return null;
        }
        catch (IMException exc) {
            Helper.ERRORLOG("ArchivesResult", Helper.throwable2String(exc));
            return null;
        }
		catch (Throwable t) {
		    Helper.ERRORLOG("ArchivesResult", Helper.throwable2String(t));
			return null;
		}

		Result results[] = (Result[])vect.toArray(new Result[0]);
    DEBUG("DotcomResult::collect()  RemoteLimitedResult creates LimitedMergeResult("+results.length+")");
		// Sources that were skipped or filtered out never reach the merge, and an empty source
		// list still yields a merge object.
		LimitedMergeResult mergeResult = new LimitedMergeResult(results, m_fieldManager, m_tableParams, m_uniqueFields);
    DEBUG(
      "MergeResult::DEBUG: \n" + mergeResult.getDebug()
    );

    m_tableParams.setResultID(m_resultID);
    return mergeResult;
	}

    public String[] getIDFields() {
        return new String[] { "SYUI" };
    }

    public boolean isPostLimit() {
        return false;
    }

}
