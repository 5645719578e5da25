/*
 * Checks whether any data is left over for a study whose directory was not found, and offers a way
 * to delete it. The static check method looks in the study, object and report tables, in
 * reference-counting directories under both the plain and the hashed study name, in the cache and
 * processed locations, for order attachments and for a symbolic link in the DICOM data directory.
 * Each finding adds one StudyDirEmptyError to the ErrorList, holding its type and, for file
 * findings, the path. calcRecoveryMethod must run before recover, because recover acts only on the
 * setting it stored; compareTo orders findings by study, type and path.
 */
package mellevex.checkintegrity;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.AttachmentManager;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StudyDirEmptyError extends IntegrityError implements Serializable
{
	private static final long serialVersionUID = -6244200808251369256L;
	
	/**
	 * m_type names the kind of finding and selects both the setting name and the recovery branch;
	 * m_fileName is the path found, and stays null for database and attachment findings.
	 */
	String m_study;
	String m_type;
	String m_fileName;

	private StudyDirEmptyError(String Study, String Type, String FileName)
	{
		m_study = Study;
		m_type = Type;
		m_fileName = FileName;
	}

	/**
	 * The constructors are private, so instances come only from check.
	 */
	private StudyDirEmptyError(String Study, String Type)
	{
		this(Study, Type, null);
	}

	public String toString()
	{
		// For example, study 1.2.3 with type Dir.Cache and path /c/1.2.3 prints "... for 1.2.3
		// [Dir.Cache / /c/1.2.3]".
		return "Study Directory is Empty but data exists for "
				+ m_study
				+ " ["
				+ m_type
				+ (m_fileName == null ? "" : (" / " + m_fileName))
				+ "]";
	}

	/**
	 * @throws IOException
	 */
	private int delContent(String fileName) throws IOException
	{
		// Returns 0 once the removal call completes; a failure reaches the caller as an
		// IOException.
		Helper.removeDirectoryRecursively(fileName);
		
		return 0;
	}
	
	/**
	 * @throws IOException
	 */
	static public boolean check(Writer Out, String study, ErrorList errorList) throws IOException, SQLException
	{
		int result;
		String path;
		ResultSet rs;
		PreparedStatement ps;

		// Any finding sets result to 1 and nothing resets it, so every check still runs after the
		// first hit and all findings are collected.
		result = 0;

		Out.write( "No study directory has been found. Check if any study related data exists\n");

		String refCountingDir;

		String hashedStudyName = DirHash.getHashed(study);
		String hashedStudyNameWithoutSlash = hashedStudyName;

		// A trailing slash is removed for the STUDYDB and STUDYDIR reference paths; for example, a
		// hashed name "1/2/3/" becomes "1/2/3".
		if (hashedStudyNameWithoutSlash.endsWith("/"))
		{
			hashedStudyNameWithoutSlash = hashedStudyNameWithoutSlash.substring(0, hashedStudyNameWithoutSlash.length() - 1);
		}

		Out.write( "Checking database entries\n");
		
		ps = IMEnv.getDB().prepareStatement("select FOLDER" +
				" from " + IMEnvBase.getEnv("STUDYTBL") +
				" where STYIUID=?");
		ps.setString(1, study);
		rs = ps.executeQuery();
		// Only the existence of a row is tested, so a table gives at most one finding however many
		// rows match.
		if (rs.next())
		{
			errorList.add(new StudyDirEmptyError(study, "DbEntry.Dcstudy"));
			result = 1;
		}
		rs.close();
		ps.close();
		
		ps = IMEnv.getDB().prepareStatement("select FNAME" +
				" from " + IMEnvBase.getEnv("OBJECTTBL") +
				" where STYIUID=?");
		ps.setString(1, study);
		rs = ps.executeQuery();
		if (rs.next())
		{
			errorList.add(new StudyDirEmptyError(study, "DbEntry.Dcobject"));
			result = 1;
		}
		rs.close();
		ps.close();
		
		ps = IMEnv.getDB().prepareStatement("select SOPIUID" +
				" from " + IMEnvBase.getEnv("REPORTTBL") +
				" where SRCSTUDY=?");
		ps.setString(1, study);
		rs = ps.executeQuery();
		if (rs.next())
		{
			errorList.add(new StudyDirEmptyError(study, "DbEntry.Dcreport"));
			result = 1;
		}
		rs.close();
		ps.close();
		

		Out.write( "Checking reference counters\n");

		// there might be leftovers from old ( non-hashed ) hierarchies;
		// both the non-hashed and the hashed versions are reported
		refCountingDir = IMEnvBase.getEnv("REFCOUNT_VAR")
				+ "/STUDYDB/" + study;
		
		File f = new File(refCountingDir);
		
		if (f.exists())
		{
			errorList.add(new StudyDirEmptyError(study,	
				"Refcount.STUDYDB", refCountingDir));
			result = 1;
		}				

		refCountingDir = IMEnvBase.getEnv("REFCOUNT_VAR")
				+ "/STUDYDB/" + hashedStudyNameWithoutSlash;

		// The hashed name is checked separately from the plain name, so both can be reported for
		// the same study.
		if (new File(refCountingDir).exists())
		{
			errorList.add(new StudyDirEmptyError(study,
					"Refcount.STUDYDB", refCountingDir));
			result = 1;
		}
		
		// reference counting directories checking:
		refCountingDir = IMEnvBase.getEnv("REFCOUNT_VAR")
			+ "/STUDYDIR/" + study;
	
		f = new File(refCountingDir);
		if (f.exists())
		{
			errorList.add(new StudyDirEmptyError(study, 
				"Refcount.STUDYDIR", refCountingDir));
			result = 1;
		}
		
		refCountingDir = IMEnvBase.getEnv("REFCOUNT_VAR")
				+ "/STUDYDIR/" + hashedStudyNameWithoutSlash;
		if (new File(refCountingDir).exists())
		{
			errorList.add(new StudyDirEmptyError(study,
					"Refcount.STUDYDIR", refCountingDir));
			result = 1;
		}

		// reference counters may be also leftovers from old hierarchies ( non-hashed )
		refCountingDir = IMEnvBase.getEnv("REFCOUNT_VAR")
				+ "/OBJECTFILE/" + study;
		f = new File(refCountingDir);
		if (f.exists())
		{
			errorList.add(new StudyDirEmptyError(study,
					"Refcount.OBJECTFILE", refCountingDir));
			result = 1;
		}
		
		// Here the hashed name keeps any trailing slash, and the finding gets its own type,
		// Refcount.Hashed.OBJECTFILE.
		refCountingDir = IMEnvBase.getEnv("REFCOUNT_VAR")
				+ "/OBJECTFILE/" + hashedStudyName;
		f = new File(refCountingDir);
		if (f.exists())
		{
			errorList.add(new StudyDirEmptyError(study, 
				"Refcount.Hashed.OBJECTFILE", refCountingDir));
			result = 1;
		}

		// check for temp data in cache and processed

		Out.write( "Checking cache, processed, ...\n");

		path = RepositoryHandler.getLocation(RepositoryHandler.CACHE, study);

		// getLocation may return null; no finding is added in that case.
		if (path != null && new File(path).exists())
		{
			errorList.add(new StudyDirEmptyError(study, "Dir.Cache", path));
			result = 1;
		}

		path = IMEnvBase.getEnv("HASHED_CACHE") + "/" + hashedStudyName;

		if (path != null && new File(path).exists())
		{
			errorList.add(new StudyDirEmptyError(study, "Dir.Hashed.Cache",
				path));
			result = 1;
		}

		// The BadHashed types cover the plain study name placed directly under the hashed root.
		path = IMEnvBase.getEnv("HASHED_CACHE") + "/" + study;

		if (path != null && new File(path).exists())
		{
			errorList.add(new StudyDirEmptyError(study,
					"Dir.BadHashed.Cache", path));
			result = 1;
		}

		path = RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, study);

		if (path != null && new File(path).exists())
		{
			errorList.add(new StudyDirEmptyError(study, "Dir.Processed", path));
			result = 1;
		}

		// look for data in the "hashed_processed" directory
		path = IMEnvBase.getEnv("HASHED_PROCESSED") + "/" + hashedStudyName;

		if (path != null && new File(path).exists())
		{
			errorList.add(new StudyDirEmptyError(study, "Dir.Hashed.Processed",
				path));
			result = 1;
		}

		path = IMEnvBase.getEnv("HASHED_PROCESSED") + "/" + study;

		if (path != null && new File(path).exists())
		{
			errorList.add(new StudyDirEmptyError(study,
					"Dir.BadHashed.Processed", path));
			result = 1;
		}
		
		// find attachments on the study
		if (AttachmentManager.existsGenericDirectory("order", study))
		{
			errorList.add(new StudyDirEmptyError(study,	"Attachments.Exist"));
			result = 1;
		}

		// check if there's any link to a hashed directory with name of the study, eg:
		// datacentra/dicomdata/1.2.3/4/5 -> .../data/hashedimages/1/2/3/4/5
		path = IMEnvBase.getEnv("DICOM_DATA") + "/" + study;
		
		// The POSIX test command with -h exits with 0 only when the path exists and is a symbolic
		// link.
		int exitcode = Helper.runCommandEx (new String[] { "test", "-h", path }, null).getExitCode();
		
		if ( exitcode == 0)
		{
			errorList.add(new StudyDirEmptyError(study, "LinkToHashed", path));
			result = 1;
		}

		// True means no leftover data was found.
		return result == 0; // no error found
	}


	/**
	 * @throws IOException
	 */
	public int calcRecoveryMethod(ErrorList errorList) throws IOException
	{
		// The setting name follows the finding type; for example,
		// "EmptyStudyDir.Refcount.STUDYDIR". The only valid value offered is "delete".
		m_settingName = "EmptyStudyDir." + m_type;

		m_validSettings.add("delete");

		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);

		m_recoveryMethod = m_settingValue;

		return 0;
	}

	public int recover() throws IOException, SQLException
	{
		DEBUG("Recovering StudyDirEmptyError started. Recovery method is " + m_recoveryMethod);

		PreparedStatement ps;

		// Returns 2 when no recovery method was stored.
		if (m_recoveryMethod == null)
			return 2;

		if (!"delete".equals(m_recoveryMethod))
		{
			DEBUG("Invalid recovery method for Study Directory Does Not Exist Error: "
					+ m_recoveryMethod);

			return 2;
		}
		
		// Any finding with a path takes this branch first, whatever its type; the database and
		// attachment types reach the branches below only because they have no path.
		if ( m_fileName != null)
		{
			// Cache and processed findings are removed through the repository by study UID rather
			// than by deleting the stored path.
			if ( ("Dir.Cache").equals( m_type))
				RepositoryHandler.removeResource( RepositoryHandler.CACHE, m_study);
			else if ( ("Dir.Processed").equals( m_type))
				RepositoryHandler.removeResource( RepositoryHandler.PROCESSED, m_study);
			else
				return delContent( m_fileName);
			
			return 0;
		}
		else if ("DbEntry.Dcstudy".equals(m_type))
		{
			DEBUG("Deleting Dcstudy entries");
			ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("STUDYTBL") +
					" where STYIUID=?");
			ps.setString(1, m_study);
			ps.executeUpdate();
			ps.close();
			return 0;
		}
		else if ("DbEntry.Dcobject".equals(m_type))
		{
			DEBUG("Deleting Dcobject entries");
			ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL") +
					" where STYIUID=?");
			ps.setString(1, m_study);
			ps.executeUpdate();
			ps.close();
			return 0;
		}
		else if ("DbEntry.Dcreport".equals(m_type))
		{
			DEBUG("Deleting Dcreport entries");
			ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("REPORTTBL") +
					" where SRCSTUDY=?");
			ps.setString(1, m_study);
			ps.executeUpdate();
			ps.close();
			return 0;
		}
		else if ( "Attachments.Exist".equals(m_type))
		{		
			DEBUG("Deleting attachment directory");

			AttachmentManager.deleteEmptyGenericID( "order", m_study, true);
			
			return 0;
		}
		else
		{
			DEBUG("StudyDirEmptyError could not be recovered; unhandled type: "	+ m_type);
		}

		return 2;
	}

	public int compareTo(IntegrityError error) throws ClassCastException
	{
		int result;
		StudyDirEmptyError err2;

		result = super.compareTo(error);
		if (result != 0)
			return result;

		// The cast throws ClassCastException for an error of another class when the base
		// comparison returns 0.
		err2 = (StudyDirEmptyError) error;

		if (!m_study.equals(err2.m_study))
		{
			return m_study.compareTo(err2.m_study);
		}
		else if (!m_type.equals(err2.m_type))
		{
			return m_type.compareTo(err2.m_type);
		}
		else if (m_fileName == null)
		{
			// A null path sorts first; for example, with the same study and type, null against
			// "/x" gives -1 and "/x" against null gives 1.
			return (err2.m_fileName == null ? 0 : -1);
		}
		else
		{
			return (err2.m_fileName == null ? 1 : m_fileName.compareTo(err2.m_fileName));
		}
	}
}
