package mellevex.dicom;

/**
 * An order: a report (SOP class $PBREPORT_SOPCLASS) whose report ID (F215,1002) starts with "-".
 */
public class OrderDicomFile extends PbRDicomFile {

  public OrderDicomFile(DicomParser parser) {
    // Being a PbRDicomFile, an order also passes instanceof PbRDicomFile tests.
    super(parser);
  }
}
