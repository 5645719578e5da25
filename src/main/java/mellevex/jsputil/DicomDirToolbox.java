package mellevex.jsputil;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.exception.IMSambaAuthRequiredException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.MultipartRequest;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.Cookie;

/**
 * Toolbox class for DICOMDIR processing.
 */
public class DicomDirToolbox
{
  /** Default buffer size in bytes for compression, etc...*/
  final static int BUFFER_SIZE = 4096;

  /**
   * Basically do a redirect to the same page, but making sure the action in question
   * is not re-processed (by removing certain parameters.)
   */
  public static void doRedirection(IMSession session, String text, long millisBeforeRedirect)
                                                                           throws IOException
  {
    // The page submits a hidden form after the given delay in milliseconds, so the browser reposts
    // the same request instead of reloading it with the action still in place.
    session.out.println("<html><body onLoad=\"setTimeout('self.document.redirectForm.submit()', " +
                            millisBeforeRedirect + ")\">" +
                        "<center><br><br><h3>" + text + "</h3></center>\n");

    session.out.println("<form name=\"redirectForm\" method=post>\n");

    // Every request parameter except cOper and cGr is passed on as a hidden field, so the
    // redirected request carries the same state but does not repeat the operation or its group
    // list.
    session.out.println(new IMRequest(session.request).passAsFormExcept("cOper,cGr"));

    session.out.println("</form>\n");

    session.out.println("\n</body></html>");
  }

  /**
   * Get the browser view for the requested folder.  The resulting view is
   * basically the current path line and a dropdown with the sub-directories
   * of the requested folder.
   * The contents of the selected directory is not directly part of the returned
   * html.
   */
  public static String getBrowserView(IMSession session, String rootDir, String reqDir)
  {
    StringBuffer sb = new StringBuffer("");

    // The share name in rootDir becomes a local path here. Trailing slashes are stripped so that
    // appending reqDir, which always starts with "/", gives exactly one separator between the two.
    String mountPoint = getMountPoint(session, rootDir);
    while( mountPoint.endsWith("/") )
      mountPoint = mountPoint.substring(0, mountPoint.length() -1);

    // After this block reqDir either is empty (the share root) or starts with "/" and has no
    // trailing "/". For example, "a/b/" becomes "/a/b" and "/" becomes "".
    if( ! reqDir.startsWith("/") )
      reqDir = "/" + reqDir;
    while( reqDir.endsWith("/") )
      reqDir = reqDir.substring(0, reqDir.length() - 1);

    sb.append("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">\n");

    sb.append("<form method=get name=\"browserForm\">\n");
    sb.append("<input type=hidden name=\"cSubDir\" value=\"/\">\n");
    sb.append("<input type=hidden name=\"cContext\" value=\"" +
              htmlEncode(session.imRequest.m_context) + "\">\n");
    sb.append("</form>\n");

    sb.append("<TR class=BgShadow>\n");
    sb.append("<TD width=\"100%\"><BR><TABLE border=0 width=\"100%\"><TR>\n");


    //------ Display the directory line
    sb.append("<TD>&nbsp;&nbsp;<nobr><b>//" +
              (reqDir.length()>0?getBrowserDirLine(rootDir, "/"):htmlEncode(rootDir)) +
              "</b><i>\n");

    // Each path part except the last becomes a link to its own prefix path. For "/a/b/c", "a"
    // links to "/a", "b" links to "/a/b", and "c" stays plain text.
    StringTokenizer st = new StringTokenizer(reqDir, "/");
    String theDir = "";
    while( st.hasMoreTokens() )
    {
      String tmpDir = st.nextToken();
      theDir += "/" + tmpDir;
      if( st.hasMoreTokens() )
        sb.append("/" + getBrowserDirLine(tmpDir, theDir));
      else
        sb.append("/" + htmlEncode(tmpDir));
    }

    sb.append("</i></nobr></TD>\n");
    //------

    //---- Scan dir for subdirectories
    String subDirs[];
    List lstDir = new ArrayList();
    File theRoot = new File(mountPoint + reqDir);
    boolean isDICOMDIR_present = false;
    // Listing is allowed only when the target resolves inside the mount point, so a reqDir
    // containing ".." or a symlink cannot move the listing outside the share. An empty mount point
    // falls back to "/" as the base.
    if(isInside(new File(mountPoint.length()>0?mountPoint:"/"), theRoot) &&
       theRoot.isDirectory())
    {
      subDirs = theRoot.list();
      // File.list() returns null on an I/O error or when the path is not a directory. In that case
      // the directory is treated as empty.
      if( subDirs!=null )
      {
        for(int i=0; i<subDirs.length; i++)
        {
          // The DICOMDIR file is matched without regard to case. Its presence alone is enough to
          // suppress the "empty" message even when there are no subdirectories.
          if(subDirs[i].toLowerCase().equals("dicomdir"))
            isDICOMDIR_present = true;
          if( new File(mountPoint + reqDir + "/" + subDirs[i]).isDirectory() )
            lstDir.add(subDirs[i]);
        }
      }
    }

    // The dropdown is written only when there is at least one subdirectory to choose.
    if(!lstDir.isEmpty())
    {
      sb.append("<TD>\n");
      sb.append("<form method=get action=\"/archive/dicomdir.jsp\" name=\"chDirForm\">\n");
      sb.append("<SELECT NAME=\"cSubDir\" onChange='self.document.chDirForm.submit();'>\n");

      sb.append("<option value=\"\" selected>" +
                LocalizedMessage.getSimpleMessage("MELLEVEX_JSPUTIL_DICOMDIRTOOLBOX_SELECT_SUBDIR") +
                "\n");

      for( int i=0; i<lstDir.size(); i++)
      {
        String tmpDir = (String)lstDir.get(i);
        sb.append("<option value=\"" + htmlEncode(reqDir + "/" + tmpDir) + "\">" +
                  htmlEncode(tmpDir) + "\n");
      }

      sb.append("</select>\n");

      sb.append("<input type=hidden name=\"cContext\" value=\"" +
                htmlEncode(session.imRequest.m_context) + "\">\n");

      sb.append("</form>\n");
      sb.append("</TD>\n");
    }

    sb.append("</tr></table><br></td></tr></table>\n");

    // The "empty" box appears only when there is neither a subdirectory to enter nor a DICOMDIR to
    // import.
    if( lstDir.isEmpty() && !isDICOMDIR_present )
    {
      sb.append("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">\n");
      sb.append("<TR class=BgShadow>\n");
      sb.append("<TD width=\"100%\"><center><H1>" +
                LocalizedMessage.getSimpleMessage("MELLEVEX_JSPUTIL_DICOMDIRTOOLBOX_EMPTY") +
                "</H1></center>\n");
      sb.append("</td></TR></table>\n");
    }

    return sb.toString();
  }

  /** Builds a link which submits the browser form with the given directory. */
  private static String getBrowserDirLine(String lineName, String theDir)
  {
    // The directory goes into a single-quoted JavaScript string inside an HTML attribute, so it is
    // JS-escaped. The visible name is HTML-escaped separately.
    return "<a href=\"JavaScript:self.document.browserForm.cSubDir.value='" +
           jsEncode(theDir) + "';self.document.browserForm.submit();\">" +
           htmlEncode(lineName) + "</a>\n";
  }

  /** Checks whether the given file lies within the given base directory. */
  private static boolean isInside(File base, File file)
  {
    try
    {
      // Canonical paths resolve "..", "." and symbolic links before the two paths are compared. An
      // unresolvable path makes the method return false.
      String basePath = base.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      if( filePath.equals(basePath) )
        return true;
      // The separator is appended before the prefix test so that a sibling sharing a name prefix
      // is not counted as inside. For example, "/mnt/cdrom2" is not inside "/mnt/cd".
      if( !basePath.endsWith(File.separator) )
        basePath += File.separator;
      return filePath.startsWith(basePath);
    }
    catch( IOException e )
    {
      return false;
    }
  }

  /** Escapes text for use in HTML content or attribute values. */
  private static String htmlEncode(String s)
  {
    // A null input is encoded as the text "null" rather than throwing.
    s = String.valueOf(s);
    StringBuffer sb = new StringBuffer(s.length());
    for( int i=0; i<s.length(); i++ )
    {
      char c = s.charAt(i);
      switch( c )
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Escapes text for use inside a quoted JavaScript string in a link. */
  private static String jsEncode(String s)
  {
    s = String.valueOf(s);
    StringBuffer sb = new StringBuffer(s.length());
    for( int i=0; i<s.length(); i++ )
    {
      char c = s.charAt(i);
      if( Character.isLetterOrDigit(c) || "/._- ".indexOf(c) >= 0 )
        sb.append(c);
      else
      {
        String hex = Integer.toHexString(c);
        sb.append("\\u");
        for( int k=hex.length(); k<4; k++ )
          sb.append('0');
        sb.append(hex);
      }
    }
    return sb.toString();
  }

  /**
   * This method returns { hostName, workGroupName} pair retrieved from the given IP addr.
   * @throws <b>IMException</b> if the program failed to retrieve the data.
   */
  public static String[] getHostProps(String ipAddr) throws IMException
  {
    // Both values default to "" so that callers get empty strings, never null, for any key missing
    // from the output.
    String[] retVal = new String[2];
    retVal[0] = "";
    retVal[1] = "";

    // Get hostname / workgroup name to pass to the asr
    String hostnamePlusWGname[] = new String[4];
    hostnamePlusWGname[0] = IMEnvBase.getEnv("ASROOT");
    hostnamePlusWGname[1] = "remotedir.asr";
    hostnamePlusWGname[2] = "gethostbyip";
    hostnamePlusWGname[3] = ipAddr;

    String[] enviro = new String[2];
    enviro[0] = "HOME=" + IMEnvBase.getEnv("HOME");
    enviro[1] = "USER=" + IMEnvBase.getEnv("USER");

    RunCommandResult rcr = Helper.runCommandEx(hostnamePlusWGname, enviro);
    // A nonzero exit is an error. A zero exit with unrecognised output returns two empty strings
    // instead.
    if( rcr.getExitCode() != 0 )
      throw new IMException("getHostByIP failed for " + ipAddr + ": " +
                            rcr.getExitCode() + "_" + rcr.getError() + "_" +
                            rcr.getOutput() + " \"" + hostnamePlusWGname[0] + "\"");

    // The output is read as one "key=value" per line, with keys matched case-insensitively. A line
    // without a value is skipped. Because "=" is the delimiter, a value is cut at its first "=".
    StringTokenizer st = new StringTokenizer(rcr.getOutput(), "\n");
    while( st.hasMoreTokens() )
    {
      StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
      if( st2.hasMoreTokens() )
      {
        String token = st2.nextToken().toLowerCase();
        if( st2.hasMoreTokens() )
        {
          if( "hostname".equals(token) )
            retVal[0] = st2.nextToken();
          else if( "workgroup".equals(token) )
            retVal[1] = st2.nextToken();
        }
      }
    }

    return retVal;
  }

  /**
   * Helper method to return the samba {username, password} pair from the cookies.
   * If shareName is not null, the name and password of the share is
   * returned if there is any, otherwise the general pair.
   */
  public static String[] getAuthInfo(IMSession session, String shareName)
  {
    String retVal[] = {"", ""};
    Cookie[] cookies = session.request.getCookies();

    // Cookie names depend on the share, for example "samba_X_auth_name" for share X. A null or
    // empty share uses the general "samba_auth_" names. The names themselves are passed through
    // Helper.encodeByRty before comparison.
    String sambaName = "samba_auth_";
    if( shareName != null && shareName.length() > 0 )
      sambaName = "samba_" + shareName + "_auth_";

    String mySambaName = Helper.encodeByRty(sambaName + "name");
    String mySambaPass = Helper.encodeByRty(sambaName + "pass");

    if( cookies != null )
    {
      // If a cookie name appears more than once, the last matching cookie wins.
      for( int i=0; i<cookies.length; i++)
      {
        if( mySambaName.equals(cookies[i].getName()) )
          retVal[0] = Helper.decodeByRty(cookies[i].getValue());
        if( mySambaPass.equals(cookies[i].getName()) )
          retVal[1] = Helper.decodeByRty(cookies[i].getValue());
      }
    }

    // If nothing was found for the share, fall back to the general name/password
    if( retVal[0].equals("") && retVal[1].equals("") &&
        ! "samba_auth_".equals(sambaName) )
    {
      // The recursion stops after one step, because the empty share name maps to "samba_auth_",
      // which fails the condition above. The fallback happens only when both name and password are
      // empty for the share.
      return getAuthInfo(session, "");
    }

    return retVal;
  }

  /**
   * Utility method to get the list of shared directories on the client.
   * @exception <b>IMSambaAuthRequired</b> if the user is not allowed to enumerate the
   *           shares (i.e. he needs to supply username/password)
   * @exception <b>IMException</b> if there is a network or other problem with the client
   * @return the list of sharenames with the mount point in (name, mountPoint) pairs.
   */
  public static IMProperties getSambaShares(IMSession session)
                                     throws IMSambaAuthRequiredException, IMException
  {
    IMProperties retVal = new IMProperties();

    String userPass[] = getAuthInfo(session, null);

    String userName = userPass[0];
    String password = userPass[1];

    String clientIP = session.request.getRemoteAddr();
    String hostPlusWG[] = getHostProps(clientIP);

    String hostName = hostPlusWG[0];
    String wgName = hostPlusWG[1];

    // There are six fixed arguments. Credentials are appended as two more only when both the user
    // name and the password are non-empty.
    int count = 6;
    if( userName!=null && userName.length()>0 && password!=null && password.length()>0 )
      count += 2;

    String retrieveSharesCommand[] = new String[count];
    retrieveSharesCommand[0] = IMEnvBase.getEnv("ASROOT");
    retrieveSharesCommand[1] = "remotedir.asr";
    retrieveSharesCommand[2] = "getsharelist";
    retrieveSharesCommand[3] = hostName;
    retrieveSharesCommand[4] = wgName;
    retrieveSharesCommand[5] = clientIP;
    if( count > 6 )
    {
      retrieveSharesCommand[6] = userName;
      retrieveSharesCommand[7] = password;
    }

    String[] enviro = new String[2];
    enviro[0] = "HOME=" + IMEnvBase.getEnv("HOME");
    enviro[1] = "USER=" + IMEnvBase.getEnv("USER");

    RunCommandResult rcr = Helper.runCommandEx(retrieveSharesCommand, enviro);
    // Authentication failures are recognised by these error strings before the exit code is
    // checked, so they raise the auth-required exception instead of the generic one.
    if( rcr.getError().indexOf("NT_STATUS_LOGON_FAILURE")>-1 ||
        rcr.getError().indexOf("NT_STATUS_ACCESS_DENIED")>-1 )
    {
      throw new IMSambaAuthRequiredException(null, session);
    }

    if( rcr.getExitCode() != 0 )
    {
      throw new IMException("Getting list of shares failed for an unknown reason.");
    }

    // Each output line is a share name, and every share maps to the same "/mnt/<clientIP>" value.
    StringTokenizer st = new StringTokenizer(rcr.getOutput(), "\n");
    while( st.hasMoreTokens() )
      retVal.setProperty(st.nextToken(), "/mnt/" + clientIP );

    return retVal;
  }

  /**
   * Get the configured local shares.
   * @return an IMProperties whose keys are the names of the shares and values
   *         are the mount points.  If nothing is configured, returns the
   *         default CD share.
   */
  public static IMProperties getLocalShares()
  {
    IMProperties retVal = new IMProperties();
    // The configured shares are read again from the file on every call. The CD default applies
    // only when nothing is configured.
    retVal.recRead(IMEnvBase.getEnv("ARCHIVE_VAR") + "/dicomMedia.cfg");
    if( retVal.isEmpty() )
      retVal.setProperty("CD", "/mnt/cdrom");

    return retVal;
  }

  /**
   * Checks to see if the given share name is a local mount.
   * @param shareName the name of the share that we want to check.
   * @return true if it is: false if not
   */
  public static boolean isShareLocal(String shareName)
  {
    return getLocalShares().containsKey(shareName);
  }

  /** Gets the mountpoint for the specified sharename */
  public static String getMountPoint(IMSession session, String shareName)
  {
    IMProperties ls = getLocalShares();
    // Local shares take precedence. Any other name is treated as a client share, and its mount
    // point follows the same "<clientIP>_<encoded share>" pattern that addMountPoint uses at
    // argument 5.
    String mountPoint = ls.getProperty(shareName);
    if( mountPoint != null )
      return mountPoint;

    String clientIP = session.request.getRemoteAddr();
    return "/mnt/" + clientIP + "_" + Helper.encodeByRty(shareName);
  }

  /**
   * This method adds the given shared directory of the client to the mount points.
   * @param session input params
   * @param shareName the name of the share that is to be added
   * @return null on success, otherwise an error message
   * @exception <b>IMException</b> if anything goes wrong
   */
  public static String addMountPoint(IMSession session, String shareName)
                                                   throws IMException
  {
    String clientIP = session.request.getRemoteAddr();
    String hostPlusWG[] = getHostProps(clientIP);
    String hostName = hostPlusWG[0];
    String wgName = hostPlusWG[1];
    String userPass[] = getAuthInfo(session, shareName);
    String userName = userPass[0];
    String password = userPass[1];

    // First delete the share in any case if exists
    String delCmd[] = new String[4];
    delCmd[0] = IMEnvBase.getEnv("ASROOT");
    delCmd[1] = "remotedir.asr";
    delCmd[2] = "delmountpoint";
    delCmd[3] = clientIP;
    String[] enviro = new String[2];
    enviro[0] = "HOME=" + IMEnvBase.getEnv("HOME");
    enviro[1] = "USER=" + IMEnvBase.getEnv("USER");
    // Any existing mount for this client is removed first, and the result is ignored, so a failed
    // deletion does not stop the new mount.
    Helper.runCommandEx(delCmd, enviro);


    // Now we add the share to current mount points.
    int count = 9;
    if( userName.length() > 0 )
      count += 2;

    String asrCommand[] = new String[count];
    asrCommand[0] = IMEnvBase.getEnv("ASROOT");
    asrCommand[1] = "remotedir.asr";
    asrCommand[2] = "addmountpoint";
    asrCommand[3] = clientIP;
    asrCommand[4] = "smb";
    asrCommand[5] = clientIP + "_" + Helper.encodeByRty(shareName);
    // Spaces in the share name are written as the octal escape \040 so the share path stays a
    // single token.
    asrCommand[6] = "//" + hostName + "/" + Helper.replace(shareName, " ", "\\040");
    asrCommand[7] = clientIP;
    asrCommand[8] = wgName;
    if( count > 9 )
    {
      asrCommand[9] = userName;
      asrCommand[10] = password;
    }

    RunCommandResult rcr = Helper.runCommandEx(asrCommand, enviro);

    if( rcr.getExitCode() != 0 )
    {
      StringBuffer sb = new StringBuffer("");
      // the password (index 10) is masked in the log
      for( int i=0; i<asrCommand.length; i++)
        sb.append((i == 10 ? "****" : asrCommand[i]) + " ");
      Helper.DEBUG("DicomDirToolbox:addMountPoint", "command\"" + sb +
                   "\" returned " + rcr.getExitCode() + " (" + rcr.getError() + "_" +
                   rcr.getOutput() + ")");
      String errMsg = rcr.getError();
      // Authentication errors throw. Other failures are returned as a message, and null means
      // success.
      if( errMsg!=null &&
          (errMsg.indexOf("NT_STATUS_LOGON_FAILURE")!=-1||
           errMsg.indexOf("NT_STATUS_ACCESS_DENIED")!=-1 ) )
      {
        throw new IMSambaAuthRequiredException(shareName, session);
      }
      else if( errMsg!=null &&
          errMsg.indexOf("Can't list remote directory!")>-1 )
        return "Can't list directory! <br>\n" +
               "Possible reason: no media in removabe device.";
      else if( errMsg!=null && errMsg.length()>0 )
      return "Mounting share failed: \n" + errMsg;
      return "Mounting share failed for an unknown reason.";
    }

    return null;
  }

  /** Returns the majority of the code for the mode selector dropdown */
  public static String getModeSelect(IMSession session, String mode, String additionalParams)
                   throws IOException
  {
    StringBuffer sb = new StringBuffer();

    sb.append("<nobr><font size=\"4\">");
    sb.append(LocalizedMessage.getSimpleMessage("MELLEVEX_JSPUTIL_DICOMDIRTOOLBOX_SEARCH_ON"));
    // The indexes 0 and 1 in the handler match the order of the Server and Client options written
    // below. additionalParams is appended as-is to both URLs.
    sb.append(": <select name=\"cMode\" onchange='if( selectedIndex == 0 ) ");
    sb.append("document.location.href=\"/archive/dicomdir.jsp?cMode=Server");
    if( additionalParams!=null )
      sb.append(additionalParams);
    sb.append("\"; else if( selectedIndex == 1 ) ");
    sb.append("document.location.href=\"/archive/dicomdir.jsp?cMode=Client");
    if( additionalParams!=null )
      sb.append(additionalParams);
    sb.append("\";'>");

    sb.append( "<option value=\"0\"" +
      ("Server".equals(mode)?" selected ":"") + ">" +
      LocalizedMessage.getSimpleMessage("GENERIC_SERVER", true) );
    sb.append( "<option value=\"1\"" +
      ("Client".equals(mode)?" selected ":"") + ">" +
      LocalizedMessage.getSimpleMessage("GENERIC_CLIENT", true) );

    sb.append("</select></font></nobr>");

    return sb.toString();
  }

  /**
   * Starts the import command.
   * @param session the standard input params
   * @param imgDirs the directories to be imported
   * @param destination the destination passed to the import script
   * @param flag if true, the "-d" option is passed to the import script
   */
  public static void startImporting(IMSession session,
                                    String[] imgDirs,
                                    String destination,
                                    boolean flag )
               throws IOException
  {
    List params = new ArrayList();
    // The script arguments are, in order: the optional "-d", the destination, and then every image
    // directory.
    params.add(IMEnvBase.getEnv("CD_HOME") + "/ddimport0.sh");
    if ( flag )
        params.add("-d");
    
    params.add(destination);

    for( int i=0; i<imgDirs.length; i++ )
    {
      // When a user is registered, that user's ID is written into .info/user of each directory's
      // repository location before the import starts.
      if( session.regID!=null )
      {
        String locMed = RepositoryHandler.createLocation(RepositoryHandler.DATA, imgDirs[i], false);
        if( locMed!=null )
          Helper.writeTextFile(locMed +"/.info/user", session.regID );
      }
      params.add( imgDirs[i] );
    }


    Helper.DEBUG("dicomdir.jsp", "command:" +
                 Helper.toString(params));

    Helper.runCommand( (String[]) params.toArray(new String[0]), null );
  }

  /**
   * Compresses a dicom study and uploads it to dotcom.
   * The study is contained in a local disk location and is described by
   * a subset of its files (which is in a DICOMDIR file).
   * @param localStudyLocation the study location
   * @param fileList the list of files in the DICOMDIR in absolute path rooted at
   *        localStudyLocation (separated by _one_ '\n').  The list does _NOT_ contain
   *        the path of DICOMDIR itself.
   * @param targetHub the target hub for uploading the compressed study.
   * @param groups the groups in which the study should be saved in repository (optional)
   * @return true if the compression and upload was successfull.
   */
  public static boolean compressAndUploadStudy(String localStudyLocation,
                                               String fileList,
                                               String targetHub,
                                               String groups[] ) throws IOException
  {
    // The DICOMDIR file itself is added to the front of the list, because fileList excludes it.
    String compressedFile = compressStudy(localStudyLocation, "DICOMDIR\n"+fileList);

    if( compressedFile==null )
      return false;

    try
    {
      return uploadStudy(compressedFile, targetHub, groups);
    }
    finally
    {
      new File(compressedFile).delete();
    }
  }

  /**
   * Compress file list.
   */
  public static String compressStudy(String studyLocMed,
                                   String fileList)
                                      throws IOException
  {
    // The archive is a temp file that is deleted when the JVM exits. The returned path stays valid
    // only until then.
    File zipFile = File.createTempFile("temp", null, null);
    zipFile.deleteOnExit();

    ZipOutputStream zos = new ZipOutputStream(
                            new BufferedOutputStream(
                              new FileOutputStream(zipFile)));

    BufferedInputStream bis = null;
    byte[] data = new byte[BUFFER_SIZE];
    String files[] = fileList.split("\n");

    try
    {
      for( int i=0; i<files.length; i++)
      {
        Helper.DEBUG("Adding: " + files[i]);

        // Empty entries appear for blank lines and for a trailing "\n", and these are skipped.
        if( files[i]==null || files[i].length()==0 || "\n".equals(files[i]) )
        {
          Helper.DEBUG("Skipping: " + files[i]);
          continue; // Skip over possible empty lines
        }


        //! We have to truly locate the file in
        //! the studyLocMed since the names in the
        //! list may differ in case from the real ones
        String currentDir = studyLocMed;
        boolean found = false;
        // The path is resolved one component at a time, accepting either "/" or "\" as a separator
        // and ignoring case. If any component is missing, the file is skipped rather than failing
        // the archive.
        StringTokenizer st = new StringTokenizer(files[i], "/\\");
        while( st.hasMoreTokens() )
        {
          String tmp = st.nextToken();
          String dirContent[] = (new File(currentDir)).list();
          found = false;
          if( dirContent != null )
          {
            for( int j=0; j<dirContent.length; j++ )
            {
              if( dirContent[j].toUpperCase().equals( tmp.toUpperCase() ) )
              {
                currentDir += "/" + dirContent[j];
                found = true;
                break;
              }
            }
          }

          if( !found )
            break;
        }
        if( !found )
        {
          Helper.DEBUG("not found!");
          continue;
        }
        Helper.DEBUG("Real file name: " + currentDir);

        bis = new BufferedInputStream(new FileInputStream( currentDir ),
                                      BUFFER_SIZE);
        zos.putNextEntry(
          new ZipEntry(currentDir.substring(studyLocMed.length()+1)));

        int c;

        // The file is copied in BUFFER_SIZE (4096-byte) chunks until the end of the stream.
        while( (c = bis.read(data, 0, BUFFER_SIZE)) != -1)
          zos.write(data, 0, c);
        zos.closeEntry();
        bis.close();
      }

      zos.flush();
    }
    finally
    {
      if( bis!=null )
        bis.close();
      zos.close();
    }

    return zipFile.getAbsolutePath();
  }

  /**
   * Upload a prepared compressed file containing a study to the specified targetHub.
   * @param compressedFile the compressed file to be uploaded
   * @param targetHub the id of the hub to which it should be uploaded
   * @param groups the groups in which the study should be saved in repository (optional)
   * @return true if uploading was successfull.
   */
  public static boolean uploadStudy(String compressedFile,
                                    String targetHub,
                                    String groups[]  )
  {
    MultipartRequest mpr = new MultipartRequest();
    File theFile = new File(compressedFile);
    if( theFile.exists() )
    {
      // A flag of 1 marks cFile as a file part and 0 marks a plain field. The cGr field is
      // repeated once for each group.
      mpr.addParam("cFile", compressedFile, 1);
      mpr.addParam("cDate", Helper.longToDateTime(theFile.lastModified()),
                   0);
      mpr.addParam("cTargetHUB", targetHub, 0);
      if (groups != null)
      {
        for (int i = 0; i < groups.length; i++)
            mpr.addParam("cGr", groups[i], 0);
      }

      Properties additionalHeaders = null;
      try
      {
        String toDotcomId = targetHub;
        // An empty or null hub means this server. Any other hub is reached through the server
        // configured towards it.
        if (targetHub == null || "".equals(targetHub))
            toDotcomId = DotcomConfig.selfId();
        if (!toDotcomId.equals(DotcomConfig.selfId()))
        {
            DotcomConfig dc = DotcomConfig.getConfig();
            toDotcomId = dc.getServerNameTowards(targetHub);
        }

        String message = Dotcom.getMultipartHttpPage(toDotcomId,
                                                     "/cases/uploadImportStudy.jsp",
                                                     mpr, additionalHeaders, null);
        if( message==null )
          return false;

        // Only a reply whose trimmed text starts with "FILE:" counts as success. Any other reply
        // is logged below and returns false.
        if(  message.trim().startsWith("FILE:") )
          return true;

      }catch( Throwable e )
      {
        Helper.ERRORLOG("Upload", "Uplading " + compressedFile + " to " + targetHub +
                        " FAILED [" + Helper.throwable2String(e) + "]");
        return false;
      }

      Helper.ERRORLOG("Upload", "Uplading " + compressedFile + " to " + targetHub +
                      " FAILED");
      return false;
    }

    return false;
  }
}
