package mellevex.dicom;

/**
 * A modification of a report (SOP class $PBMODIFICATION_SOPCLASS).
 */
public class PbMDicomFile extends DicomFile {

  public PbMDicomFile(DicomParser parser) {
    // Adds nothing to DicomFile; the class itself marks the object's kind.
    super(parser);
  }
}
