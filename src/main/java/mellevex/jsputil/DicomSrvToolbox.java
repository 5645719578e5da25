package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;

/**
 * Helpers of the DICOM server.
 */
public class DicomSrvToolbox {

  /** The prefix of this product type, the setting PRODUCT_TYPE_PREFIX ("" when unset). */
  public static String getProductTypePrefix() {
    String prefix = IMEnvBase.getEnv("PRODUCT_TYPE_PREFIX");
    // Null becomes "", so callers can prepend the prefix without a check.
    return prefix == null ? "" : prefix;
  }
}
