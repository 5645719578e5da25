/*
 * Runs a list-bound action on studies that have newly appeared in a user's or a group's worklist,
 * and keeps per-action state in files under the owner's filters directory. setList or setGroupList
 * must run first, because they build every file path and load the config properties that the other
 * methods read. checkAction compares the stored study file with the live list from getCurrentState
 * and adds any pending add file. It then passes the new studies to runActions, which calls
 * runAction1 for each one under a per-list lock and rewrites the study and add files with the
 * result. printInput and processInput render and read an HTML form, and enableAction creates or
 * clears the study file, whose existence is what isEnable reports. rename and delete move or
 * remove the same files.
 */
package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.WorklistToolbox;
import mellevex.tables.SingleRowResult;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.LockMgr;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

public abstract class DcAction
{
    /**
     * m_user may start with "#" for a group-owned list; checkAction, rename and delete branch on
     * that prefix.
     */
    protected String        m_list, m_user;
    /**
     * Root directory for every path below: USERS_DATA/<user>/filters, or
     * USERS_DATA/#<group>/filters in group mode.
     */
    protected String        m_filterDir;
    protected String        m_listFileName;
    protected String        m_studyFileName;
    /**
     * Written by generateCurrentStateTmpFile and moved onto the study file by renameStateTmpFile.
     */
    protected String        m_updateTmpName;
    /**
     * Holds studies still waiting to be run, carried from one checkAction or generateAddList call
     * to the next.
     */
    protected String        m_addFileName;
    protected String        m_configName;
    protected String        m_accessFileName;
    /**
     * Config properties loaded from m_configName; SCHEDULE, SCHTIME and SCHLAST are used here and
     * subclasses may add more in processParamInput.
     */
    protected IMProperties  m_prop;
    protected String        m_group;
    /**
     * True only after setGroupList; checkAction and generateAddList then fall back to the group's
     * shared study file when the member's own file is missing.
     */
    protected boolean       m_isGroupAction;

    /**
     * Static, so every instance shares one manager and runActions calls for the same user and list
     * name wait for each other.
     */
    static LockMgr m_lockManager  = new LockMgr();
    /**
     * Static log shared by all actions; this class logs at level 6 for progress and level 3 for
     * errors.
     */
    static Syslog m_infolog     = new Syslog("Action", 0, IMEnvBase.getEnv("LOG_FACILITY"));


    /**
     * With USERS_DATA "/data", user "ann", list "ct", SERVERIP "srv" and extension "mail", this
     * gives /data/ann/filters/ct.rec, study file /data/ann/filters/ct.srv.mail and config
     * ct.srv.mail.cfg.
     */
    public void setList (String user, String list)
    {
        m_list = list;
        m_user = user;
        m_group = null;
        m_filterDir = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/filters";
        m_listFileName  = m_filterDir + "/" + m_list + ".rec";
        // getExtension is called during setup, so a subclass must be able to return it before any
        // field set here is used.
        m_studyFileName = m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "."  + getExtension ();
        m_configName    = m_studyFileName + ".cfg";
        m_updateTmpName = m_studyFileName + ".updatetmp";
        m_addFileName = m_studyFileName + ".add";

        // A fresh properties object per call, so values from a list set up earlier on this
        // instance do not carry over.
        m_prop = new IMProperties ();
        m_prop.recRead (m_configName);
        m_accessFileName = m_filterDir + "/.access.rec";
        
        m_isGroupAction = false;
    }

    /**
     * Set the action list to work with group list.
     *
     * @param user specified user who queries the action list.
     * @param list the list which action is attached to.
     * @param group  group name.
     */
    public void setGroupList(String user, String list, String group)
    {
        m_list = list;
        m_user = user;
        m_group = group;
        // The group directory carries a "#" prefix, which also keeps group names apart from user
        // names.
        m_filterDir = IMEnvBase.getEnv("USERS_DATA") + "/#" + group + "/filters";
        String userFilterDir = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/filters";

        m_listFileName  = m_filterDir + "/" + m_list + ".rec";
        // Each member gets its own study file, suffixed ".usr.<user>", so members track progress
        // separately while sharing one config.
        m_studyFileName = m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension() + ".usr." + m_user;
        m_updateTmpName = m_studyFileName + ".updatetmp";
        m_addFileName = m_studyFileName + ".add";

        m_configName    = m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "."  + getExtension () + ".cfg";
        m_prop = new IMProperties ();
        m_prop.recRead (m_configName);

        // The access file stays in the member's own filters directory, not in the group's.
        m_accessFileName = userFilterDir + "/.access.rec";

        m_isGroupAction = true;
    }

    /**
     * Switches the session's reg ID to m_user so the list is read as its owner would see it, and
     * restores it before each return. An unexpanded list yields study UIDs only, built with
     * StudyList(true). An expanded list yields StudyList(false) with each study UID followed by
     * the non-empty series UIDs of its rows.
     */
    StudyList getCurrentState (IMSession session) throws SQLException
    {
        String callerRegID = session.getRegID ();
        session.setRegID (m_user);
        WorklistResult wlistRes = WorklistToolbox.getListContentForAction (session, m_user, m_list);
        boolean expandAll = wlistRes.isExpanded ();

        if (!expandAll)
        {
            StudyList studies = new StudyList (true);
            while (wlistRes.next ())
                studies.add (wlistRes.getPrefetchFieldValue ("STYIUID"));
            wlistRes.close ();
            session.setRegID (callerRegID);
            return studies;
        }

        StudyList studies = new StudyList (false);
        while (wlistRes.next ())
        {
            studies.add (wlistRes.getPrefetchFieldValue ("STYIUID"));
            if (expandAll)
            {
                SingleRowResult[] seriesRows = wlistRes.expandRow (session, false);
                for (int i=0 ; i<seriesRows.length ; i++)
                {
                    String seriesUID = seriesRows[i].getValue ("SYUI");
                    if (seriesUID!=null && seriesUID.length()>0) // skip rows without a series UID
                        studies.add (seriesUID);
                }
            }
        }
        wlistRes.close ();
        session.setRegID (callerRegID);

        return (studies);
    }

	/**
	* initRun is called before any action. Default behaviour of this method is to create
	* a log entry that describes the type and user of the action.
	*
	* @return an InitStatus object describes if the init process is successful.
	* @exception may throws exception to indicate error. This error will be logged in the action log.
	*/

    public InitStatus initRun () throws Exception
    {
        // Default hook only logs; subclasses can return another InitStatus or throw to stop the
        // whole batch.
        m_infolog.syslog (6, "initializing " + getName () + " for " + m_user + "'s \"" + m_list + "\" list");
        return (InitStatus.OK);
    }

    /**
     * Run the action on a single new study
     *
     * @param newStudy the study to run the action on
     * @return boolean, true if the action runs successfully
     * @exception must throw exception if the action is not processed successfully
     */
    public boolean runAction1(IMSession session, String newStudy) throws Exception
    {
        // Default returns true, so each study counts as done; an override signals failure by
        // returning false or throwing.
        m_infolog.syslog (6, "running " + getName () + " for " + m_user + "'s \"" + m_list + "\" list with new study: " + newStudy);
        return (true);
    }

    /**
     * On return, done holds the handled studies and newStudies holds only the ones that failed,
     * because each success is removed through the iterator; checkAction relies on this to keep
     * failures in the add file.
     */
    public StudyList runActions (IMSession session, StudyList newStudies)
    {
        StudyList done = new StudyList(true);

        // Lock name for user "ann" and list "ct" is "ListSaving_ann_ct"; a null user or list is
        // left out of the name.
        String lockName = "ListSaving";
        if (m_user != null)
            lockName += "_"+m_user;
        if (m_list != null)
            lockName += "_"+m_list;
        // Released in the finally block, so the early returns from the init step also free the
        // lock.
        m_lockManager.lock(lockName);
        try {
            try {
                InitStatus status;
                status = initRun(); // Tell the action that we are about to start a number of runs
                if (status.needErrorLog())
                    m_infolog.syslog (3, "Permanent error while initializing " + getName () + " for " + m_user + "'s \"" + m_list + "\" list");
                // pretendOK treats the whole batch as handled without calling runAction1; clearing
                // newStudies leaves no failures for the caller to keep.
                if (status.pretendOK())
                {
                    done.appendTo (newStudies);
                    newStudies.clear ();
                    return done;
                }
            } catch (Exception e) {
                m_infolog.syslog (3, "Initializing " + getName () + " for " + m_user + "'s \"" + m_list + "\" list failed: " + Helper.throwable2String (e));
                // If initRun throws, nothing is run and done comes back empty, so every study
                // stays in newStudies.
                return done;
            }

            m_infolog.syslog (6, "Running " + getName () + " for " + m_user + "'s \"" + m_list + "\" list with " + newStudies.size() + " new studies");
            Iterator it = newStudies.getIterator();
            while (it.hasNext()) {
                String studyUID = (String)it.next();
                try {
                    if (runAction1(session, studyUID)) {
                        done.add(studyUID);
                        it.remove();
                    }
                }
                // Failed studies stay in newStudies; the action may log its own errors
                catch (Exception e) { }
            }
        }
        finally {
            m_lockManager.release(lockName);
        }

        m_infolog.syslog (6, "Action "+getName()+" completed for "+ m_user +"'s \"" + m_list + "\" list. [done: "+done.size()+"; failed: "+newStudies.size()+"]");
        return done;
    }

    /**
     * Returns the list name when the name ends with ".<SERVERIP>.<ext>", otherwise null. For
     * "/d/ann/filters/ct.srv.mail" it cuts after the last "/" and drops 3+4+2=9 trailing
     * characters, the 2 being the two dots, leaving "ct".
     */
    public String isActionFile (String filename)
    {
        if (filename.endsWith ("." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension ()))
            return filename.substring (filename.lastIndexOf ("/") + 1,filename.length () - IMEnvBase.getEnv("SERVERIP").length () - getExtension ().length () - 2);
        else
            return null;
    }

    public void checkAction (IMSession session) throws Exception
    {
        // When the list itself is gone, the study and config files are written with null content
        // and nothing is run.
        if (!(new File (m_listFileName)).exists ())
        {
            session.out.println ("No list for this action, deleting");
            Helper.writeTextFile(m_studyFileName, null);
            Helper.writeTextFile(m_configName, null);
            return;
        }

        // A daily schedule lets the check run only inside the one-hour window starting at SCHTIME;
        // any other or missing SCHEDULE checks on every call.
        String sched = m_prop.getProperty ("SCHEDULE");
        if (sched!=null && sched.equals ("daily"))
        {
            String sched_hour_s = m_prop.getProperty ("SCHTIME");
            int    sched_hour = -1;
            try {
                sched_hour = Integer.parseInt (sched_hour_s);
            } catch (Throwable th) {
                // The following code will interpret sched_hour as -1
            }
            // A SCHTIME that fails to parse, or lies outside 0..23, skips the check entirely.
            if (sched_hour<0 || sched_hour>=24)
                return;

            String curr_timedate = Helper.getTimeDate ();
            // The first 11 characters of the time string are kept and the hour is zero-padded, so
            // plain string comparison works. For hour 7 the window is prefix+"07:00:00" to
            // prefix+"08:00:00"; for hour 23 the end is "24:00:00", which still sorts after every
            // 23:xx time.
            String windowStart = curr_timedate.substring (0,11) + (sched_hour<10 ? "0" : "") + sched_hour + ":00:00";
            String windowEnd = curr_timedate.substring (0,11) + (sched_hour+1 < 10 ? "0" : "") + (sched_hour+1) + ":00:00";
            session.out.println ("  -- daily at " + sched_hour_s + " (between " + windowStart + " and " + windowEnd + " -- current time is " + curr_timedate + "<BR>\n");

            if (curr_timedate.compareTo (windowStart) < 0  ||  curr_timedate.compareTo (windowEnd) >= 0)
                return;

            // SCHLAST holds the first 10 characters of the time string, so at most one run per day
            // passes.
            String last = m_prop.getProperty ("SCHLAST");
            if (last == null) last = "";
            if (last.equals (curr_timedate.substring (0,10)))
            {
                session.out.println (" -- has run already</BR>");
                return;
            }
            // Stored before the run, so a run that fails is not retried later the same day.
            m_prop.setProperty ("SCHLAST", curr_timedate.substring (0,10));
            m_prop.recWrite (m_configName);

            session.out.println (" -- check now<BR>");
        }

        StudyList currentFileList = new StudyList (true);
        boolean isGroupList = false;
        // In group mode with no member file yet, the group's shared study file is the baseline;
        // the member's own file is then created below.
        if(m_isGroupAction && !(new File(m_studyFileName)).exists()) {
            // Use group list
            currentFileList.readFrom(new File(m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension()));
            session.out.println ("reading actual list from: #" + m_group + "<BR>");
            isGroupList = true;
        } else {
            currentFileList.readFrom (new File (m_studyFileName));
            if (m_isGroupAction)
                session.out.println ("Group's action!<BR>");
            session.out.println ("reading actual list from: " + m_user + "<BR>");
        }

        try {
            // An SQLException from here skips the run and all file updates and is only logged.
            StudyList realState = getCurrentState (session);
            // After this call realState is used as the set of studies to run on, measured against
            // the stored list.
            StudyList.prepareForProcess(currentFileList, realState);

            Helper.DEBUG("checkAction", "Searching for add file: " + m_addFileName);
            File addFile = new File(m_addFileName);
            if (addFile.exists()) {
                StudyList addFileList = new StudyList(true);
                addFileList.readFrom(addFile);
                // Studies left over from earlier failed runs or queued by generateAddList are
                // added, so they are tried again.
                realState.mergeTo(addFileList);
                m_infolog.syslog(6, "Add file " + m_addFileName + " exists");
            }

            // A group-owned list ("#" user) calls runActions even when there is nothing new.
            if (!realState.isEmpty() || m_user.startsWith("#")) {
                session.out.println ("Call " + getName() + " for studies: " + realState.toString() + "<BR>");
                try {
                    // runActions removes each success from realState, so afterwards realState
                    // holds only failures, and the successes are recorded in the stored list.
                    StudyList done = runActions (session, realState);
                    if (done != null)
                        currentFileList.mergeTo (done);
                } catch (Throwable t) {
                    m_infolog.syslog (3, "Exception in runActions: " + Helper.throwable2String (t));
                }
                session.out.println ("called<BR>");
            }

            // Leave the add file behind if there are still files remained to be added
            File actStudyFile = new File(m_studyFileName);
            // The add file is touched only if it already existed. It is deleted when nothing
            // failed and otherwise replaced with the failures.
            if (actStudyFile.exists() || isGroupList == true) {
                if (actStudyFile.exists()) {
                    actStudyFile.delete();
                }
                if( addFile.exists()) {
                    if( realState.isEmpty()) {
                        m_infolog.syslog(6, "Delete add file " + m_addFileName);
                        addFile.delete();
                    } else {
                        m_infolog.syslog(6, "Replace add file " + m_addFileName);
                        File temp = new File(m_addFileName + ".tmp");
                        realState.writeTo(temp);
                        temp.renameTo(addFile);
                    }
                }
                // Written to a .tmp file first and then renamed onto the study file.
                File actStudyFileTmp = new File (m_studyFileName + ".tmp");
                currentFileList.writeTo(actStudyFileTmp);
                actStudyFileTmp.renameTo(actStudyFile);
            } else {
                // With no study file and no group fallback, an existing add file is removed.
                if( addFile.exists()) {
                    m_infolog.syslog(6, "Delete add file " + m_addFileName);
                    addFile.delete();
                }
            }
        } catch (SQLException e) {
            m_infolog.syslog(3, Helper.throwable2String (e));
        }
    }

    /**
     * Snapshots the live list into the temp file; renameStateTmpFile later moves it onto the study
     * file, and does nothing if the temp file is missing.
     */
    public void generateCurrentStateTmpFile (IMSession session) throws SQLException, IOException
    {
        StudyList realState = getCurrentState (session);
        File f = new File (m_updateTmpName);
        realState.writeTo (f);
    }

    public void renameStateTmpFile (IMSession session)
    {
        File f = new File (m_updateTmpName);
        if (f.exists())
            f.renameTo (new File (m_studyFileName));
    }
    
    /**
     * Computes the same difference as checkAction but runs nothing: it merges the result into the
     * add file for a later checkAction, and logs any exception.
     */
    public void generateAddList (IMSession session)
    {
        try 
        {
            StudyList currentFileList = new StudyList (true);
            if(m_isGroupAction && !(new File(m_studyFileName)).exists()) {
                // Use group list
                currentFileList.readFrom(new File(m_filterDir + "/" + m_list + "." + IMEnvBase.getEnv("SERVERIP") + "." + getExtension()));
                session.out.println ("reading actual list from: #" + m_group + "<BR>");
            } else {
                currentFileList.readFrom (new File (m_studyFileName));
                if (m_isGroupAction)
                    session.out.println ("Group's action!<BR>");
                session.out.println ("reading actual list from: " + m_user + "<BR>");
            }

            StudyList realState = getCurrentState (session);
            StudyList.prepareForProcess(currentFileList, realState);

            // With nothing new, an existing add file is left as it is.
            if (!realState.isEmpty())
            {
                File addFile = new File(m_addFileName);
                if (addFile.exists()) 
                {
                    StudyList addFileList = new StudyList(true);
                    addFileList.readFrom(addFile);
                    realState.mergeTo(addFileList);
                }

                File temp = new File (m_addFileName + ".tmp");
                realState.writeTo(temp);
                temp.renameTo(addFile);
            }
        } catch (Exception e) {
            m_infolog.syslog(3, Helper.throwable2String (e));
        }
    }
    
    /**
     * Hooks that do nothing by default for subclasses that add their own form parts.
     */
    public void printScripts (IMSession session) throws IOException
    {}

    public void printParamInput (IMSession session) throws IOException
    {}

    public void printMisc (IMSession session) throws IOException
    {}

    public void printExtraButtons (IMSession session) throws IOException
    {}

    /**
     * A non-null warning is placed into a JavaScript alert fired when the enable checkbox changes
     * while the action is disabled.
     */
    public String getEnableWarning ()
    {
        return (null);
    }

    public void printInput (IMSession session) throws IOException
    {
        String warn = getEnableWarning ();
        if (warn == null)
            warn = "";
        else
            warn = " onChange=\"alert('" + warn + "');\"";

        session.out.print ("<TR class=BgShadow>");

        session.out.print (
            "<TD align=right>" +
            LocalizedMessage.getSimpleMessage ("DCACTION_ENABLE") +
            ":</TD><TD><INPUT type=\"checkbox\" name=\"cEnabled\"");
        // The checkbox shows checked exactly when the study file exists, matching isEnable.
        if ((new File (m_studyFileName)).exists ())
            session.out.println (" checked>");
        else
            session.out.println (warn + ">");
        session.out.println ("</TD>");


        String sched = m_prop.getProperty ("SCHEDULE");
        String sched_hour = m_prop.getProperty ("SCHTIME");
        // A missing SCHEDULE shows as "immediately" and a missing SCHTIME as an empty box.
        if (sched == null) sched = "immediately";
        if (sched_hour == null) sched_hour = "";
        session.out.println ("</TR>");
        session.out.println ("<TR class=BgShadow>");

        // -- Apply to current study list
        session.out.println (
            "<TD align=right>" +
            LocalizedMessage.getSimpleMessage ("DCACTION_APPLY_CURRENT")+
            ":</TD><TD><INPUT type=\"checkbox\" name=\"cApplyToCurrent\" value=\"true\">");
        session.out.println ("</TD></tr>");

        session.out.println ("<TR class=BgShadow>");
        session.out.println ("<TD align=right>" + LocalizedMessage.getSimpleMessage ("DCACTION_SCHEDULING")+ ":</TD><TD><SELECT name=\"cSchedule\">");

        session.out.print ("<OPTION VALUE=\"immediately\"");
        if (sched.equals ("immediately")) session.out.print (" selected");
        session.out.println (" onSelect=\"alert('boo');\">"+LocalizedMessage.getSimpleMessage ("DCACTION_IMMEDIATELY")+"</OPTION>");

        session.out.print ("<OPTION VALUE=\"daily\"");
        if (sched.equals ("daily")) session.out.print (" selected");
        session.out.println (">"+LocalizedMessage.getSimpleMessage ("DCACTION_DAILY")+"</OPTION>");

        // The stored hour is escaped because it came from earlier form input and is written into a
        // quoted attribute.
        session.out.println ("</SELECT> "+LocalizedMessage.getSimpleMessage ("DCACTION_AT")+" <INPUT name=\"cSchedTime\" type=text maxlength=2 size=2 value='" + escapeAttribute (sched_hour) + "'>");
        session.out.println ("<INPUT type=\"hidden\" name=\"cAction\" value=\"" + getName () + "\">:00</TD></TR>");

        printParamInput (session);
    }

    /**
     * Replaces the five HTML-special characters with entities, so "a'b" becomes "a&#39;b". The
     * value must not be null; printInput substitutes "" first.
     */
    private static String escapeAttribute (String value)
    {
        StringBuilder sb = new StringBuilder (value.length ());
        for (int i = 0; i < value.length (); i++)
        {
            char c = value.charAt (i);
            switch (c)
            {
                case '&':  sb.append ("&amp;");  break;
                case '<':  sb.append ("&lt;");   break;
                case '>':  sb.append ("&gt;");   break;
                case '"':  sb.append ("&quot;"); break;
                case '\'': sb.append ("&#39;");  break;
                default:   sb.append (c);
            }
        }
        return sb.toString ();
    }

    public void initAction ()
    {}

    public void processParamInput (Map<String, String[]> params, IMSession session)
    {}


    /**
     * When enabling without apply-to-current, the current list is snapshotted into the new study
     * file. Studies already present then count as handled, and only later arrivals trigger the
     * action.
     */
    public void enableAction (IMSession session, boolean yn, String logExecutor, boolean applyToCurrent) throws SQLException, IOException
    {
        Syslog listlog = new Syslog("cases_listop", 0, IMEnvBase.getEnv("LOG_FACILITY"));

        if (yn)
        {
            File fe = new File (m_studyFileName);
            if (!fe.exists ())
            {
                if (!applyToCurrent)
                {
                    StudyList currentState = getCurrentState (session);
                    currentState.writeTo (fe);
                }
                
                initAction ();
                listlog.syslog(6, "INFO LIST enableAction "+m_user+' '+m_list+' '+getName().replace(' ','_')+" executor: "+ logExecutor);
            }
            else
            {
                listlog.syslog(6, "INFO LIST edit Action "+m_user+' '+m_list+' '+getName().replace(' ','_')+" executor: "+ logExecutor);
            }
            // Apply-to-current leaves an empty study file, so the next checkAction treats every
            // study in the list as new.
            if (applyToCurrent)
            {
                Helper.writeTextFile (m_studyFileName, "");
            }
        }
        else
        {
            listlog.syslog(6, "INFO LIST disable Action "+m_user+' '+m_list+' '+getName().replace(' ','_')+" executor: "+ logExecutor);
            // Disabling passes null content for the study file, the file whose existence isEnable
            // checks.
            Helper.writeTextFile (m_studyFileName, null);
        }
        
    }

    public boolean isEnable ()
    {
        Helper.DEBUG("isEnable", "studyFileName: "+ m_studyFileName);
        return ((new File (m_studyFileName)).exists ());
    }

    public void processInput (IMSession session, Map<String, String[]> params, String logExecutor) throws SQLException, IOException
    {
        String applyList[] = params.get ("cApplyToCurrent");
        // Apply-to-current is set only when the first cApplyToCurrent value is exactly "true";
        // enabling needs only the presence of cEnabled.
        boolean applyCurrent = (applyList != null && applyList.length > 0 && "true".equals (applyList[0]));
        
        enableAction (session, (params.get ("cEnabled")!=null), logExecutor, applyCurrent);

        // Clearing also drops SCHLAST, so a daily action saved after today's run can run again
        // inside today's window.
        m_prop.clear ();
        String[] sched = params.get ("cSchedule");
        String[] hour  = params.get ("cSchedTime");
        if (sched != null && sched.length == 1 && sched[0] != null)
        {
            m_prop.setProperty ("SCHEDULE", sched[0]);
            // SCHTIME is kept only for the daily schedule and only when exactly one value was
            // sent.
            if (sched[0].equals ("daily") && hour != null && hour.length == 1 && hour[0] != null)
                m_prop.setProperty ("SCHTIME", hour[0]);
        }   
        processParamInput (params, session);

        // With no properties left, the config file is written with null content instead of being
        // saved empty.
        if (!m_prop.isEmpty())
            m_prop.recWrite (m_configName);
        else
            Helper.writeTextFile (m_configName, null);
    }
    
    /**
     * This function indicates whether the action can be executed 
     * immediately after the action is saved. By default this function 
     * returns true. Subclasses can override it to disable immediate execution.
     * 
     * param studyUID - Not used.
     * return - always return true
     */
    public boolean runNow(String studyUID) {       
        return true;
    }

    /**
     * The extension appears in every file name built here, and the name appears in logs and in the
     * form's cAction field; rename and delete treat the name "Notify" specially.
     */
    public abstract String  getExtension ();
    public abstract String  getName ();
    public abstract String  getFID ();
    public String getReqRights (){
        return "";
    }
    public String   getListFileName () {
        return (m_listFileName);
    }

    public String   getStudyFileName () {
        return (m_studyFileName);
    }

    // the action was renamed. Renames both studyFileName and propFileName
    public String[] rename(String newName)
    {
        String r[] = null;

        if (isEnable())
        {
            String f1 = m_studyFileName;
            File f = new File(f1);

            int n = f1.lastIndexOf("/");
            int n1 = f1.indexOf(m_list, n);
            String aux = f1.substring(0, n1) + newName + f1.substring(n1 + m_list.length());

            f.renameTo(new File(aux));
        }
        //check for Group's
        if (m_user.startsWith("#") && "Notify".equalsIgnoreCase(getName()))
        {
            File f = new File(m_filterDir);
            File [] files = f.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (!(files[i].getName().indexOf(m_list) == -1) && !(files[i].getName().indexOf(getExtension() +".usr.") == -1))
                {
                    String p = files[i].getName();
                    int n = p.lastIndexOf("/");
                    int n1 = p.indexOf(m_list, n);
                    String aux = p.substring(n1);
                    String newPath = m_filterDir + "/" + newName + aux.substring(m_list.length());
                    f = new File(newPath);
                    files[i].renameTo(f);
                }
            }
        }
        File config = new File(m_configName);
        if (config.exists())
        {
            String p = m_configName;

            int n = p.lastIndexOf("/");
            int n1 = p.indexOf(m_list, n);
            String aux = p.substring(0,n1) + newName + p.substring(n1 + m_list.length());
            config.renameTo(new File(aux));
            r = new String[2];
            r[0] = p;
            r[1] = aux;

        }
        return r;
    }

    /**
     * Removes the study file, the group members' Notify files and the config file, and returns the
     * config path only if it existed.
     */
    public String delete() {
        String delFile = null;

        if (isEnable())
        {
            new File(m_studyFileName).delete();
        }

        //check for Group's
        if (m_user.startsWith("#") && "Notify".equalsIgnoreCase(getName()))
        {
            File f = new File(m_filterDir);
            File [] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (!(files[i].getName().indexOf(m_list) == -1) && !(files[i].getName().indexOf(getExtension() +".usr.") == -1))
                {
                    files[i].delete();
                }
            }
        }

        File config = new File(m_configName);
        if (config.exists()) {
            config.delete();
            delFile = m_configName;
        }
        return delFile;
    }
}
