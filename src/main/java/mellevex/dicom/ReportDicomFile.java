package mellevex.dicom;

/**
 * A structured report that holds the private report sequence (F215,1032).
 */
public class ReportDicomFile extends DicomFile {

  public ReportDicomFile(DicomParser parser) {
    // Adds nothing to DicomFile; the class itself marks the object's kind.
    super(parser);
  }
}
