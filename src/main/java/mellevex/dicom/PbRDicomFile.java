package mellevex.dicom;

/**
 * A report (SOP class $PBREPORT_SOPCLASS).
 */
public class PbRDicomFile extends DicomFile {

  public PbRDicomFile(DicomParser parser) {
    // Adds nothing to DicomFile; the class itself marks the object's kind.
    super(parser);
  }
}
