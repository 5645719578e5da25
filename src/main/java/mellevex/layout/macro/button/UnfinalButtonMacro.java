/*
 * Renders an "Unfinal" button that links to /cases/unfinal.jsp for the addendum's sopiuid. It
 * appears only in viewing mode, only for an APPROVED status, and only for a user whose regRights
 * contain '@' or 'A'. getHtml and isVisible apply the same three tests. check rejects placing the
 * macro inside an "external" layout part.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

public class UnfinalButtonMacro extends ButtonMacro
{
  /**
   * Both pointers address fields of the addendum: its identifier for the link and its status for
   * the visibility test.
   */
  private static final FieldPointer SOPIUID = new FieldPointer("addendum","sopiuid");
  private static final FieldPointer STATID = new FieldPointer("addendum","statid");
    
  public UnfinalButtonMacro( LayoutPart part ) {
    super( part );
  }
  
  public void checkProperties() throws IMException {
  }
  
  public void init() throws IMException {
  }
  
  public void check() throws IMException {
    if ( isInType( "external" ) )
      throw new IMException( "Unfinal button may not be added to externals!" );
  }
  
  public String getHtml( String indentation, OperatingMode mode, 
      LayoutDataSource controller, String defaultLabelId ){
    
    // A missing status defaults to CREATED, which fails the APPROVED test and hides the button.
    String status = controller.getValue( STATID, "CREATED" );
    boolean isAdmin = (controller.getSession().regRights != null && (controller.getSession().regRights.indexOf('@') > -1 || controller.getSession().regRights.indexOf('A') > -1) );
    // An empty string renders nothing; this condition must stay the same as the one in isVisible.
    if ( !isAdmin || !"APPROVED".equals( status ) || !VIEWING.equals( mode ) )
      return "";
    
    String sopiuid = controller.getValue( SOPIUID );
    
    StringBuilder url = new StringBuilder( 256 );
    // The sopiuid is URL-encoded so it stays a single query value.
    url.append( "/cases/unfinal.jsp?cSOPIUID=" ).append( Helper.URLEncode( sopiuid ) );
    
    // The referrer host is appended only when a current session exists and reports one.
    IMSession session = IMSession.getSession();
    if ( session != null) {
      String host = session.getReferrerHost( true );
      if ( host != null )
        url.append( "&RefererHost=" ).append( Helper.URLEncode( host ) );
    }
    
    StringBuilder sb = new StringBuilder( 512 );
    sb.append( indentation ).append( "<A HREF=\"" ).append( url.toString() ).append( "\" " );
    sb.append( "onMouseOver=\"window.status='Unfinal'\">\n" );
    // The button line is indented one level deeper than the anchor, and the indentation is
    // restored before the closing tag.
    indentation = indent( indentation );
    sb.append( indentation );
    sb.append( JSHelper.getJsLocalizedButton( "BUTTON_UNFINAL", "BUTTON_UNFINAL", false ) ).append( "\n" );
    indentation = unIndent( indentation );
    sb.append( indentation ).append( "</a>\n" );
    return sb.toString();
    
  }
  
  /**
   * Must match the test in getHtml, so that a part reported as visible actually renders markup.
   */
  public boolean isVisible( OperatingMode mode, LayoutDataSource dataSource ){
    String status = dataSource.getValue( STATID, "CREATED" );
    boolean isAdmin = (dataSource.getSession().regRights != null && (dataSource.getSession().regRights.indexOf('@') > -1 || dataSource.getSession().regRights.indexOf('A') > -1) );
    return ( isAdmin && "APPROVED".equals( status ) && VIEWING.equals( mode ) );
  }
  
}
