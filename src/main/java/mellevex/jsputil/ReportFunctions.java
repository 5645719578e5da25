/*
 * Helpers for report pages: looking up an author name, counting words, and printing JavaScript
 * variable assignments for the report panel. printJsSettings writes the field-marker variables
 * plus one line per entry in JS_BOOL_SETTINGS. Each of those values comes from
 * getReportPanelSetting, which merges two reportPanel.cfg files and prefers a key specific to the
 * request's speech engine.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;

import java.io.IOException;

public class ReportFunctions {
    /**
     * Each name becomes a JavaScript assignment whose value is concatenated unquoted, so the
     * configured value has to be a JavaScript literal such as true or false.
     */
    private static final String[] JS_BOOL_SETTINGS = new String[] {
        "dontUseClipboardForReplaceSelection",
        "dontUseHTML5SelectionMode",
        "useSmartStylePreservation",
    };

    public static String getAuthorName( String sUserName, String sReserved )
    {
        // A null name returns null without calling Helper.
        if ( sUserName == null ) return null;
        return Helper.getUserName( sUserName );
    }

    /**
     * Word characters are ASCII letters, digits, underscore, hyphen and apostrophe; any other
     * character, including non-ASCII letters, separates words.
     */
    public static boolean charFromWord ( char c )
    {
        if ( ( c >= 'a' ) && ( c <= 'z' ) ) return true;
        if ( ( c >= 'A' ) && ( c <= 'Z' ) ) return true;
        if ( ( c >= '0' ) && ( c <= '9' ) ) return true;
        if ( ( c == '_' ) || ( c == '-' )  || ( c == '\'' ) ) return true;
        return false;
    }
    /**
     * A word is counted at each switch from a non-word to a word character; for example, "it's a
     * test-run!" counts 3, and an empty or null text counts 0.
     */
    public static int wordCounter( String sText )
    {
        if ( sText == null ) return 0;

        int iCount = 0;
        boolean bWord = false;
        for ( int i = 0; i < sText.length(); ++i )
        {
            boolean bChar = charFromWord( sText.charAt(i) );
            if ( ( ! bWord ) && bChar ) iCount += 1;
            bWord = bChar;
        }
        return iCount;
    }

    public static void printJsSettings(IMSession session) throws IOException
    {
        // Each marker is emitted only when it is configured and non-empty, and it is JSON-encoded
        // so it is a valid JavaScript string.
        String fieldMarkerBegin = IMEnv.getConfigProperty(IMEnv.GUI_CONF, "fieldMarkerBegin");
        if ((fieldMarkerBegin!=null) && (fieldMarkerBegin.length()>0))
            session.out.println("markerBegin = "+JSHelper.toJSON(fieldMarkerBegin)+";");

        String fieldMarkerEnd = IMEnv.getConfigProperty(IMEnv.GUI_CONF, "fieldMarkerEnd");
        if ((fieldMarkerEnd!=null) && (fieldMarkerEnd.length()>0))
            session.out.println("markerEnd = "+JSHelper.toJSON(fieldMarkerEnd)+";");

        for (String setting : JS_BOOL_SETTINGS)
            session.out.println(setting+" = " + getReportPanelSetting(setting, session) + ";");
    }

    public static String getReportPanelSetting(String name, IMSession session) {
        // Both configuration files are merged again on every call, once per setting printed.
        IMProperties reportPanelConfig = IMEnv.getMergedConfigProperties(
            IMEnv.ENV_CONF  +"/reportPanel.cfg",
            IMEnvBase.getEnv("CASES_HOME")+"/cfg/reportPanel.cfg"
        );

        // With a speechEngine request value, a key of the form name_engine overrides the plain
        // name, but only if that key exists; otherwise the plain name is used.
        if (session.imRequest.exist("speechEngine")) {
            String key = name + "_" + session.imRequest.getVal("speechEngine");

            if (reportPanelConfig.containsKey(key))
                return reportPanelConfig.getProperty(key);
        }
        return reportPanelConfig.getProperty(name);
    }
}
