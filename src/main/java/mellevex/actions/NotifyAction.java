package mellevex.actions;

/**
 * The Notify action: each new study of the list is announced in the action log.
 */
public class NotifyAction extends DcAction {

  /**
   * Each of these three getters returns a fixed value, shared by every instance.
   */
  public String getExtension() {
    return "ntf";
  }

  public String getName() {
    return "Notify";
  }

  public String getFID() {
    return "notify";
  }
}
