/*
 * Writes a complete HTML login page to the session's JSP writer, or throws
 * IMLoginDisabledException when the file named by LOGIN_DISABLED_FLAG exists. The form posts to
 * /main/login.jsp on the referrer host, or on the session's own host when there is none. The user
 * name and password fields are pre-filled from files under MAIN_DATA, the session's timeout id and
 * the request. The CT session variable may add a license warning. Scripts on the page stop an
 * empty password from being submitted and pass a login timeout to an enclosing frame or opener
 * window.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMLoginDisabledException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.Table;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Format;

import javax.servlet.jsp.JspWriter;

public class LogForm
{
  public static void writeLogForm( IMSession session, String title, String destination )
    throws IOException, IMException
  {
  // The flag is checked before anything is printed, so a disabled login leaves no partial page in
  // the writer.
  File loginDisabledFlag = new File(IMEnvBase.getEnv("LOGIN_DISABLED_FLAG"));
  
  if (loginDisabledFlag.exists()) throw new IMLoginDisabledException();
  
  JspWriter out = session.out;
  
  out.print("<HTML>");
  out.println("<HEAD><TITLE>Login</TITLE>");
  out.println("<STYLE TYPE=\"text/css\">");
  out.println("A { text-decoration:none; }");
  out.println("TD {font-family: arial, helvetica, universe, sans-serif; font-weight: bold;}");
  out.println("</STYLE>");
  // checkForm is the form's onSubmit handler: while the password field is empty it moves focus
  // there and cancels the submit.
  out.println("<SCRIPT language=\"Javascript\">\n"+
  "  <!-- hide the follows\n"+
  "  function checkForm()\n"+
  "  {\n"+
  "  if (document.forms[0].reg_passwd.value=='')\n"+
  "  {\n"+
  "    document.forms[0].reg_passwd.focus();\n"+
  "    return false;\n"+
  "  }\n"+
  "  else \n"+
  "    return true;\n"+
  "  }\n"+
  "  //  unhide the follows --> \n"+
  "</SCRIPT>\n" );
  // The shared table script is emitted inside HEAD, between the two page-specific script blocks.
  Table.printCommonScript(session); 
  out.println("<SCRIPT language=\"Javascript\">");
  out.println("  <!-- hide the follows");
  // Inside a frame, the top window's onLoginTimeout is called, or the top window is reloaded if
  // that call throws. In a popup, the opener gets the same treatment and the popup closes itself.
  // Either way the form only stays up as a top-level window.
  out.println("    function checkParentOrOpener() {");
  out.println("      if ( parent && parent != self ) {");
  out.println("        try {");
  out.println("           top.onLoginTimeout();");
  out.println("        } catch ( ex ) {");
  out.println("           top.location.reload();");
  out.println("        }");
  out.println("        return;");
  out.println("      }");
  out.println("      if ( opener ) {");
  out.println("        try {");
  out.println("           opener.onLoginTimeout();");
  out.println("        } catch ( ex ) {");
  out.println("           opener.location.reload();");
  out.println("        }");
  out.println("        window.close()");
  out.println("      }");
  out.println("    }");
  out.println("  //  unhide the follows -->");
  out.println("</SCRIPT>");
  out.println("</HEAD>");
  
   out.println("<BODY onLoad=\"checkParentOrOpener();\">");
  
  // The tab header is written only when a TabBean is stored under "tabbean" in the session's map.
  TabBean tabBean = (TabBean) session.sessionStuff.get( "tabbean" );
  
  if (null != tabBean) tabBean.writeHeader( session, "White", true );
  
  out.print("<FORM method=\"POST\" ACTION=\"" );
  String referrerHost = session.getReferrerHost( true );
  
  if ( referrerHost != null )
  {
    out.print( Helper.htmlEncode( referrerHost + "/main/login.jsp" ) );
  }
  else
  {
    out.print( Helper.htmlEncode( session.httpx_host + "/main/login.jsp" ) );
  }
  
  out.println( "\" onSubmit=\"return checkForm();\">" );
  
    // Each default file is read whole into a byte array and decoded with the platform charset; a
    // missing file leaves the value at null for help text or empty for the fields.
    String pathToMainData = IMEnvBase.getEnv("MAIN_DATA");
    File helpFile       = new File(pathToMainData+"/loginhelp.txt"); 
    File defuserFile    = new File(pathToMainData+"/defuser.txt");
    File defpasswdFile  = new File(pathToMainData+"/defpasswd.txt");
    String helpText     = null ;
    String userName     = "";
    String passwordValue= "";
    if ( helpFile.exists() ) {
        FileInputStream in = new FileInputStream(helpFile);
        byte[] bytes = new byte[(int)helpFile.length()];
        in.read(bytes);
        in.close();
        helpText= new String(bytes);
    }
    if ( defuserFile.exists() ) {
        FileInputStream in = new FileInputStream(defuserFile);
        byte[] bytes = new byte[(int)defuserFile.length()];
        in.read(bytes);
        in.close();
        userName= new String(bytes);
    }
    // Later assignments overwrite earlier ones, so the user name comes first from the reg_user
    // request parameter, then timeoutID, then defuser.txt.
    if ( ! (session.timeoutID  == null) ) {
        userName = session.timeoutID;
    }
    if ( ! (session.request.getParameter("reg_user")  == null) ) {
      userName = session.request.getParameter("reg_user");
    }
    if ( defpasswdFile.exists() ) {
        FileInputStream in = new FileInputStream(defpasswdFile);
        byte[] bytes = new byte[(int)defpasswdFile.length()];
        in.read(bytes);
        in.close();
        passwordValue= new String(bytes);
    }
  out.println("&nbsp;<DIV align=\"center\">");

  out.println("<TABLE width=\"90%\" height=\"80%\" class=BgShadow>");
  out.println("<TR><TD align=center valign=center>");

    out.println("<TABLE cellpadding=5><TR>");
  out.print("<TD colspan=2 align=\"middle\"><H2>");
  out.print(title);
  out.println("</H2></TD></TR>");

  out.println("<TR><TD align=\"right\" width=\"50%\">"+LocalizedMessage.getSimpleMessage("GENERIC_NAME")+":</TD>");
  out.print("<TD align=\"left\" width=\"50%\">");
  out.print("<INPUT type=\"text\" name=\"reg_user\" value=\"");
  out.print(Helper.htmlEncode(userName));
  out.println("\" size=10></TD></TR>");
    
  out.print("<TR><TD align=\"right\">"+LocalizedMessage.getSimpleMessage("INDEX_PASSWORD_LABEL")+":</TD>");
  out.print("<TD align=\"left\">");
  out.print("<INPUT type=\"password\" name=\"reg_passwd\" value=\"");
  out.print(Helper.htmlEncode(passwordValue));
  out.println("\" size=10 onfocus=\"forms[0].reg_passwd.select()\"></TD></TR>");

  // The help file's content goes into the page without encoding, so it may contain HTML markup.
  if (null != helpText) {
    out.print("<TR><TD colspan=2 align=\"middle\">");
    out.print(helpText);
    out.println("</TD></TR>");
  }
  out.print("<TR><TD colspan=2 align=\"middle\">");
  out.println(JSHelper.getJsInputLocalizedButton(session, "BUTTON_SIGN_ON","",""));
  
  // A missing CT value becomes "ok", which starts with neither "we" nor "gp", so no warning is
  // shown.
  String userOption = session.sessionVariables.getProperty("CT");
  
  if (userOption==null)
    userOption = "ok";
 
  // substring(3) skips the two-letter prefix and one further character; for example, "we:30"
  // passes "30" into the expiry message.
  if (userOption.startsWith("we"))
  {
    out.print("<H3><FONT color=\"#ff0000\">");
    out.println(LocalizedMessage.getCompoundMessage("LOGFORM_PB_LICENSE_EXPIRE",
                                                    new Format[] { null },
                                                    new Object[] { userOption.substring(3) },
                                                    false));

    out.println("</FONT></H3>");
  }
  else if (userOption.startsWith("gp"))
  {
     // The digits after "gp" are the grace days used, and CERTIFICATE_GRACE_OVER is the last grace
     // day. Each falls back to its default of 0 or 5 when it does not parse.
     int gp_used = 0;
     int gp_end = 5;
     try
     {
       gp_used = Integer.parseInt(userOption.substring(2));
     }
     catch (Throwable t) {}
	
     try
     {
       gp_end = Integer.parseInt(IMEnvBase.getEnv("CERTIFICATE_GRACE_OVER"));
     }
     catch (Throwable t) {}
	
     // The count is inclusive of the last day: 2 days used with an end of 5 gives 5 + 1 - 2 = 4
     // days left.
     int gp_left = gp_end + 1 - gp_used;
	
     out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
     out.print(  "alert(\"" + LocalizedMessage.getCompoundMessage("LOGFORM_PB_LICENSE_HAS_EXPIRED",
                                                                  new Format[] { null },
                                                                  new Object[] { String.valueOf( gp_left) },
                                                                  false) + "\");" );
     out.println(" alert(\"" + LocalizedMessage.getSimpleMessage("LOGFORM_CONTACT_ADMIN") + ".\");");
     out.println("</SCRIPT>");
  }
  
  out.println("</TD></TR></TABLE></div>");
  
  // The destination travels with the login POST as the hidden reg_dest field, HTML-encoded like
  // the other values.
  if ( destination != null )
  {
    out.print( "<INPUT TYPE=HIDDEN NAME=\"reg_dest\" VALUE=\"" );
    out.print( Helper.htmlEncode( destination ) );
    out.println( "\">" );
  }
  
  out.println( "</FORM>" );
  // Runs after the form is in the DOM, selecting and focusing the user name so a pre-filled name
  // can be typed over.
  out.println( "<SCRIPT language=\"Javascript\">" );
  out.println( "  <!-- hide the follows " );
  out.println( "  document.forms[0].reg_user.select() " );
  out.println( "  document.forms[0].reg_user.focus() " );
  out.println( "  //  unhide the follows --> " );
  out.println( "</SCRIPT>" );
  
  out.println( "</BODY></HTML>" );
  
  }
}
