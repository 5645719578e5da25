package mellevex.dicom;

/**
 * A dictation (SOP class $PBDICTATION_SOPCLASS).
 */
public class PbDDicomFile extends DicomFile {

  public PbDDicomFile(DicomParser parser) {
    // Adds nothing to DicomFile; the class itself marks the object's kind.
    super(parser);
  }
}
