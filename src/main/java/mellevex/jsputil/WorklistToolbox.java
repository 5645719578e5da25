package mellevex.jsputil;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;

/**
 * Reads the users' lists.
 */
public class WorklistToolbox {

  /** The parameters of the user's list: its filters, fields (default the study UID) and sort. */
  public static WorklistTableParams getListParams(String user, String list) {
    // The type of "worklist" is 0, which selects the folder "filters".
    ListDescriptor descriptor = new ListDescriptor(DBLayoutFactory.getListType("worklist"), user, list);
    WorklistTableParams params = new WorklistTableParams(descriptor);
    // The filter lines of the list file are added to the filters the parameters already hold.
    params.getFilters().putAll(IMType.getSingleFilterProperties(descriptor.getFileName()));
    String fields = descriptor.getSetting("fields");
    // A comma-separated setting: "STUI,PNAM" gives two fields. Parts are not trimmed.
    params.setFields(fields == null ? new String[] { "STUI" } : fields.split(","));
    String sort = descriptor.getSetting("sort");
    // Without a sort setting, the parameters keep the sort they already have.
    if (sort != null) params.setSort(sort.split(","));
    return params;
  }

  /** The content of a list of the session's user with these parameters. */
  public static WorklistResult getListContent(IMSession session, WorklistTableParams params) {
    WorklistResult result = new WorklistResult(new TableDescriptor(params.getFields(), params),
        new DBLayoutDataSource("worklist", session));
    result.setRequiredFields(params.getFields());
    return result;
  }

  /** The whole content of the user's list, for an action; the session's user is the list's owner. */
  public static WorklistResult getListContentForAction(IMSession session, String user, String list) {
    return getListContent(session, getListParams(user, list));
  }
}
