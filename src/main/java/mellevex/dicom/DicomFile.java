package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.TreeMap;

public class DicomFile
{
	DicomParser m_parser;
	String m_theDate;
	String m_theTime;
	
	final static String BasicTextSRSopClassUID = "1.2.840.10008.5.1.4.1.1.88.11";
	final static String EnhancedSRSopClassUID = "1.2.840.10008.5.1.4.1.1.88.22";
	final static String ComprehensiveSRSopClassUID = "1.2.840.10008.5.1.4.1.1.88.33";

	// DB name to DICOM tag (in destination) field map
	static TreeMap<String, String> m_mapDbNameTag = null;
	// DB name to custom field map
	static TreeMap<String, String> m_mapDbNameCustomField = null;
	
	/**
	 * Lazily loads the map once; synchronized so concurrent callers see either null or a fully
	 * filled map. On SQL failure the map is reset to null so a later call retries.
	 */
	static synchronized void fillDbNameTagMap() throws SQLException
	{
		if (m_mapDbNameTag != null)
			return;

		try
		{
			m_mapDbNameTag = new TreeMap<String, String>();
			// fill up new db name to tag map
			ResultSet rs = IMEnv.getDB().prepareStatement("select DBNAME, DICOMTAG" +
					" from " + IMEnvBase.getEnv("FIELDSTBL") +
					" where DBNAME<>'' AND DICOMTAG<>''").executeQuery();
			while (rs.next())
			{
				String fieldName = rs.getString("DBNAME");
				String fieldTag = rs.getString("DICOMTAG");
				
				// Rows with a null DBNAME or DICOMTAG are skipped, as TreeMap values here must be
				// usable as tag strings.
				if (fieldName==null || fieldTag==null)
					continue;
				
				m_mapDbNameTag.put(fieldName, fieldTag);
			}
			rs.getStatement().close();			
		}
		catch (SQLException e)
		{
			m_mapDbNameTag = null;

			throw e; // rethrow the SQLException
		}
		
		// These fixed entries are added after the table rows, so they override any table row with
		// the same DBNAME.
		m_mapDbNameTag.put("FIGURE", "f215,1003");
		m_mapDbNameTag.put("AUTHOR", "4008,010c");
		m_mapDbNameTag.put("TYPEID", "4008,0210");
		m_mapDbNameTag.put("VERSION", "f215,1010");
		m_mapDbNameTag.put("NORMALITY", "f215,1006");
	}

	static synchronized void fillDbNameCustomFieldMap() throws SQLException
	{
		if (m_mapDbNameCustomField != null)
			return;

		try
		{
			m_mapDbNameCustomField = new TreeMap<String, String>();
			// fill up new db name to custom field map
			ResultSet rs = IMEnv.getDB().prepareStatement("select DBNAME, CUSTOMFIELD" +
					" from " + IMEnvBase.getEnv("FIELDSTBL") +
					" where DBNAME<>'' AND CUSTOMFIELD IS NOT NULL " +
					"AND CUSTOMFIELD<>''").executeQuery();
			while (rs.next())
			{
				String fieldName = rs.getString("DBNAME");
				String customField = rs.getString("CUSTOMFIELD");

				if (fieldName==null || customField==null)
					continue;
				
				m_mapDbNameCustomField.put(fieldName, customField);
			}
			rs.getStatement().close();			
		}
		catch (SQLException e)
		{
			m_mapDbNameCustomField = null;

			throw e; // rethrow the SQLException
		}
	}

	/**
	 * An SQL failure is reported as null, the same as an unknown DB name.
	 */
	static String getTagForDbName(String dbname)
	{
		try
		{
			fillDbNameTagMap();

			return m_mapDbNameTag.get(dbname);
		}
		catch (SQLException e)
		{
			return null;
		}
	}
	
	static String getCustomFieldForDbName(String dbname)
	{
		try
		{
			fillDbNameCustomFieldMap();

			return m_mapDbNameCustomField.get(dbname);
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	private static boolean isSRObject(String sopClassUID)
	{
		return BasicTextSRSopClassUID.equals(sopClassUID) ||
			EnhancedSRSopClassUID.equals(sopClassUID) ||
			ComprehensiveSRSopClassUID.equals(sopClassUID);
	}
	
	/**
	 * Picks one date/time pair for all files: date fields are tried in theDateOrder priority, and
	 * for each field the first non-null file value wins, e.g. any file's STYDATE beats every
	 * ACQDATE. The time comes from the same field index and file as the date, even if that time is
	 * null.
	 */
	public static void calcTheDateTime(DicomFile files[])
	{
		String theDate = null, theTime = null;

		if (files == null)
			return;

		for (int i = 0; i < theDateOrder.length; ++i)
		{
			for (int j = 0; j < files.length; ++j)
			{
				if (files[j] != null)
				{
					theDate = files[j].getValueForDbName(theDateOrder[i]);
					theTime = files[j].getValueForDbName(theTimeOrder[i]);
				}

				if (theDate != null)
				{
					// An empty date from a report file is treated as absent, so the search moves
					// on to the next file; an empty date from any other file is accepted as is.
					if ("".equals(theDate) && files[j] instanceof ReportDicomFile)
					{
						// by default report files are "empty", unless they contain something
						// look further
						theDate = null;
						theTime = null;
						continue;
					}
					
					break;
				}
			}

			if (theDate != null)
				break;
		}

		// Every non-null file gets the same pair, which stays null when no field had a value in
		// any file.
		for (int i = 0; i < files.length; ++i)
			if (files[i] != null)
				files[i].setTheDateTime(theDate, theTime);
	}
	
	public static void calcTheDateTime(DicomFile file)
	{
		DicomFile[] files = new DicomFile[1];
		
		files[0] = file;
		calcTheDateTime(files);
	}

	protected DicomFile(DicomParser parser)
	{
		m_parser = parser;
		m_theDate = null;
		m_theTime = null;
		
		// image has actually a size of 1, so the same logic works here
		calcTheDateTime(this);
	}
	
	public void cleanup()
	{
		m_parser.cleanup();
	}

	public DicomParser getDicomParser()
	{
		return m_parser;
	}

	protected void setTheDateTime(String date, String time)
	{
		m_theDate = date;
		m_theTime = time;
	}

	public String getValueForTagFromItem(DicomItem dicItem, String tag)
	{
		try
		{
			// A tag without a comma or with non-hex parts makes parseInt or substring throw, which
			// the catch turns into null.
			int comma = tag.indexOf(",");
			int grp = Integer.parseInt(tag.substring(0, comma), 16);
			int elt = Integer.parseInt(tag.substring(comma + 1), 16);

			if (dicItem == null)
				dicItem = m_parser.getDataset();
			return dicItem.getElementValue(grp, elt);
		}
		catch (Throwable e)
		{
		}

		return null;
	}

	/**
	 * Found elementValue for tag in any dataSetItem
	 * <p> Search tag value in all items in dataSet 
	 * @param dicItem Dicom item, eg. dataSet; the dataset of the parser if null
	 * @param tag tag as "group,element" in hexadecimal
	 * @return elementValue for tag 
	 */
	String getValueForTagFromItemRecursively(DicomItem dicItem, String tag)
	{
		try
		{
			int comma = tag.indexOf(",");
			int grp = Integer.parseInt(tag.substring(0, comma), 16);
			int elt = Integer.parseInt(tag.substring(comma + 1), 16);

			if (dicItem == null)
				dicItem = m_parser.getDataset();
			return dicItem.getElementValueRecursively(grp, elt);
		}
		catch (Throwable e)
		{
		}
		return null;
	}
	
	public String getValueForTag(String tag)
	{
		return getValueForTagFromItem(null, tag);
	}
	
	public String getValueForDbNameOnly(String dbName)
	{
		String retVal = null;

		if ("SIZE".equals(dbName))
			retVal = String.valueOf(getSize());
		else if ("THEDATE".equals(dbName))
			retVal = m_theDate;
		else if ("THETIME".equals(dbName))
			retVal = m_theTime;
		else if ("RCVDATE".equals(dbName))
			retVal = getReceiveDateTime().substring(0, 8);
		else if ("RCVTIME".equals(dbName))
			retVal = getReceiveDateTime().substring(8);
		else if ("SERIUID".equals(dbName))
		{
			String uid;

			uid = m_parser.getDataset().getElementValue(0x0020, 0x000e);

			// no UID? Try to use SOP instance UID
			if (uid == null)
				uid = m_parser.getDataset().getElementValue(0x0008, 0x0018);

			retVal = uid;
		}
		else if ("NOOFFRAMES".equals(dbName))
		{
			// the number of frames is not calculated here
			retVal = "0";
		}
		else if ( "MAINST".equals(dbName))
		{
			// mainst is not calculated here
			retVal = "0";
		}
		else if ("MINSOPIUID".equals(dbName))
		{
			retVal = m_parser.getDataset().getElementValue(0x0008, 0x0018);
		}

		return retVal;
	}
	
	// get information from custom category
	public String getValueForCustomField(String customField)
	{
		return m_parser.getDataset().getCustomField(customField);
	}

	/**
	 * Converts the parsed DICOM image to a Properties object.<br>
	 * Uses:<br>
	 * <i>m_mapDbNameTag</i>
	 * @return the values for all DB names of the map
	 */
	public Properties toProperties()
	{
		Properties props = new Properties();

		// Expects fillDbNameTagMap to have run already; the map is not loaded here.
		Object[] destNames = m_mapDbNameTag.keySet().toArray();

		for (int i=0; i<destNames.length; ++i)
		{
			// get the value to the specified tag
			String destName = (String)destNames[i];
			String destValue = getValueForDbName(destName);

			if (destName==null)
				destName = "";
			if (destValue==null)
				destValue = "";

			// Properties rejects null keys and values, so missing ones are stored as empty
			// strings.
			props.setProperty(destName, destValue);
		}
		
		return props;
	}
	
	/**
	 * Lookup order: computed fields first, then a custom field, then a DICOM tag; a DB name with a
	 * custom field never falls back to the tag.
	 */
	public String getValueForDbName(String dbName)
	{
		String retVal = getValueForDbNameOnly(dbName);
		if (retVal == null)
		{
			// try the custom field thing
			String customField = getCustomFieldForDbName(dbName);
			if (customField != null)
			{
				retVal = getValueForCustomField(customField);
			}
			else
			{
				// no custom field, try the tag approach
				String tag = getTagForDbName(dbName);
				if (tag == null || "".equals(tag))
					return null;
				retVal = getValueForTagFromItem(null, tag);
			}
		}

		return retVal;
	}
	
	public static DicomFile createDicomFile(DicomParser parser)
	{
		String sopClassUID = parser.getDataset().getElementValue(0x0008, 0x0016);

		if (sopClassUID == null)
		{
			return new DicomFile(parser); // a DICOM image without a valid SOP Class UID
		}
		
		if (sopClassUID.equals(IMEnvBase.getEnv("PBMODIFICATION_SOPCLASS")))
		{
			return new PbMDicomFile(parser);
		}
		else if (sopClassUID.equals(IMEnvBase.getEnv("PBDICTATION_SOPCLASS")))
		{
			return new PbDDicomFile(parser);
		}		
		else if (sopClassUID.equals(IMEnvBase.getEnv("PBREPORT_SOPCLASS")))
		{
			// reports whose report ID starts with "-" are considered orders
			String reportID = parser.getDataset().getElementValue(0xF215, 0x1002, "");
			// The default "" keeps startsWith safe when the element is missing, which then gives a
			// PbRDicomFile.
			if (reportID.startsWith("-"))
				return new OrderDicomFile(parser);
			else
				return new PbRDicomFile(parser);
		}
		else if (sopClassUID.equals("1.2.840.10008.5.1.4.1.1.104.1"))
		{
			// Pdf Encapsulated Dicom file
			return new DocumentDicomFile(parser);
		}
		else if (isSRObject(sopClassUID))
		{
			DicomElement elem = parser.getDataset().getElement(
				0xf215, 0x1032);

			if (elem != null)
			{
				// The cast throws ClassCastException if this element is not a sequence.
				DicomSequence seq = (DicomSequence) elem;
				if (!seq.getItems().isEmpty())
				{
					return new ReportDicomFile(parser);
				}
			}
		}
		// Also reached by SR objects without items in that sequence and by unknown SOP classes.
		return new ImageDicomFile(parser);
	}

	private static String theDateOrder[] = { 
		"STYDATE",
		"ACQDATE",
		"SCHDATE",
		"IMGDATE", // former tag
		"ICRDATE" };

	private static String theTimeOrder[] = { 
		"STYTIME",
		"ACQTIME",
		"SCHTIME",
		"IMGTIME", // former tag
		"ICRTIME" };

	private long getSize()
	{
		return (new File(m_parser.getFileName())).length();
	}

	private String getReceiveDateTime()
	{
		return Helper.longToDateTime(
				(new File(m_parser.getFileName())).lastModified() );
	}

	public boolean checkAndStartConversion()
	{
		return false;
	}
	
	void clearCacheAndProcessed(String studyIUID, String fileName)
	{
	}


	public void moveTemp2Processed()
	{
		// studyIUID
		String studyIUID = m_parser.getStudy();

		// Clears the old study data before the temp directories are moved in.
		clearCacheAndProcessed(studyIUID,m_parser.getFile());

		// processed directory
		String processedTemp = m_parser.getProcessedDirectory();
		
		if ( processedTemp != null)
		{
			String processedDir = RepositoryHandler.createDirectory( RepositoryHandler.PROCESSED, studyIUID, false);
			
			if ( processedDir != null)
				Helper.moveFiles(new File(processedTemp), new File(processedDir));						
		}

		// cache directory
		String cacheTemp = m_parser.getCacheDirectory();

		if ( cacheTemp != null)
		{
			String cacheDir = RepositoryHandler.createDirectory( RepositoryHandler.CACHE, studyIUID, false);
	
			if ( cacheDir != null)
				Helper.moveFiles(new File(cacheTemp), new File(cacheDir));
		}
	}
}
